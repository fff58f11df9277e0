/*
 * Lombok-generated carrier for the outcome of a push: counts of applied and conflicting changes, a
 * latest version number, and details for each conflicting row.
 */
package com.pelralio.suite.store.sync.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncPushResponse {
    private int appliedCount;
    private int conflictCount;
    /**
     * Boxed Long, so unlike the int counts it can be null.
     */
    private Long latestSuiteDataVersion;
    private List<ConflictItem> conflicts;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ConflictItem {
        private String tableName;
        private String id;
        private String reason;
        private Object serverVersion;
    }
}
