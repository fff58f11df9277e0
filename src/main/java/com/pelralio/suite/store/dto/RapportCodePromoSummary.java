/*
 * Aggregates the report lines into a code count, total uses, and gross, net, discount and rebate
 * totals.
 */
package com.pelralio.suite.store.dto;

import java.math.BigDecimal;

public record RapportCodePromoSummary(
        int nombreCodes,
        long nombreUtilisations,
        BigDecimal totalFacturesBrut,
        BigDecimal totalFacturesNet,
        BigDecimal totalRemises,
        BigDecimal totalRistournes
) {
}
