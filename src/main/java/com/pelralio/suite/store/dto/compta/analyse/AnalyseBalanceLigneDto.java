package com.pelralio.suite.store.dto.compta.analyse;

import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ligne de balance des comptes : totaux débit/crédit et solde du compte {@code compteId}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AnalyseBalanceLigneDto {
    private String compteId;
    private double totalDebit;
    private double totalCredit;
    private double solde;
    /**
     * Set apart from solde; nothing in this class keeps the two consistent.
     */
    private boolean soldeDebiteur;
    /**
     * Boxed, so it may be null while compteId is set; the primitive totals instead default to
     * zero.
     */
    private Long numeroCompte;
    private String intituleCompte;
    private ComptaCategorieCompte categorieCompte;
}
