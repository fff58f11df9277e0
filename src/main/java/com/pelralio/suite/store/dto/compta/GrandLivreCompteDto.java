/*
 * Lombok-built holder for one account's ledger view, with identity fields, balance totals and
 * movement lines.
 */
package com.pelralio.suite.store.dto.compta;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GrandLivreCompteDto {
    private String compteId;
    private Long numeroCompte;
    private String intituleCompte;
    private String categorieCompte;
    private String sensComptable;
    /**
     * The amounts are primitive doubles and the flag is a primitive boolean, so any left unset
     * read as 0.0 and false.
     */
    private double soldeOuverture;
    private double totalDebit;
    private double totalCredit;
    private double soldeFinal;
    private boolean soldeFinalDebiteur;
    private List<GrandLivreLigneDto> mouvements;
}
