/*
 * Holds one period's supplier-payment sums as nullable Doubles beside a primitive payment count
 * that defaults to 0, not null.
 */
package com.pelralio.suite.store.models.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Totals of supplier payments over a period. */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PaymentFournisseurTotauxPeriode {
    private Double totalMontantPayer;
    private Double totalMontantPayerBonsReception;
    private Double totalResteApaye;
    private Double totalPaiementEchoue;
    private Double totalMarchandiseCommandee;
    private long nbrPaiements;
}
