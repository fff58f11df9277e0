/*
 * Immutable totals; counts are primitive long, so none can be null, and devise labels
 * chiffreAffaires.
 */
package com.pelralio.suite.store.dto;

public record PublicSiteStatsDto(
        long structures,
        long abonnements,
        long users,
        long partenaires,
        long facturesPayees,
        double chiffreAffaires,
        String devise) {
}
