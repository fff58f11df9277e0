/*
 * Lombok data holder for one edition of the income statement. Identity fields come first, then one
 * CompteResultatLigneDto per rubrique, with subtotals and results between the groups.
 */
package com.pelralio.suite.store.dto.compta;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Compte de résultat: each rubrique carries the N and N-1 amounts.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CompteResultatDto {
    /**
     * Identify the structure and exercice N; exerciceIdNMoins1 names the exercice behind the N-1
     * amounts.
     */
    private String structureId;
    private String exerciceId;
    private String exerciceIdNMoins1;
    /**
     * Edition timestamp, kept with its offset.
     */
    private OffsetDateTime dateEdition;

    private CompteResultatLigneDto now;
    /**
     * Operating products, closed by totalProduitsExploitation.
     */
    private CompteResultatLigneDto venteMarchandises;
    private CompteResultatLigneDto productionVendue;
    private CompteResultatLigneDto productionStockee;
    private CompteResultatLigneDto productionImmobilisee;
    private CompteResultatLigneDto subventionsDExploitation;
    private CompteResultatLigneDto reprisesSurAmortissementsProvisions;
    private CompteResultatLigneDto autresProduits;
    private CompteResultatLigneDto totalProduitsExploitation;
    /**
     * Operating charges, closed by totalChargesExploitation; resultatExploitation follows.
     */
    private CompteResultatLigneDto achatMarchandises;
    private CompteResultatLigneDto variationStockMarchandises;
    private CompteResultatLigneDto achatMatieresPremieresApprovisionnements;
    private CompteResultatLigneDto variationStockMatieres;
    private CompteResultatLigneDto autresAchatsChargesExternes;
    private CompteResultatLigneDto impotsTaxes;
    private CompteResultatLigneDto chargesPersonnel;
    private CompteResultatLigneDto dotationsAmortissementsProvisions;
    private CompteResultatLigneDto autresCharges;
    private CompteResultatLigneDto totalChargesExploitation;
    private CompteResultatLigneDto resultatExploitation;
    /**
     * Financial products and charges, then resultatFinancier and resultatCourantAvantImpots.
     */
    private CompteResultatLigneDto produitsFinanciers;
    private CompteResultatLigneDto chargesFinancieres;
    private CompteResultatLigneDto resultatFinancier;
    private CompteResultatLigneDto resultatCourantAvantImpots;
    /**
     * HAO products, charges and resultatHAO, then participation, income tax and the closing
     * resultatNet.
     */
    private CompteResultatLigneDto produitsHAO;
    private CompteResultatLigneDto chargesHAO;
    private CompteResultatLigneDto resultatHAO;
    private CompteResultatLigneDto participationSalaries;
    private CompteResultatLigneDto impotsBenefices;
    private CompteResultatLigneDto resultatNet;
}
