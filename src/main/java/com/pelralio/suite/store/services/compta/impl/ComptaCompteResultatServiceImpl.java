/*
 * Builds an income statement for a structure's fiscal year, side by side with an optional previous
 * year. Per-account debit/credit totals for each year are loaded once through ComptaSoldeHelper,
 * and each line sums the accounts whose number starts with given prefixes. Subtotals and results
 * are then derived from earlier lines, so lines must be built before any total that reads them.
 * The figures go into a CompteResultatDto stamped with the edition time.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.dto.compta.CompteResultatDto;
import com.pelralio.suite.store.dto.compta.CompteResultatLigneDto;
import com.pelralio.suite.store.dto.compta.support.MontantDebitCreditDto;
import com.pelralio.suite.store.models.enums.SensComptable;
import com.pelralio.suite.store.services.compta.ComptaCompteResultatService;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class ComptaCompteResultatServiceImpl implements ComptaCompteResultatService {

    /**
     * Provides both the per-account debit/credit totals and the balance and rounding rules applied
     * to every prefix sum.
     */
    private final ComptaSoldeHelper soldeHelper;

    @Override
    @Transactional(readOnly = true)
    public CompteResultatDto getCompteResultat(String structureId, String exerciceId,
                                               String exerciceIdNMoins1) {
        // Keys are account numbers as Long, so prefix matching below works on their decimal text.
        Map<Long, MontantDebitCreditDto> soldesN =
                soldeHelper.chargerDebitsCredits(structureId, exerciceId);
        // A null or blank previous-year id gives an empty map, so every N-1 sum adds nothing to
        // 0.0 and each N-1 figure is normalizeRubrique(0.0).
        Map<Long, MontantDebitCreditDto> soldesN1 = (exerciceIdNMoins1 != null
                && !exerciceIdNMoins1.isBlank())
                ? soldeHelper.chargerDebitsCredits(structureId, exerciceIdNMoins1)
                : Collections.emptyMap();

        // ── Produits d'exploitation ──
        CompteResultatLigneDto venteMarch = ligne("Vente de marchandises",
                soldeCredit(soldesN, 701), soldeCredit(soldesN1, 701));
        // Prefixes 702 to 707 are read as a credit balance, crediting each matching account's
        // credit minus debit to this line.
        CompteResultatLigneDto prodVend = ligne("Production vendue",
                soldeCredit(soldesN, 702, 703, 704, 705, 706, 707),
                soldeCredit(soldesN1, 702, 703, 704, 705, 706, 707));
        CompteResultatLigneDto prodStock = ligne("Production stockée",
                soldeCredit(soldesN, 73), soldeCredit(soldesN1, 73));
        CompteResultatLigneDto prodImmo = ligne("Production immobilisée",
                soldeCredit(soldesN, 72), soldeCredit(soldesN1, 72));
        CompteResultatLigneDto subvExpl = ligne("Subventions d'exploitation",
                soldeCredit(soldesN, 71), soldeCredit(soldesN1, 71));
        CompteResultatLigneDto reprises = ligne("Reprises amort. et provisions",
                soldeCredit(soldesN, 78, 79), soldeCredit(soldesN1, 78, 79));
        CompteResultatLigneDto autProd = ligne("Autres produits",
                soldeCredit(soldesN, 75), soldeCredit(soldesN1, 75));
        // Must follow the seven product lines because sum and sumN1 read their already-built
        // amounts; for example 500 + 300 + 0 + 0 + 0 + 0 + 20 gives 820.
        CompteResultatLigneDto totProdEx = ligne("Total produits d'exploitation",
                sum(venteMarch, prodVend, prodStock, prodImmo, subvExpl, reprises, autProd),
                sumN1(venteMarch, prodVend, prodStock, prodImmo, subvExpl, reprises, autProd));

        // ── Charges d'exploitation ──
        CompteResultatLigneDto achatMarch = ligne("Achat de marchandises",
                soldeDebit(soldesN, 601), soldeDebit(soldesN1, 601));
        // Prefix 6031 matches only accounts whose number starts with those four digits, so it does
        // not overlap the 601 line above.
        CompteResultatLigneDto varStockM = ligne("Variation stocks marchandises",
                soldeDebit(soldesN, 6031), soldeDebit(soldesN1, 6031));
        CompteResultatLigneDto achatMat = ligne("Achats mat. premières & approv.",
                soldeDebit(soldesN, 602, 604), soldeDebit(soldesN1, 602, 604));
        CompteResultatLigneDto varStockMat = ligne("Variation stocks matières",
                soldeDebit(soldesN, 6032), soldeDebit(soldesN1, 6032));
        // Two- and three-digit prefixes mix here; 61 takes in every account starting with 61, such
        // as 6111 or 618.
        CompteResultatLigneDto autAchats = ligne("Autres achats & charges externes",
                soldeDebit(soldesN, 605, 606, 607, 608, 61, 62, 63),
                soldeDebit(soldesN1, 605, 606, 607, 608, 61, 62, 63));
        CompteResultatLigneDto impots = ligne("Impôts et taxes",
                soldeDebit(soldesN, 64), soldeDebit(soldesN1, 64));
        CompteResultatLigneDto chargPers = ligne("Charges de personnel",
                soldeDebit(soldesN, 66), soldeDebit(soldesN1, 66));
        CompteResultatLigneDto dotations = ligne("Dotations amort. et provisions",
                soldeDebit(soldesN, 68, 69), soldeDebit(soldesN1, 68, 69));
        CompteResultatLigneDto autCharges = ligne("Autres charges",
                soldeDebit(soldesN, 65), soldeDebit(soldesN1, 65));
        CompteResultatLigneDto totChargEx = ligne("Total charges d'exploitation",
                sum(achatMarch, varStockM, achatMat, varStockMat, autAchats, impots,
                        chargPers, dotations, autCharges),
                sumN1(achatMarch, varStockM, achatMat, varStockMat, autAchats, impots,
                        chargPers, dotations, autCharges));

        // Uses the totals' stored values, not fresh sums, so any rounding already applied to each
        // line carries into the result.
        CompteResultatLigneDto resExpl = ligne("Résultat d'exploitation",
                totProdEx.getExerciceN() - totChargEx.getExerciceN(),
                totProdEx.getExerciceNMoins1() - totChargEx.getExerciceNMoins1());

        // ── Résultat financier ──
        CompteResultatLigneDto prodFin = ligne("Produits financiers",
                soldeCredit(soldesN, 77), soldeCredit(soldesN1, 77));
        CompteResultatLigneDto chgFin = ligne("Charges financières",
                soldeDebit(soldesN, 67), soldeDebit(soldesN1, 67));
        CompteResultatLigneDto resFin = ligne("Résultat financier",
                prodFin.getExerciceN() - chgFin.getExerciceN(),
                prodFin.getExerciceNMoins1() - chgFin.getExerciceNMoins1());

        // Adds the operating and financial results; for example 1200 and -150 give 1050.
        CompteResultatLigneDto resCourant = ligne("Résultat courant avant impôts",
                resExpl.getExerciceN() + resFin.getExerciceN(),
                resExpl.getExerciceNMoins1() + resFin.getExerciceNMoins1());

        // ── HAO ──
        CompteResultatLigneDto prodHAO = ligne("Produits HAO",
                soldeCredit(soldesN, 82, 84, 86, 88), soldeCredit(soldesN1, 82, 84, 86, 88));
        // Odd prefixes read as debit balances, while the even prefixes of the product line above
        // are read as credits.
        CompteResultatLigneDto chgHAO = ligne("Charges HAO",
                soldeDebit(soldesN, 81, 83, 85), soldeDebit(soldesN1, 81, 83, 85));
        CompteResultatLigneDto resHAO = ligne("Résultat HAO",
                prodHAO.getExerciceN() - chgHAO.getExerciceN(),
                prodHAO.getExerciceNMoins1() - chgHAO.getExerciceNMoins1());

        // ── Résultat net ──
        CompteResultatLigneDto partSal = ligne("Participation des salariés",
                soldeDebit(soldesN, 87), soldeDebit(soldesN1, 87));
        CompteResultatLigneDto impBen = ligne("Impôts sur les bénéfices",
                soldeDebit(soldesN, 89), soldeDebit(soldesN1, 89));
        // Net result is current result plus the HAO result, minus employee participation and
        // profit tax; for example 1050 + 200 - 50 - 300 = 900. Unlike the component lines, this
        // value is not passed through normalizeRubrique.
        CompteResultatLigneDto resNet = ligne("Résultat net de l'exercice",
                resCourant.getExerciceN() + resHAO.getExerciceN()
                        - partSal.getExerciceN() - impBen.getExerciceN(),
                resCourant.getExerciceNMoins1() + resHAO.getExerciceNMoins1()
                        - partSal.getExerciceNMoins1() - impBen.getExerciceNMoins1());

        // dateEdition is taken at build time, so two calls with the same inputs differ only in
        // this field.
        return CompteResultatDto.builder()
                .structureId(structureId)
                .exerciceId(exerciceId)
                .exerciceIdNMoins1(exerciceIdNMoins1)
                .dateEdition(OffsetDateTime.now())
                .venteMarchandises(venteMarch)
                .productionVendue(prodVend)
                .productionStockee(prodStock)
                .productionImmobilisee(prodImmo)
                .subventionsDExploitation(subvExpl)
                .reprisesSurAmortissementsProvisions(reprises)
                .autresProduits(autProd)
                .totalProduitsExploitation(totProdEx)
                .achatMarchandises(achatMarch)
                .variationStockMarchandises(varStockM)
                .achatMatieresPremieresApprovisionnements(achatMat)
                .variationStockMatieres(varStockMat)
                .autresAchatsChargesExternes(autAchats)
                .impotsTaxes(impots)
                .chargesPersonnel(chargPers)
                .dotationsAmortissementsProvisions(dotations)
                .autresCharges(autCharges)
                .totalChargesExploitation(totChargEx)
                .resultatExploitation(resExpl)
                .produitsFinanciers(prodFin)
                .chargesFinancieres(chgFin)
                .resultatFinancier(resFin)
                .resultatCourantAvantImpots(resCourant)
                .produitsHAO(prodHAO)
                .chargesHAO(chgHAO)
                .resultatHAO(resHAO)
                .participationSalaries(partSal)
                .impotsBenefices(impBen)
                .resultatNet(resNet)
                .build();
    }

    // ── Helpers ──

    /** Solde créditeur net des comptes commençant par les préfixes donnés : crédits – débits */
    private double soldeCredit(Map<Long, MontantDebitCreditDto> soldes, long... prefixes) {
        // Totals start at 0.0, so when no key matches any prefix the raw total is 0.0 before
        // normalizeRubrique.
        double total = 0.0;
        // Each prefix scans the whole map, so an account matching two of the given prefixes would
        // be added once per prefix.
        for (long prefix : prefixes) {
            String prefixStr = String.valueOf(prefix);
            for (Map.Entry<Long, MontantDebitCreditDto> e : soldes.entrySet()) {
                // Textual prefix match: key 7012 matches prefix 701 and prefix 70, but 7101 does
                // not match 701.
                if (String.valueOf(e.getKey()).startsWith(prefixStr)) {
                    MontantDebitCreditDto m = e.getValue();
                    // Passing SensComptable.CREDIT asks the helper for the balance read on the
                    // credit side for this account's debit and credit.
                    total += soldeHelper.calculerSolde(m.getDebit(), m.getCredit(), SensComptable.CREDIT);
                }
            }
        }
        // The helper's normalisation is applied once to the summed total, not to each account.
        return soldeHelper.normalizeRubrique(total);
    }

    /** Solde débiteur net des comptes commençant par les préfixes donnés : débits – crédits */
    private double soldeDebit(Map<Long, MontantDebitCreditDto> soldes, long... prefixes) {
        double total = 0.0;
        for (long prefix : prefixes) {
            String prefixStr = String.valueOf(prefix);
            for (Map.Entry<Long, MontantDebitCreditDto> e : soldes.entrySet()) {
                if (String.valueOf(e.getKey()).startsWith(prefixStr)) {
                    MontantDebitCreditDto m = e.getValue();
                    // Same scan as soldeCredit, but each account's balance is read on the debit
                    // side.
                    total += soldeHelper.calculerSolde(m.getDebit(), m.getCredit(), SensComptable.DEBIT);
                }
            }
        }
        return soldeHelper.normalizeRubrique(total);
    }

    /**
     * Builds one statement row holding its label and both years' amounts.
     */
    private CompteResultatLigneDto ligne(String libele, double montantN, double montantN1) {
        return CompteResultatLigneDto.builder()
                .libele(libele).exerciceN(montantN).exerciceNMoins1(montantN1).build();
    }

    /**
     * Sums only the current-year amounts; sumN1 does the same for the previous year, so totals
     * keep each year separate.
     */
    private double sum(CompteResultatLigneDto... lignes) {
        double total = 0.0;
        for (CompteResultatLigneDto l : lignes) total += l.getExerciceN();
        return total;
    }

    private double sumN1(CompteResultatLigneDto... lignes) {
        double total = 0.0;
        for (CompteResultatLigneDto l : lignes) total += l.getExerciceNMoins1();
        return total;
    }
}
