/*
 * Pairs the report period with its aggregated summary and one line per promo code.
 */
package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;
import java.util.List;

public record RapportCodePromoResponse(
        OffsetDateTime startDate,
        OffsetDateTime endDate,
        RapportCodePromoSummary summary,
        List<RapportCodePromoLine> lines
) {
}
