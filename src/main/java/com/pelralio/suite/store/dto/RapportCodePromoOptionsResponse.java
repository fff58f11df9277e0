/*
 * Returns the selectable promo code options for the period from startDate to endDate.
 */
package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;
import java.util.List;

public record RapportCodePromoOptionsResponse(
        OffsetDateTime startDate,
        OffsetDateTime endDate,
        List<RapportCodePromoOption> options
) {
}
