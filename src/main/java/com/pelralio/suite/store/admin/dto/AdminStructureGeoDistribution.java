package com.pelralio.suite.store.admin.dto;

import java.util.List;

/**
 * Données carte / barres : nombre de structures par pays, puis par ville.
 */
public record AdminStructureGeoDistribution(
        List<String> countryLabels,
        List<Long> countryCounts,
        List<String> cityLabels,
        List<Long> cityCounts) {
}
