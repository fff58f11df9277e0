/*
 * One sync conflict for a structure: time, table row, error code and device.
 */
package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;
import java.util.UUID;

public record AdminStructureSyncConflictRow(
        OffsetDateTime createdAt,
        String tableName,
        String rowId,
        String errorCode,
        UUID deviceId) {
}
