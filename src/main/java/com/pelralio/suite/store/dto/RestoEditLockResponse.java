package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Edit lock held on a table or an order; tableId is null for an order lock. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoEditLockResponse {
    private boolean acquired;
    private String tableId;
    private String commandeId;
    private String editLockUserId;
    private String editLockUserNom;
    /**
     * Carries its offset, so clients can compare it without assuming the server's zone.
     */
    private OffsetDateTime editLockExpiresAt;
}
