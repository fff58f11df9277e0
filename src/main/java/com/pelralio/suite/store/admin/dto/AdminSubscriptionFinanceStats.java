/*
 * Payment figures for the subscription finance view: counts by outcome, revenue, average, discount
 * total and success percentage.
 */
package com.pelralio.suite.store.admin.dto;

public record AdminSubscriptionFinanceStats(
        long paymentsSucceeded,
        double revenueTotal,
        long paymentsFailed,
        long paymentsPending,
        long paymentsTotal,
        double averageAmount,
        double discountTotal,
        double successRatePercent) {
}
