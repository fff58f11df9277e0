package com.pelralio.suite.store.models.dto;

/**
 * Discounts granted through one promo code over the period; read from the stats query JSON
 * (snake_case keys).
 */
public record CodePromoRistourneStats(
        String codePromoId,
        String codePromo,
        String type,
        String nomPromoteur,
        long nombreUtilisations,
        Double totalRistournes) {
}
