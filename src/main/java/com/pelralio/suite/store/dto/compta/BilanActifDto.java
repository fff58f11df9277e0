/*
 * Plain Lombok data holder. Each actif rubrique is a BilanActifLigneDto field, and the fields
 * prefixed total close each group, ending with totalGeneral.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Actif side of the balance sheet, one line per rubrique in display order, with subtotals.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BilanActifDto {
    /**
     * Group I, a single rubrique followed by its own total line.
     */
    private BilanActifLigneDto capitalSouscritNonAppeleI;
    private BilanActifLigneDto totalCapitalSouscritNonAppeleI;
    /**
     * Intangible fixed assets, closed by totalImmobilisationsIncorporelles.
     */
    private BilanActifLigneDto fraisEtablissement;
    private BilanActifLigneDto fraisDeveloppement;
    private BilanActifLigneDto concessionsBrevets;
    private BilanActifLigneDto fondsCommercial;
    private BilanActifLigneDto autresImmobilisationsIncorporelles;
    private BilanActifLigneDto avancesAcomptesImmobilisations;
    private BilanActifLigneDto totalImmobilisationsIncorporelles;
    /**
     * Tangible fixed assets, closed by totalImmobilisationsCorporelles.
     */
    private BilanActifLigneDto terrains;
    private BilanActifLigneDto constructions;
    private BilanActifLigneDto installationsTechniques;
    private BilanActifLigneDto autresImmobilisationsCorporelles;
    private BilanActifLigneDto immobilisationsEnCours;
    private BilanActifLigneDto avancesAcomptesImmoCorporelles;
    private BilanActifLigneDto totalImmobilisationsCorporelles;
    /**
     * Financial fixed assets, closed by totalImmobilisationsFinancieres.
     */
    private BilanActifLigneDto participations;
    private BilanActifLigneDto autresParticipations;
    private BilanActifLigneDto creancesRattacheesParticipations;
    private BilanActifLigneDto autresTitresImmobilises;
    private BilanActifLigneDto prets;
    private BilanActifLigneDto autresImmobilisationsFinancieres;
    private BilanActifLigneDto totalImmobilisationsFinancieres;
    /**
     * Fixed-asset subtotal placed after the three groups above.
     */
    private BilanActifLigneDto totalActifImmobilise;
    /**
     * Stocks, closed by totalStocks; the receivables that follow are closed by totalCreances.
     */
    private BilanActifLigneDto matieresPremieresApprovisionnements;
    private BilanActifLigneDto enCoursProductionBiens;
    private BilanActifLigneDto enCoursProductionServices;
    private BilanActifLigneDto produitsIntermediairesFinis;
    private BilanActifLigneDto marchandises;
    private BilanActifLigneDto totalStocks;
    private BilanActifLigneDto avancesAcomptesVersesFournisseurs;
    private BilanActifLigneDto clientsComptesRattaches;
    private BilanActifLigneDto autresCreances;
    private BilanActifLigneDto capitalSouscritAppeleNonVerse;
    private BilanActifLigneDto totalCreances;
    /**
     * Placements, cash and prepaid charges, then totalActifCirculant for the current-asset block.
     */
    private BilanActifLigneDto valeursMobilieresPlacement;
    private BilanActifLigneDto disponibilites;
    private BilanActifLigneDto chargesConstateesDAvance;
    private BilanActifLigneDto totalActifCirculant;
    /**
     * Rubriques listed after the current assets and before totalGeneral.
     */
    private BilanActifLigneDto fraisEmissionEmpruntAEtaler;
    private BilanActifLigneDto primesRemboursementObligations;
    private BilanActifLigneDto ecartConversionActif;
    private BilanActifLigneDto totalGeneral;
}
