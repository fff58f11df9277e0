/*
 * One row of the structure sync list: subscription expiry, last successful pull and push, nullable
 * change counters, activity flag and conflicts in the last 24 hours.
 */
package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

public record AdminStructureSyncRow(
        String structureId,
        String structureName,
        OffsetDateTime abonnementExpireAt,
        boolean abonnementExpired,
        OffsetDateTime lastSuccessPullAt,
        OffsetDateTime lastSuccessPushAt,
        Long totalChanges,
        Long lastVersion,
        boolean syncActive,
        long conflictsLast24h) {
}
