package com.pelralio.suite.store.admin.dto;

import java.util.List;

/**
 * Séries temporelles (mêmes indices pour clients, structures, abonnements, factures).
 *
 * @param paymentsCountPerBucket nombre de paiements par bucket
 * @param paymentsRevenuePerBucket montant total des paiements par bucket
 */
public record AdminDashboardSeries(
        List<String> bucketLabels,
        List<Long> abonnementsPerBucket,
        List<Long> structuresPerBucket,
        List<Long> userAccountsPerBucket,
        List<Long> facturesPerBucket,
        List<Double> facturesMontantPerBucket,
        List<Long> paymentsCountPerBucket,
        List<Double> paymentsRevenuePerBucket,
        List<String> paymentMethodLabels,
        List<Long> paymentMethodCounts,
        List<Double> paymentMethodAmounts,
        List<String> paymentStatusLabels,
        List<Long> paymentStatusCounts) {
}
