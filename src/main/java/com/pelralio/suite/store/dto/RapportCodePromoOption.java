/*
 * Describes a promo code offered as a report filter choice, with its configuration and validity
 * dates, plus flags for availability and for use within the requested period.
 */
package com.pelralio.suite.store.dto;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

public record RapportCodePromoOption(
        String codePromoId,
        String codePromo,
        String type,
        String nomPromoteur,
        String telephonePromoteur,
        String emailPromoteur,
        String description,
        BigDecimal remiseConfiguree,
        boolean remisePercentMode,
        BigDecimal ristourneConfiguree,
        boolean ristournePercentMode,
        OffsetDateTime createAt,
        OffsetDateTime expireAt,
        boolean disponible,
        boolean utiliseSurPeriode
) {
}
