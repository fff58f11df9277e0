/*
 * Holds one account's row of a balance: its identifiers and accounting class, the debit and credit
 * totals for the period, and the resulting debit and credit balances, with Lombok accessors,
 * constructors and builder.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BalanceLigneDto {
    private String compteId;
    private Long numeroCompte;
    private String intituleCompte;
    private String categorieCompte;
    private String classeComptable;

    // Totaux des mouvements sur la période
    private double totalDebit;
    private double totalCredit;

    // Soldes calculés
    private double soldeDebiteur;
    private double soldeCrediteur;
}
