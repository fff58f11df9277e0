/*
 * Sync state for one structure: last successful pull and push, nullable change counters, activity
 * flag, 24-hour conflict count and hasHistorique.
 */
package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

public record AdminStructureSyncSummary(
        String structureId,
        OffsetDateTime lastSuccessPullAt,
        OffsetDateTime lastSuccessPushAt,
        Long totalChanges,
        Long lastVersion,
        boolean syncActive,
        long conflictsLast24h,
        boolean hasHistorique) {
}
