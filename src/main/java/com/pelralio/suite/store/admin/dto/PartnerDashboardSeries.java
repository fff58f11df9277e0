/*
 * Partner dashboard chart data: client, payment and commission series for each bucket under
 * bucketLabels, plus labelled counts for payment status, client mode and commission status, the
 * last of these also with amounts.
 */
package com.pelralio.suite.store.admin.dto;

import java.util.List;

public record PartnerDashboardSeries(
        List<String> bucketLabels,
        List<Long> clientsPerBucket,
        List<Long> paymentsCountPerBucket,
        List<Double> paymentsRevenuePerBucket,
        List<Double> commissionsPerBucket,
        List<String> paymentStatusLabels,
        List<Long> paymentStatusCounts,
        List<String> clientModeLabels,
        List<Long> clientModeCounts,
        List<String> commissionStatusLabels,
        List<Long> commissionStatusCounts,
        List<Double> commissionStatusAmounts) {
}
