/*
 * Lombok data holder for one row of a third-party account balance: account identifiers, its
 * collective account, opening balance, debit and credit totals, and debit or credit balance.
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
public class BalanceTiersLigneDto {
    private String compteTiersId;
    private String numeroCompte;
    private String intitule;
    private String typeTiers;
    /**
     * A boxed Long stays null when unset, unlike the double amounts, which default to 0.0.
     */
    private Long numeroCompteCollectif;
    private String intituleCompteCollectif;
    private double soldeOuverture;
    private double totalDebit;
    private double totalCredit;
    private double soldeDebiteur;
    private double soldeCrediteur;
}
