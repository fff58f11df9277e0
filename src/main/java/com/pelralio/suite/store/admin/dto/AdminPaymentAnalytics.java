package com.pelralio.suite.store.admin.dto;

import java.util.List;

/**
 * Séries pour le tableau de bord des paiements.
 */
public record AdminPaymentAnalytics(
        List<String> statusLabels,
        List<Long> statusCounts,
        List<String> methodLabels,
        List<Long> methodCounts,
        List<String> timeLabels,
        List<Long> volumeCounts,
        List<Double> revenueSeries,
        List<String> promoSplitLabels,
        List<Long> promoSplitCounts,
        List<String> topPromoLabels,
        List<Long> topPromoCounts,
        List<Double> topPromoDiscounts,
        List<String> discountTimeLabels,
        List<Double> discountCumulative,
        List<Double> restourneCumulative,
        List<String> countryLabels,
        List<Long> countryCounts,
        List<String> cityLabels,
        List<Long> cityCounts) {
}
