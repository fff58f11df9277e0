package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.dto.compta.support.MontantDebitCreditDto;
import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;
import com.pelralio.suite.store.models.enums.SensComptable;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Helper centralisé : regroupe les calculs de solde et requêtes débit/crédit
 * utilisés dans le reporting.
 *
 * ══ SENS DU SOLDE ══════════════════════════════════════════════════════════════
 *
 * Le solde est TOUJOURS exprimé dans le sens normal du compte :
 *   - Comptes de DÉBIT  (actif, charges) → solde = débit - crédit
 *   - Comptes de CRÉDIT (passif, produits) → solde = crédit - débit
 *
 * Un solde négatif peut être normal (compte débiteur exceptionnellement créditeur,
 * ou compte créditeur débiteur) — c'est géré par le signe, pas par un seuil.
 *
 * EXCEPTION : EPSILON (0.01)
 * Utilisé dans normalizeRubrique() UNIQUEMENT pour absorber les résidus d'arrondi.
 * Ce n'est PAS un seuil de réalité métier — c'est une tolérance d'arrondi.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ComptaSoldeHelper {

    private final ComptaEcritureRepository ecritureRepository;
    private final ComptaPlanComptableService planService;

    // ══════════════════════════════════════════════════════════════════════════
    // NORMALISATION DES RUBRIQUES
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Ramène à 0 un résidu d'arrondi négatif dont la valeur absolue ne dépasse
     * pas EPSILON, sur un agrégat de rubriques.
     *
     * ⚠️ À utiliser sur les agrégats de rubriques, pas sur les comptes individuels.
     *
     * @param value valeur agrégée à normaliser
     * @return 0.0 si -EPSILON <= value < 0, sinon value inchangé
     */
    public double normalizeRubrique(double value) {
        // Only negatives in [-0.01, 0) become 0, for example -0.004 gives 0.0 and -0.02 is kept.
        // Positive values are never touched.
        if (value < 0 && Math.abs(value) <= EPSILON) {
            return 0.0;
        }
        return value;
    }

    /**
     * Tolérance d'arrondi — uniquement pour normalizeRubrique().
     */
    private static final double EPSILON = 0.01;

    // ══════════════════════════════════════════════════════════════════════════
    // CHARGEMENT DES DÉBITS/CRÉDITS
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Charge tous les débits/crédits par numéro de compte numérique.
     * Source de vérité : comptaEcritureRepository.getBalanceRaw().
     * Les comptes introuvables dans le plan sont ignorés.
     *
     * @param structureId identifiant de la structure
     * @param exerciceId  identifiant de l'exercice
     * @return Map<numéro OHADA, MontantDebitCreditDto(debit, credit)>
     */
    public Map<Long, MontantDebitCreditDto> chargerDebitsCredits(String structureId,
                                                                  String exerciceId) {
        // Each row holds compteId, total debit and total credit. A null amount counts as 0.
        List<Object[]> raw = ecritureRepository.getBalanceRaw(structureId, exerciceId);
        Map<Long, MontantDebitCreditDto> result = new HashMap<>();

        for (Object[] row : raw) {
            String compteId = (String) row[0];
            double debit  = row[1] != null ? ((Number) row[1]).doubleValue() : 0.0;
            double credit = row[2] != null ? ((Number) row[2]).doubleValue() : 0.0;
            try {
                // Résout le numéro de compte à partir de son identifiant
                Long numero = planService.getById(structureId, compteId).getNumeroCompte();
                if (numero != null) {
                    // merge() cumule les montants si plusieurs lignes portent sur
                    // le même numéro — sans écraser les valeurs précédentes.
                    MontantDebitCreditDto m = MontantDebitCreditDto.builder()
                            .debit(debit).credit(credit).build();
                    // Two compteIds sharing a number add up, for example debits of 100 and 50 give
                    // 150.
                    result.merge(numero, m, MontantDebitCreditDto::merge);
                }
            } catch (Exception ex) {
                log.warn("[SoldeHelper] Compte introuvable dans le plan "
                        + "(structure={}, compteId={}). Ignoré.", structureId, compteId, ex);
            }
        }
        return result;
    }

    /**
     * Charge tous les débits/crédits keyed par compteId (UUID interne).
     *
     * @return Map<compteId, MontantDebitCreditDto(debit, credit)>
     */
    public Map<String, MontantDebitCreditDto> chargerDebitsCreditsParId(String structureId,
                                                                          String exerciceId) {
        List<Object[]> raw = ecritureRepository.getBalanceRaw(structureId, exerciceId);
        Map<String, MontantDebitCreditDto> result = new HashMap<>();

        for (Object[] row : raw) {
            String compteId = (String) row[0];
            double debit  = row[1] != null ? ((Number) row[1]).doubleValue() : 0.0;
            double credit = row[2] != null ? ((Number) row[2]).doubleValue() : 0.0;
            // merge() évite d'écraser les lignes multiples d'un même compte
            MontantDebitCreditDto m = MontantDebitCreditDto.builder()
                    .debit(debit).credit(credit).build();
            // Unlike chargerDebitsCredits, no plan lookup is done, so rows for deleted or unknown
            // accounts are kept.
            result.merge(compteId, m, MontantDebitCreditDto::merge);
        }
        return result;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // CALCUL DU SOLDE
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Calcule le solde d'un compte selon son sens normal.
     * Le signe du résultat indique si le compte est dans son sens normal (+) ou
     * exceptionnel (-). Le helper ne force JAMAIS ABS() — un solde négatif est
     * une information comptable valide.
     *
     * @param debit  total débits du compte
     * @param credit total crédits du compte
     * @param sens   sens normal du compte (DEBIT | CREDIT), débiteur si null
     * @return solde signé dans le sens normal
     *         - compte débiteur normal   : debit > credit → positif
     *         - compte créditeur normal  : credit > debit → positif
     *         - compte créditeur débiteur : debit > credit → négatif (anormal)
     */
    public double calculerSolde(double debit, double credit, SensComptable sens) {
        // A null sens is treated as DEBIT. For example, debit 100 and credit 30 give 70, and with
        // CREDIT the same totals give -70.
        if (sens == null) {
            return debit - credit; // défaut : débiteur
        }
        // The switch has no default branch, so adding a SensComptable constant breaks compilation
        // here until it is handled.
        return switch (sens) {
            case DEBIT  -> debit - credit;
            case CREDIT -> credit - debit;
        };
    }

    /**
     * Solde d'une catégorie OHADA.
     *
     * Exemple : getSoldeCategorie(structureId, exerciceId, ComptaCategorieCompte.BANQUE)
     * → solde de tous les comptes de catégorie BANQUE dans le sens normal de la catégorie.
     *
     * Opère au niveau catégorie OHADA (getAnalyseParCategorie), pas au niveau
     * numéro de compte.
     *
     * @param structureId identifiant de la structure
     * @param exerciceId  identifiant de l'exercice
     * @param categorie   catégorie OHADA cible
     * @return solde signé dans le sens normal de la catégorie, 0.0 si absente
     */
    public double getSoldeCategorie(String structureId, String exerciceId,
                                    ComptaCategorieCompte categorie) {
        List<Object[]> raw = ecritureRepository.getAnalyseParCategorie(structureId, exerciceId);
        // A category without a normal sens falls back to debit minus credit in calculerSolde.
        SensComptable sens = categorie.getSensNormal();

        for (Object[] row : raw) {
            // The result is matched against the enum itself in column 0. Only the first matching
            // row is used, and a missing category yields 0.0.
            if (categorie.equals(row[0])) {
                double d = row[1] != null ? ((Number) row[1]).doubleValue() : 0.0;
                double c = row[2] != null ? ((Number) row[2]).doubleValue() : 0.0;
                return calculerSolde(d, c, sens);
            }
        }
        return 0.0;
    }

    /**
     * Solde combiné de plusieurs catégories OHADA.
     *
     * @param structureId identifiant de la structure
     * @param exerciceId  identifiant de l'exercice
     * @param categories  catégories à combiner
     * @return somme algébrique des soldes de toutes les catégories
     */
    public double getSoldeCategories(String structureId, String exerciceId,
                                     ComptaCategorieCompte... categories) {
        double total = 0.0;
        for (ComptaCategorieCompte cat : categories) {
            // Each category re-runs the analysis query, so n categories cost n queries.
            total += getSoldeCategorie(structureId, exerciceId, cat);
        }
        return total;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // SOMMES PAR PRÉFIXE OHADA (ex: 681, 22, 401)
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Somme les soldes de tous les comptes dont le numéro commence par l'un des
     * préfixes fournis, puis normalise le total via normalizeRubrique().
     *
     * Exemple : sommeSoldesParPrefixe(debitsCredits, DEBIT, 21, 22)
     *
     * @param debitsCredits map numéro → MontantDebitCreditDto(debit, credit)
     * @param sensParDefaut sens utilisé pour le calcul du solde de chaque compte
     * @param prefixes      préfixes OHADA (ex: 21, 22, 401)
     * @return somme des soldes, ou 0.0 si aucun compte ne correspond
     */
    public double sommeSoldesParPrefixe(Map<Long, MontantDebitCreditDto> debitsCredits,
                                        SensComptable sensParDefaut,
                                        long... prefixes) {
        double total = 0.0;
        for (long prefix : prefixes) {
            // Matching is textual on the decimal number, so prefix 40 matches 401 and 4011.
            // Overlapping prefixes such as 40 and 401 count the same account twice.
            String p = String.valueOf(prefix);
            for (var e : debitsCredits.entrySet()) {
                if (String.valueOf(e.getKey()).startsWith(p)) {
                    MontantDebitCreditDto m = e.getValue();
                    // Every account uses sensParDefaut, not its own category's sens.
                    total += calculerSolde(m.getDebit(), m.getCredit(), sensParDefaut);
                }
            }
        }
        // Only the final total is normalised, not each account.
        return normalizeRubrique(total);
    }

    /**
     * Somme les DÉBITS bruts des comptes dont le numéro commence par les préfixes.
     * N'applique PAS ABS().
     *
     * @param debitsCredits map numéro → MontantDebitCreditDto(debit, credit)
     * @param prefixes      préfixes OHADA
     * @return somme des débits des comptes correspondants
     */
    public double sommeDebitParPrefixe(Map<Long, MontantDebitCreditDto> debitsCredits,
                                       long... prefixes) {
        double total = 0.0;
        for (long prefix : prefixes) {
            String p = String.valueOf(prefix);
            for (var e : debitsCredits.entrySet()) {
                // The same textual prefix rule applies, and overlapping prefixes double count.
                if (String.valueOf(e.getKey()).startsWith(p)) {
                    total += e.getValue().getDebit();
                }
            }
        }
        return total;
    }

    /**
     * Somme les CRÉDITS bruts des comptes dont le numéro commence par les préfixes.
     *
     * @param debitsCredits map numéro → MontantDebitCreditDto(debit, credit)
     * @param prefixes      préfixes OHADA
     * @return somme des crédits des comptes correspondants
     */
    public double sommeCreditParPrefixe(Map<Long, MontantDebitCreditDto> debitsCredits,
                                        long... prefixes) {
        double total = 0.0;
        for (long prefix : prefixes) {
            String p = String.valueOf(prefix);
            for (var e : debitsCredits.entrySet()) {
                // The same textual prefix rule applies, and overlapping prefixes double count.
                if (String.valueOf(e.getKey()).startsWith(p)) {
                    total += e.getValue().getCredit();
                }
            }
        }
        return total;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // UTILITAIRES
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Récupère le sens d'un compte depuis sa catégorie OHADA.
     *
     * Le sens est déterminé par la catégorie OHADA, pas par le numéro de compte.
     *
     * @param structureId identifiant de la structure
     * @param compteId    identifiant interne du compte (UUID)
     * @return sens normal du compte, DEBIT par défaut si compte absent du plan ou sans catégorie
     */
    public SensComptable getSens(String structureId, String compteId) {
        try {
            ComptaComptePlan cp = planService.getById(structureId, compteId);
            if (cp.getCategorieCompte() != null) {
                // This may return null if the category has no normal sens. The DEBIT default only
                // applies when the lookup fails or the category is null.
                return cp.getCategorieCompte().getSensNormal();
            }
        } catch (Exception ex) {
            log.warn("[SoldeHelper] Sens introuvable dans le plan "
                    + "(structure={}, compteId={}). Utilisation du sens DEBIT par défaut.",
                    structureId, compteId, ex);
        }
        // This is reached for unknown, soft-deleted or category-less accounts.
        return SensComptable.DEBIT; // défaut conservateur (actif)
    }
}
