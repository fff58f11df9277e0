/*
 * A resolved period window, half-open from startInclusive to endExclusive, with its label and
 * bucket size.
 */
package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

public record AdminDateRange(
        AdminDashboardPeriod period,
        String label,
        OffsetDateTime startInclusive,
        OffsetDateTime endExclusive,
        AdminSeriesBucket bucket) {
}
