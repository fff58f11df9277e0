/*
 * Data for the partner commission page: totals for the period and overall, withdrawal counts by
 * outcome, and chart lists that each pair labels with their counts or amounts.
 */
package com.pelralio.suite.store.admin.dto;

import java.util.List;

public record PartnerCommissionPageAnalytics(
        double periodGenerated,
        long periodCount,
        double periodPaid,
        long periodPaidCount,
        long totalEntries,
        double avgCommission,
        double totalGenerated,
        long withdrawalApprovedCount,
        long withdrawalRejectedCount,
        long withdrawalPendingCount,
        List<String> bucketLabels,
        List<Double> generatedPerBucket,
        List<Double> paidPerBucket,
        List<String> statusLabels,
        List<Long> statusCounts,
        List<Double> statusAmounts,
        List<String> withdrawalLabels,
        List<Long> withdrawalCounts,
        List<Double> withdrawalAmounts) {}
