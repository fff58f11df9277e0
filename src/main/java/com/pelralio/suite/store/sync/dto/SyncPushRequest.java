/*
 * Lombok generates accessors and both constructors for this carrier of a device's pushed row
 * changes, each naming a table, a string row id and an update timestamp.
 */
package com.pelralio.suite.store.sync.dto;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncPushRequest {

    private UUID deviceId;
    private UUID structureId;
    private List<String> syncOrder;
    private List<ChangeItem> changes;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChangeItem {
        private String tableName;
        private String id;
        /**
         * Column values keyed by name, typed only as Object.
         */
        private Map<String, Object> rowData;
        private OffsetDateTime updateAt;
    }
}
