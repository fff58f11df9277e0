/*
 * Payment list totals: counts by outcome, gross and estimated net revenue, averages, discount and
 * restourne totals, and promo-code usage rates.
 */
package com.pelralio.suite.store.admin.dto;

public record AdminPaymentListStats(
        long paymentsTotal,
        long paymentsSucceeded,
        long paymentsPending,
        long paymentsFailed,
        double revenueGross,
        double averageAmount,
        double successRatePercent,
        double discountTotal,
        double restourneTotal,
        double revenueNetEstimated,
        long paymentsWithPromoCode,
        long paymentsWithDiscount,
        double promoUsageRatePercent,
        double averageDiscount) {}
