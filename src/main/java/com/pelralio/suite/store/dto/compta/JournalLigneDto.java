/*
 * Flat data carrier for one journal line, holding ecriture and saisie identifiers, journal,
 * account and amount fields; Lombok generates accessors, equality, a builder and both
 * constructors.
 */
package com.pelralio.suite.store.dto.compta;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JournalLigneDto {

    // Identifiants
    private String ecritureId;
    private String saisieId;
    private OffsetDateTime dateOperation;

    // Journal
    private String typeJournal;
    private String nomJournal;

    // Compte
    private String          compteId;
    private Long            numeroCompte;
    private String          intituleCompte;
    private String          categorieCompte;

    // Montants et libellé
    private double debit;
    /**
     * Like debit, this is a primitive double, so an amount never set through the builder or no-arg
     * constructor stays 0.0 rather than null.
     */
    private double credit;
    private String libele;
    private String reference;
    private String numeroPiece;
    private String statut;
}
