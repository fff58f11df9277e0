/*
 * Produces journal listings of the entries of an exercise for a given status, optionally limited
 * to one journal type or to a date range. The three public methods all delegate to build,
 * differing only in which filters they pass as null. build fetches every matching entry in one
 * page, sorted by date and then by saisieId. It then adds chart-of-accounts details to each line
 * through a lookup per line, sums debits and credits, and reports whether the two totals balance.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.dto.compta.JournalComptableDto;
import com.pelralio.suite.store.dto.compta.JournalLigneDto;
import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureSpecifications;
import com.pelralio.suite.store.services.compta.ComptaJournalComptableService;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@AllArgsConstructor
public class ComptaJournalComptableServiceImpl implements ComptaJournalComptableService {

    private final ComptaEcritureRepository ecritureRepository;
    private final ComptaPlanComptableService planService;

    @Override
    @Transactional(readOnly = true)
    public JournalComptableDto getJournal(String structureId, String exerciceId, String statut) {
        return build(structureId, exerciceId, null, null, null, statut);
    }

    @Override
    @Transactional(readOnly = true)
    public JournalComptableDto getJournalByType(String structureId, String exerciceId, String typeJournal, String statut) {
        return build(structureId, exerciceId, typeJournal, null, null, statut);
    }

    @Override
    @Transactional(readOnly = true)
    public JournalComptableDto getJournalPeriode(String structureId, String exerciceId, java.time.OffsetDateTime dateDebut, java.time.OffsetDateTime dateFin, String statut) {
        return build(structureId, exerciceId, null, dateDebut, dateFin, statut);
    }

    private JournalComptableDto build(String structureId, String exerciceId, String typeJournal, java.time.OffsetDateTime dateDebut, java.time.OffsetDateTime dateFin, String statut) {
        // A single page of Integer.MAX_VALUE rows returns everything. The secondary sort on
        // saisieId keeps lines of the same saisie together within a date.
        Page<ComptaEcriture> page = ecritureRepository.findAll(
                ComptaEcritureSpecifications.ecrituresFiltrees(structureId, exerciceId, statut, typeJournal, null, null, dateDebut, dateFin, ""),
                PageRequest.of(0, Integer.MAX_VALUE, Sort.by("dateOperation").ascending().and(Sort.by("saisieId"))));

        List<JournalLigneDto> lignes = new ArrayList<>();
        double totalDebit = 0;
        double totalCredit = 0;

        for (ComptaEcriture e : page.getContent()) {
            // A null amount counts as 0 on both sides.
            double d = e.getDebit() != null ? e.getDebit().doubleValue() : 0.0;
            double c = e.getCredit() != null ? e.getCredit().doubleValue() : 0.0;
            totalDebit += d;
            totalCredit += c;

            // When the lookup fails, the line keeps an empty label and a null number and category.
            String intitule = "";
            Long numero = null;
            String categorie = null;
            try {
                // The lookup runs once per line with no cache, so an account is fetched again for
                // each of its lines.
                ComptaComptePlan cp = planService.getById(structureId, e.getCompteId());
                intitule = cp.getIntituleCompte();
                numero = cp.getNumeroCompte();
                categorie = cp.getCategorieCompte() != null ? cp.getCategorieCompte().name() : null;
            } catch (Exception ex) {
                // ignorer si compte introuvable
            }

            lignes.add(JournalLigneDto.builder()
                    .ecritureId(e.getId())
                    .saisieId(e.getSaisieId())
                    .dateOperation(e.getDateOperation())
                    .typeJournal(e.getTypeJournal())
                    .compteId(e.getCompteId())
                    .numeroCompte(numero)
                    .intituleCompte(intitule)
                    .categorieCompte(categorie)
                    .debit(d).credit(c)
                    .libele(e.getLibele())
                    .reference(e.getReference())
                    .numeroPiece(e.getNumeroPiece())
                    .statut(e.getStatut())
                    .build());
        }

        return JournalComptableDto.builder()
                .structureId(structureId).exerciceId(exerciceId)
                .dateEdition(java.time.OffsetDateTime.now())
                .lignes(lignes)
                .totalDebit(totalDebit).totalCredit(totalCredit)
                .equilibre(Math.abs(totalDebit - totalCredit) < 0.01)
                .build();
    }

}
