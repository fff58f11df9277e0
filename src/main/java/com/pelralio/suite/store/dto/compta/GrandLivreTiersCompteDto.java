package com.pelralio.suite.store.dto.compta;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Représente le grand livre des tiers d'un compte individuel.
 * Contient les informations du tiers, son compte, et ses mouvements.
 * 
 */
@Data
@Builder
@NoArgsConstructor 
@AllArgsConstructor
public class GrandLivreTiersCompteDto {
    /** Identifiant du compte tiers */
    private String compteTiersId;

    /** Numéro du compte tiers */
    private String numeroCompte;

    /** Nom du tiers */
    private String intitule;

    /** Type de tiers */
    private String typeTiers;

    /** Numéro du compte collectif général */
    private Long numeroCompteCollectif;

    /** Intitulé du compte collectif général */
    private String intituleCompteCollectif;

    /** Solde d'ouverture de la période */
    private double soldeOuverture;

    /** Total débit sur la période */
    private double totalDebit;

    /** Total crédit sur la période */
    private double totalCredit;

    /** Solde final de la période */
    private double soldeFinal;

    /** Liste des mouvements (lignes comptables) */
    private List<GrandLivreLigneDto> mouvements;
}
