/*
 * Holds one promo code's row in the promo code report. It carries the configured discount and
 * rebate, each with a flag choosing percent mode, the gross and net invoice totals, the realised
 * discount and rebate, the usage count and the validity dates.
 */
package com.pelralio.suite.store.dto;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

public record RapportCodePromoLine(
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
        BigDecimal totalFacturesBrut,
        BigDecimal remiseRealisee,
        BigDecimal ristourneRealisee,
        BigDecimal totalFacturesNet,
        long nombreUtilisations,
        OffsetDateTime createAt,
        OffsetDateTime expireAt,
        boolean actif
) {
}
