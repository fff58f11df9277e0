/*
 * Builds an accounting summary for one structure and fiscal year. It asks ComptaSoldeHelper for
 * the balance of each account category and derives the result, cash and ratio figures from those
 * balances. Revenue, charges and result are compared with an optional previous year through
 * variation, and every balance is read inside one read-only transaction.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.dto.compta.SyntheseComptableDto;
import com.pelralio.suite.store.dto.compta.VariationDto;
import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;
import com.pelralio.suite.store.services.compta.ComptaSyntheseService;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class ComptaSyntheseServiceImpl implements ComptaSyntheseService {

    private final ComptaSoldeHelper soldeHelper;

    @Override
    @Transactional(readOnly = true)
    public SyntheseComptableDto getSynthese(String structureId, String exerciceId, String exerciceIdNMoins1) {

        // A null or blank previous-year id means no comparison: the N-1 figures stay 0.0, so
        // variation gives them a null percentage.
        boolean hasNM1 = exerciceIdNMoins1 != null && !exerciceIdNMoins1.isBlank();

        double caN = soldeHelper.getSoldeCategorie(structureId, exerciceId, ComptaCategorieCompte.PRODUIT);
        double chargesN = soldeHelper.getSoldeCategorie(structureId, exerciceId, ComptaCategorieCompte.CHARGE);
        // Net result is the product balance minus the charge balance, e.g. 120000 - 95000 = 25000.
        double resN = caN - chargesN;

        double banqueN = soldeHelper.getSoldeCategorie(structureId, exerciceId, ComptaCategorieCompte.BANQUE);
        double caisseN = soldeHelper.getSoldeCategorie(structureId, exerciceId, ComptaCategorieCompte.CAISSE);

        double clientsN = soldeHelper.getSoldeCategorie(structureId, exerciceId, ComptaCategorieCompte.CLIENT);
        // Supplier debt is the combined balance of the FOURNISSEUR and SALARIE categories.
        double fournN = soldeHelper.getSoldeCategories(structureId, exerciceId, ComptaCategorieCompte.FOURNISSEUR,
                ComptaCategorieCompte.SALARIE);

        double caN1 = hasNM1 ? soldeHelper.getSoldeCategorie(structureId, exerciceIdNMoins1, ComptaCategorieCompte.PRODUIT) : 0.0;
        double chargesN1 = hasNM1 ? soldeHelper.getSoldeCategorie(structureId, exerciceIdNMoins1, ComptaCategorieCompte.CHARGE) : 0.0;
        double resN1 = caN1 - chargesN1;

        // Both percentages are null when their base is 0.01 or less, which avoids dividing by
        // zero; e.g. clients 5000 over revenue 20000 gives pourcentageCollecte 25.0.
        return SyntheseComptableDto.builder()
            .structureId(structureId)
            .exerciceId(exerciceId)
            .dateEdition(OffsetDateTime.now())
            .chiffreAffaires(variation(caN, caN1))
            .totalCharges(variation(chargesN, chargesN1))
            .resultatNet(variation(resN, resN1))
            .soldeBanque(banqueN)
            .soldeCaisse(caisseN)
            .totalDisponibilites(banqueN + caisseN)
            .totalCreancesClients(clientsN)
            .pourcentageCollecte(caN > 0.01 ? (clientsN / caN) * 100.0 : null)
            .totalDetteFournisseurs(fournN)
            .pourcentagePaiement(chargesN > 0.01 ? (fournN / chargesN) * 100.0 : null)
            .build();
    }

    /**
     * Change is measured against the absolute value of n1, so its sign follows the direction of
     * change even for a negative base: n = -50, n1 = -100 gives (50 / 100) * 100 = 50.0. Equal
     * values count as enHausse.
     */
    private VariationDto variation(double n, double n1) {

        Double pct = null;

        if (Math.abs(n1) > 0.01) {
            pct = ((n - n1) / Math.abs(n1)) * 100.0;
        }

        return VariationDto.builder()
            .valeurN(n)
            .valeurNMoins1(n1)
            .variationPourcentage(pct)
            .enHausse(n >= n1)
            .build();
    }
}
