/*
 * Computes a third-party account's balance over a fiscal year from the entries returned by the
 * repository's lettering query, either as one total or as a per-entry running balance. Both paths
 * treat a null debit or credit as 0. ComptaSoldeHelper then turns each debit and credit pair into
 * a signed amount, using the balance direction of the entry's own account. isTiersSolde builds on
 * the total.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.dto.compta.analyse.LettrageEcritureLigneDto;
import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.enums.SensComptable;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.services.compta.ComptaEcritureLettrageService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class ComptaEcritureLettrageServiceImpl implements ComptaEcritureLettrageService {

    private final ComptaEcritureRepository ecritureRepository;
    private final ComptaSoldeHelper        soldeHelper;

    // ─── Solde d'un tiers sur l'exercice ────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public double getSoldeTiers(String structureId, String exerciceId, String compteTiersId) {
        List<ComptaEcriture> lignes = ecritureRepository
                .findByCompteTiersForLettrage(compteTiersId, structureId, exerciceId);
        return lignes.stream()
                .mapToDouble(e -> {
                    double debit  = e.getDebit()  != null ? e.getDebit().doubleValue()  : 0;
                    double credit = e.getCredit() != null ? e.getCredit().doubleValue() : 0;
                    // The direction is looked up per entry from its compteId, so entries on
                    // accounts with different directions are each signed according to their own
                    // account.
                    SensComptable sens = soldeHelper.getSens(structureId, e.getCompteId());
                    return soldeHelper.calculerSolde(debit, credit, sens);
                })
                .sum();
    }

    // ─── Liste des écritures d'un tiers ─────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public List<LettrageEcritureLigneDto> getEcrituresTiers(String structureId, String exerciceId,
                                                             String compteTiersId) {
        List<ComptaEcriture> lignes = ecritureRepository
                .findByCompteTiersForLettrage(compteTiersId, structureId, exerciceId);

        List<LettrageEcritureLigneDto> result = new ArrayList<>();
        // This running total is carried across the loop, so each DTO holds the balance after its
        // own entry is added; rows follow the order the repository returns them in.
        double soldeAccumule = 0;

        for (ComptaEcriture e : lignes) {
            double debit  = e.getDebit()  != null ? e.getDebit().doubleValue()  : 0;
            double credit = e.getCredit() != null ? e.getCredit().doubleValue() : 0;
            SensComptable sens = soldeHelper.getSens(structureId, e.getCompteId());
            soldeAccumule += soldeHelper.calculerSolde(debit, credit, sens);
            result.add(LettrageEcritureLigneDto.builder()
                    .ecritureId(e.getId())
                    .dateOperation(e.getDateOperation())
                    .reference(e.getReference())
                    .numeroPiece(e.getNumeroPiece())
                    .libele(e.getLibele())
                    .debit(debit)
                    .credit(credit)
                    .soldeAccumule(soldeAccumule)
                    .build());
        }
        return result;
    }

    // ─── Contrôle : tiers soldé ? ────────────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public boolean isTiersSolde(String structureId, String exerciceId, String compteTiersId) {
        // A tolerance of 0.01 absorbs the rounding from summing doubles: a total of 0.004 or
        // -0.009 counts as settled, while 0.01 does not.
        return Math.abs(getSoldeTiers(structureId, exerciceId, compteTiersId)) < 0.01;
    }
}
