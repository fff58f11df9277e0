package com.pelralio.suite.store.admin.dto;

/** KPIs globaux de la liste des abonnements. */
public record AdminAbonnementListStats(
        long totalAbonnements,
        long actifs,
        long expires,
        long expiringWithin7Days,
        long structuresLiees,
        long staleStructures72h) {
}
