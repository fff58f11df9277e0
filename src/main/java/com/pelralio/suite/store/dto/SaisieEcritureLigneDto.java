/*
 * Holds one accounting entry line. Bean Validation rejects a blank journal type, account or label,
 * and a null debit or credit.
 */
package com.pelralio.suite.store.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SaisieEcritureLigneDto {
    @NotBlank(message = "Type journal requis")
    private String typeJournal;

    private String typeJournalConfigId;

    @NotBlank(message = "Compte requis")
    private String compteId;

    private String compteTiersId;

    @NotBlank(message = "Libellé requis")
    private String libelle;

    /**
     * Both amounts are required, so a debit-only line must still send credit as 0.
     */
    @NotNull(message = "Débit requis")
    private Double debit;

    @NotNull(message = "Crédit requis")
    private Double credit;

    private String numeroPiece;
    private String fichierJoint;
    private String statut;
}
