/*
 * Computes read-only accounting figures for one structure and exercice from aggregate rows
 * returned by ComptaEcritureRepository. These figures are single-account balances, a per-account
 * trial balance enriched from the chart of accounts, per-journal and per-category totals, the net
 * result and key indicators. Null sums from the repository become 0.0. Most balances are debit
 * minus credit, but products in the net result are taken as credit minus debit. The dashboard and
 * the debtor/creditor lists call the other public methods, so each figure reissues its own query,
 * and no state is kept between calls.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.dto.compta.analyse.AnalyseBalanceLigneDto;
import com.pelralio.suite.store.dto.compta.analyse.AnalyseCategorieLigneDto;
import com.pelralio.suite.store.dto.compta.analyse.AnalyseDashboardDto;
import com.pelralio.suite.store.dto.compta.analyse.AnalyseJournalLigneDto;
import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.services.compta.ComptaEcritureAnalyseService;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service de lecture analytique des ecritures comptables.
 * Toutes les methodes sont en lecture seule -- aucune ecriture en base.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ComptaEcritureAnalyseServiceImpl implements ComptaEcritureAnalyseService {

    /**
     * Source of the raw aggregate rows and sums that every method here post-processes.
     */
    private final ComptaEcritureRepository ecritureRepository;
    /**
     * Used only by getBalance to look up the account number, label and category of each compteId.
     */
    private final ComptaPlanComptableService planService;

    // ─── Soldes ───────────────────────────────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public double getSoldeCompte(String structureId, String exerciceId, String compteId) {
        // The repository returns a boxed Double that may be null, which is reported as 0.0 so
        // callers always get a primitive number.
        Double solde = ecritureRepository.getSoldeCompte(compteId, structureId, exerciceId);
        return solde != null ? solde : 0.0;
    }

    /**
     * Same null-to-zero rule as getSoldeCompte, but the sum is bounded by two dates instead of an
     * exercice. Note that the repository takes compteId first.
     */
    @Override
    @Transactional(readOnly = true)
    public double getSoldeComptePeriode(String structureId, String compteId,
                                        OffsetDateTime dateDebut, OffsetDateTime dateFin) {
        Double solde = ecritureRepository.getSoldeComptePeriode(
                compteId, structureId, dateDebut, dateFin);
        return solde != null ? solde : 0.0;
    }

    // ─── Balance ──────────────────────────────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public List<AnalyseBalanceLigneDto> getBalance(String structureId, String exerciceId) {
        // Each row is [compteId, debit sum, credit sum]. The sums may be null and may arrive as
        // any Number subtype, hence the Number cast.
        List<Object[]> raw = ecritureRepository.getBalanceRaw(structureId, exerciceId);
        List<AnalyseBalanceLigneDto> result = new ArrayList<>();

        for (Object[] row : raw) {
            String compteId = (String) row[0];
            double totalDebit = row[1] != null ? ((Number) row[1]).doubleValue() : 0.0;
            double totalCredit = row[2] != null ? ((Number) row[2]).doubleValue() : 0.0;
            // Debit minus credit: debit 1500 and credit 400 give solde 1100 with soldeDebiteur
            // true. A zero balance also counts as debtor.
            double solde = totalDebit - totalCredit;

            AnalyseBalanceLigneDto.AnalyseBalanceLigneDtoBuilder b =
                    AnalyseBalanceLigneDto.builder()
                            .compteId(compteId)
                            .totalDebit(totalDebit)
                            .totalCredit(totalCredit)
                            .solde(solde)
                            .soldeDebiteur(solde >= 0);

            // Enrichissement depuis le plan comptable
            try {
                // Any exception from the lookup keeps the line, with the label "Compte inconnu"
                // and a null number and category, so one bad account does not drop the whole
                // balance.
                ComptaComptePlan compte = planService.getById(structureId, compteId);
                b.numeroCompte(compte.getNumeroCompte())
                        .intituleCompte(compte.getIntituleCompte())
                        .categorieCompte(compte.getCategorieCompte());
            } catch (Exception ignored) {
                b.numeroCompte(null).intituleCompte("Compte inconnu").categorieCompte(null);
            }

            result.add(b.build());
        }
        // Sorts by numeroCompte as a Long, ascending, with null numbers (unknown accounts) last.
        // List.sort is stable, so those keep the repository order.
        result.sort(java.util.Comparator.comparing(AnalyseBalanceLigneDto::getNumeroCompte,
                java.util.Comparator.nullsLast(Long::compareTo)));
        return result;
    }

    // ─── Resultat ─────────────────────────────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public double getResultatNet(String structureId, String exerciceId) {
        // Rows are [ComptaCategorieCompte, debit sum, credit sum].
        List<Object[]> raw = ecritureRepository.getAnalyseParCategorie(structureId, exerciceId);
        double totalProduit = 0.0;
        double totalCharge = 0.0;

        for (Object[] row : raw) {
            ComptaCategorieCompte cat = (ComptaCategorieCompte) row[0];
            double debit = row[1] != null ? ((Number) row[1]).doubleValue() : 0.0;
            double credit = row[2] != null ? ((Number) row[2]).doubleValue() : 0.0;

            // Each side is taken with its own sign, and categories other than PRODUIT and CHARGE
            // are ignored. Example: PRODUIT credit 10000 / debit 200 and CHARGE debit 6000 /
            // credit 100 give 9800 - 5900 = 3900.
            if (cat == ComptaCategorieCompte.PRODUIT) {
                totalProduit += credit - debit;
            }
            if (cat == ComptaCategorieCompte.CHARGE) {
                totalCharge += debit - credit;
            }
        }
        return totalProduit - totalCharge;
    }

    // ─── Indicateurs cles ─────────────────────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public double getTresorerie(String structureId, String exerciceId) {
        // Cash is the combined debit-minus-credit balance of the BANQUE and CAISSE categories.
        return getSoldeParCategories(structureId, exerciceId,
                ComptaCategorieCompte.BANQUE, ComptaCategorieCompte.CAISSE);
    }

    @Override
    @Transactional(readOnly = true)
    public double getCreancesClients(String structureId, String exerciceId) {
        return getSoldeParCategories(structureId, exerciceId,
                ComptaCategorieCompte.CLIENT);
    }

    @Override
    @Transactional(readOnly = true)
    public double getDettesTotales(String structureId, String exerciceId) {
        // Each category balance is debit minus credit, so a credit balance is negative here.
        // Math.abs turns both into positive amounts: -3000 and -1200 give 4200. A debit balance
        // would also be added as a positive amount.
        double fourn = getSoldeParCategories(structureId, exerciceId, ComptaCategorieCompte.FOURNISSEUR);
        double sal = getSoldeParCategories(structureId, exerciceId, ComptaCategorieCompte.SALARIE);
        return Math.abs(fourn) + Math.abs(sal);
    }

    // ─── Analyses ─────────────────────────────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public List<AnalyseJournalLigneDto> getAnalyseParJournal(String structureId, String exerciceId) {
        List<Object[]> raw = ecritureRepository.getAnalyseParJournal(structureId, exerciceId);
        List<AnalyseJournalLigneDto> result = new ArrayList<>();
        for (Object[] row : raw) {
            // A null journal type becomes an empty string. Any other value is rendered through
            // String.valueOf.
            String typeJournal = row[0] != null ? String.valueOf(row[0]) : "";
            double debit = row[1] != null ? ((Number) row[1]).doubleValue() : 0.0;
            double credit = row[2] != null ? ((Number) row[2]).doubleValue() : 0.0;
            result.add(AnalyseJournalLigneDto.builder()
                    .typeJournal(typeJournal)
                    .totalDebit(debit)
                    .totalCredit(credit)
                    .solde(debit - credit)
                    .build());
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<AnalyseCategorieLigneDto> getAnalyseParCategorie(String structureId,
                                                                   String exerciceId) {
        List<Object[]> raw = ecritureRepository.getAnalyseParCategorie(structureId, exerciceId);
        List<AnalyseCategorieLigneDto> result = new ArrayList<>();
        for (Object[] row : raw) {
            // The cast expects the category enum in the first column. Rows keep the repository
            // order.
            ComptaCategorieCompte cat = (ComptaCategorieCompte) row[0];
            double debit = row[1] != null ? ((Number) row[1]).doubleValue() : 0.0;
            double credit = row[2] != null ? ((Number) row[2]).doubleValue() : 0.0;
            result.add(AnalyseCategorieLigneDto.builder()
                    .categorie(cat)
                    .totalDebit(debit)
                    .totalCredit(credit)
                    .solde(debit - credit)
                    .build());
        }
        return result;
    }

    // ─── Dashboard ────────────────────────────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public AnalyseDashboardDto getDashboard(String structureId, String exerciceId) {
        // Each indicator runs its own query, so the category aggregate is fetched five times here
        // (getDettesTotales issues two). These are self-invocations, so they run inside this
        // method's read-only transaction. resultatPositif is true for a zero result.
        double resultat = getResultatNet(structureId, exerciceId);
        double tresorerie = getTresorerie(structureId, exerciceId);
        double creances = getCreancesClients(structureId, exerciceId);
        double dettes = getDettesTotales(structureId, exerciceId);

        return AnalyseDashboardDto.builder()
                .resultatNet(resultat)
                .resultatPositif(resultat >= 0)
                .tresorerie(tresorerie)
                .creancesClients(creances)
                .dettesTotales(dettes)
                .build();
    }

    // ─── Comptes speciaux ────────────────────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public List<AnalyseBalanceLigneDto> getComptesDebiteurs(String structureId, String exerciceId) {
        // Rebuilds the full balance and keeps only strictly positive balances, in account-number
        // order. Zero-balance accounts appear neither here nor in getComptesCrediteurs. toList
        // returns an unmodifiable list.
        return getBalance(structureId, exerciceId)
                .stream()
                .filter(l -> l.getSolde() > 0)
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<AnalyseBalanceLigneDto> getComptesCrediteurs(String structureId, String exerciceId) {
        // Strictly negative balances only, in the same order as getBalance.
        return getBalance(structureId, exerciceId)
                .stream()
                .filter(l -> l.getSolde() < 0)
                .toList();
    }

    // ─── Helper prive ─────────────────────────────────────────────────────────

    private double getSoldeParCategories(String structureId, String exerciceId,
                                         ComptaCategorieCompte... categories) {
        // Sums debit minus credit over the rows whose category is one of the given ones. Rows with
        // other categories contribute nothing.
        List<Object[]> raw = ecritureRepository.getAnalyseParCategorie(structureId, exerciceId);
        // Set.of throws on duplicate or null categories, so callers must pass distinct non-null
        // values.
        Set<ComptaCategorieCompte> set = Set.of(categories);
        double total = 0.0;
        for (Object[] row : raw) {
            if (set.contains(row[0])) {
                double debit = row[1] != null ? ((Number) row[1]).doubleValue() : 0.0;
                double credit = row[2] != null ? ((Number) row[2]).doubleValue() : 0.0;
                total += debit - credit;
            }
        }
        return total;
    }
}
