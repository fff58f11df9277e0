/*
 * Holds the supplier-payment dashboard figures as a Lombok bean with a builder; unset fields,
 * lists and maps included, stay null.
 */
package com.pelralio.suite.store.models.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Supplier payment dashboard: period totals, previous-period values and change percentages,
 * sparklines per bucket, and breakdowns by payment type, category and supplier.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PaymentFournisseurStatsDatas {
    private Double totalMontantPayer;
    private Double totalResteApaye;
    private Double totalPaiementEchoue;
    private Double totalMarchandiseCommandee;
    /**
     * Counts are Integer here, while PaymentFournisseurTotauxPeriode.nbrPaiements is a long, so
     * copying it needs an explicit narrowing such as Math.toIntExact.
     */
    private Integer nbrPaiements;
    private Integer nbrFournisseursConcernes;
    private Integer nbrEcheancesDepassees;

    /**
     * The change and previous values pair with the four totals above in the same order: montant
     * payé, reste à payer, paiement échoué, marchandise commandée.
     */
    private Double changeMontantPayer;
    private Double changeResteApayer;
    private Double changePaiementEchoue;
    private Double changeMarchandiseCommandee;
    private Double previousMontantPayer;
    private Double previousResteApaye;
    private Double previousPaiementEchoue;
    private Double previousMarchandiseCommandee;

    private String periodType;
    private Integer expectedPoints;
    private List<String> bucketLabels;
    /**
     * Sparkline values are Integer, unlike the Double totals.
     */
    private List<Integer> sparklineMontantPayerData;
    private List<Integer> sparklineResteApayerData;
    private List<Integer> sparklinePaiementEchoueData;
    private List<Integer> sparklineMarchandiseCommandeeData;

    private Map<String, Double> payementTypeStats;
    private Map<String, Double> categorieStats;
    private List<FournisseurPaymentStat> topFournisseurs;
}
