package com.pelralio.suite.store.admin.dto;

import java.util.List;

/** Agrégats graphiques de la liste des abonnements. */
public record AdminAbonnementAnalytics(
        List<String> modeLabels,
        List<Long> modeCounts,
        List<String> statusLabels,
        List<Long> statusCounts,
        List<String> countryLabels,
        List<Long> countryCounts,
        List<String> cityLabels,
        List<Long> cityCounts
) {
}
