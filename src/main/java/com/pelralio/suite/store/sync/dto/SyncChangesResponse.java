/*
 * Holds the result of a sync pull: the changed rows plus the latest data version and the pull
 * size. Lombok generates accessors and both constructors.
 */
package com.pelralio.suite.store.sync.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncChangesResponse {
    private Long latestSuiteDataVersion;
    private List<ChangeItem> changes;
    private int pullSize;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChangeItem {
        private String tableName;
        private String id;
        private Map<String, Object> rowData;
        private Long suiteDataVersion;
        private String updateAt;
        private String modifiedByDeviceId;
        private String operation;
    }
}
