/*
 * Builds the general trial balance from per-account debit and credit sums returned by the entry
 * repository, either for a whole exercise or for a date range. Each raw row becomes a line with
 * its net debit or credit balance, enriched with account data from the plan service, and is added
 * to running totals. Lines are then sorted by account number, and the balance is flagged as
 * balanced when total debit and total credit differ by less than 0.01.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.dto.compta.BalanceDto;
import com.pelralio.suite.store.dto.compta.BalanceLigneDto;
import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.services.compta.ComptaBalanceService;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation de la Balance Générale OHADA.
 *
 * <p>Les soldes débiteurs/créditeurs sont calculés <b>par compte</b>
 * ainsi qu'en totaux globaux.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ComptaBalanceServiceImpl implements ComptaBalanceService {

    private final ComptaEcritureRepository ecritureRepository;
    private final ComptaPlanComptableService planService;
    private final ComptaSoldeHelper soldeHelper;

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true)
    public BalanceDto getBalance(String structureId, String exerciceId) {
        // Null dates make build use the full-exercise query.
        return build(structureId, exerciceId, null, null);
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true)
    public BalanceDto getBalancePeriode(String structureId, String exerciceId,
                                         OffsetDateTime dateDebut, OffsetDateTime dateFin) {
        // If either date is null, build falls back to the whole exercise rather than a half-open
        // range.
        return build(structureId, exerciceId, dateDebut, dateFin);
    }

    private BalanceDto build(String structureId, String exerciceId,
                              OffsetDateTime dateDebut, OffsetDateTime dateFin) {

        // Charger tous les mouvements par compte (sur la période quand ses deux dates sont données)
        List<Object[]> raw = dateDebut == null || dateFin == null
                ? ecritureRepository.getBalanceRaw(structureId, exerciceId)
                : ecritureRepository.getBalanceRawPeriode(structureId, exerciceId, dateDebut, dateFin);

        List<BalanceLigneDto> lignes = new ArrayList<>();
        double totalDebit = 0, totalCredit = 0;
        double totalSD    = 0, totalSC    = 0;

        // Each row is read as account id, summed debit, summed credit; a null sum counts as zero.
        for (Object[] row : raw) {
            String compteId  = (String) row[0];
            double debit     = row[1] != null ? ((Number) row[1]).doubleValue() : 0;
            double credit    = row[2] != null ? ((Number) row[2]).doubleValue() : 0;
            // Only one side of the net balance is non-zero: debit 150 and credit 100 give diff 50,
            // so soldeDebiteur 50 and soldeCrediteur 0; debit 80 and credit 120 give
            // soldeCrediteur 40; equal sums give zero on both sides.
            double diff      = debit - credit;

            // Solde net : positif → solde débiteur, négatif → solde créditeur
            double sd = diff > 0 ? diff : 0;
            double sc = diff < 0 ? Math.abs(diff) : 0;

            // Récupérer les métadonnées du compte
            String intitule   = "Inconnu";
            // These defaults remain when the account lookup fails, so such a line shows "Inconnu"
            // with no number, category or class.
            Long   numero     = null;
            String categorie  = null;
            String classe     = null;

            try {
                ComptaComptePlan cp = planService.getById(structureId, compteId);
                intitule  = cp.getIntituleCompte();
                numero    = cp.getNumeroCompte();
                // The class is filled only when the account has a category and that category has a
                // class.
                if (cp.getCategorieCompte() != null) {
                    categorie = cp.getCategorieCompte().name();
                    if (cp.getCategorieCompte().getClasseComptable() != null)
                        classe = cp.getCategorieCompte().getClasseComptable().name();
                }
            } catch (Exception ignored) {} // compte introuvable — ligne quand même affichée

            lignes.add(BalanceLigneDto.builder()
                    .compteId(compteId)
                    .numeroCompte(numero)
                    .intituleCompte(intitule)
                    .categorieCompte(categorie)
                    .classeComptable(classe)
                    .totalDebit(debit)
                    .totalCredit(credit)
                    .soldeDebiteur(sd)
                    .soldeCrediteur(sc)
                    .build());

            // Totals add the raw sums of every line, so totalSD minus totalSC always equals
            // totalDebit minus totalCredit.
            totalDebit += debit; totalCredit += credit;
            totalSD    += sd;   totalSC    += sc;
        }

        // Trier par numéro OHADA croissant
        lignes.sort(Comparator.comparingLong(l ->
                l.getNumeroCompte() != null ? l.getNumeroCompte() : 0L));

        // Lines without an account number were sorted as 0 and come first; the 0.01 tolerance
        // absorbs double rounding, so totals of 1000.00 and 1000.005 still count as balanced.
        return BalanceDto.builder()
                .structureId(structureId)
                .exerciceId(exerciceId)
                .dateEdition(OffsetDateTime.now())
                .lignes(lignes)
                .totalDebit(totalDebit)
                .totalCredit(totalCredit)
                .totalSoldesDebiteurs(totalSD)
                .totalSoldesCrediteurs(totalSC)
                .equilibree(Math.abs(totalDebit - totalCredit) < 0.01)
                .build();
    }
}
