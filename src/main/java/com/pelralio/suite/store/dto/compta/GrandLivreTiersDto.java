package com.pelralio.suite.store.dto.compta;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Représente le grand livre des tiers regroupant les comptes tiers
 * de la structure avec leurs mouvements.
 * 
 */
@Data
@Builder
@NoArgsConstructor 
@AllArgsConstructor
public class GrandLivreTiersDto {
    /** Identifiant de la structure */
    private String structureId;

    /** Identifiant de l'exercice */
    private String exerciceId;

    /** Date d'édition du grand livre */
    private OffsetDateTime dateEdition;

    /** Date de début de la période */
    private OffsetDateTime dateDebut;

    /** Date de fin de la période */
    private OffsetDateTime dateFin;

    /** Liste des comptes tiers avec leurs mouvements */
    private List<GrandLivreTiersCompteDto> tiers;

    /** Total général des débits */
    private double totalDebitGeneral;

    /** Total général des crédits */
    private double totalCreditGeneral;
}
