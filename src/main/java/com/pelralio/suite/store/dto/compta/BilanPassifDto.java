/*
 * Plain Lombok data holder. Each passif rubrique is a BilanPassifLigneDto field, and the fields
 * prefixed total close each group, ending with totalGeneral.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Passif side of the balance sheet, one line per rubrique in display order, with subtotals.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BilanPassifDto {
    /**
     * Equity rubriques: reserves are subtotalled in totalReserves and the whole group in
     * totalCapitauxPropres.
     */
    private BilanPassifLigneDto capitalSocialOuIndividuel;
    private BilanPassifLigneDto primesDEmissionFusion;
    private BilanPassifLigneDto ecartsDeReevaluation;
    private BilanPassifLigneDto reserveLegale;
    private BilanPassifLigneDto reservesStatutairesContractuelles;
    private BilanPassifLigneDto reservesReglementees;
    private BilanPassifLigneDto autresReserves;
    private BilanPassifLigneDto totalReserves;
    private BilanPassifLigneDto reportANouveau;
    private BilanPassifLigneDto resultatDeLExercice;
    private BilanPassifLigneDto subventionsDInvestissement;
    private BilanPassifLigneDto provisionsReglementees;
    private BilanPassifLigneDto totalCapitauxPropres;
    /**
     * Other own funds, closed by totalAutresFondsPropres.
     */
    private BilanPassifLigneDto produitsEmissionTitresParticip;
    private BilanPassifLigneDto avancesConditionnees;
    private BilanPassifLigneDto totalAutresFondsPropres;
    /**
     * Provisions for risks and for charges, closed by totalProvisions.
     */
    private BilanPassifLigneDto provisionsPourRisques;
    private BilanPassifLigneDto provisionsPourCharges;
    private BilanPassifLigneDto totalProvisions;
    /**
     * Borrowings and debts down to produitsConstatsDAvance, closed by totalDettes.
     */
    private BilanPassifLigneDto empruntsObligatairesConvertibles;
    private BilanPassifLigneDto autresEmpruntsObligataires;
    private BilanPassifLigneDto empruntsDettesCreditBail;
    private BilanPassifLigneDto empruntsDetteEtablissementsCredit;
    private BilanPassifLigneDto avancesAcomptesRecusSurCommandes;
    private BilanPassifLigneDto dettesFournisseurs;
    private BilanPassifLigneDto dettesFiscalesSociales;
    private BilanPassifLigneDto dettesAssocies;
    private BilanPassifLigneDto autresDettes;
    private BilanPassifLigneDto produitsConstatsDAvance;
    private BilanPassifLigneDto totalDettes;
    private BilanPassifLigneDto totalGeneral;
}
