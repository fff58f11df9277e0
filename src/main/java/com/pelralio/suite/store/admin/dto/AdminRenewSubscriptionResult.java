/*
 * Outcome of a renewal: licence key, new expiry, mode, total and limits.
 */
package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

public record AdminRenewSubscriptionResult(
        String licenceKey,
        OffsetDateTime expireAt,
        String subscriptionMode,
        double total,
        int maxStructures,
        int maxUsers) {
}
