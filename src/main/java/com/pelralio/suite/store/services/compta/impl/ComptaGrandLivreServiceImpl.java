/*
 * Builds the general ledger of an exercise, either for all accounts at once or for one account
 * within optional dates, from validated entries. Both paths go through buildCompte. buildCompte
 * reads the account's label, number and normal side from the chart of accounts, falling back to
 * defaults when the lookup fails. It then adds up each line's balance through the shared balance
 * helper according to that side. The opening balance is always reported as 0.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.dto.compta.GrandLivreCompteDto;
import com.pelralio.suite.store.dto.compta.GrandLivreDto;
import com.pelralio.suite.store.dto.compta.GrandLivreLigneDto;
import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.enums.SensComptable;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureSpecifications;
import com.pelralio.suite.store.services.compta.ComptaGrandLivreService;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
public class ComptaGrandLivreServiceImpl implements ComptaGrandLivreService {

    private final ComptaEcritureRepository ecritureRepository;
    private final ComptaPlanComptableService planService;
    /**
     * Called with the account's normal side, once per line for the running balance and once on the
     * totals for the final balance.
     */
    private final ComptaSoldeHelper soldeHelper;

    @Override
    @Transactional(readOnly = true)
    public GrandLivreDto getGrandLivre(String structureId, String exerciceId) {
        // Entries arrive ordered by operation date, then by creation time. The LinkedHashMap
        // grouping keeps that order inside each account, so running balances follow the
        // chronology.
        List<ComptaEcriture> toutes = ecritureRepository
                .findByStructureIdAndExerciceIdAndStatutAndDeleteAtIsNullOrderByDateOperationAscCreateAtAsc(
                        structureId, exerciceId, "VALIDE");

        Map<String, List<ComptaEcriture>> parCompte = toutes.stream()
                .collect(Collectors.groupingBy(ComptaEcriture::getCompteId,
                        LinkedHashMap::new, Collectors.toList()));

        List<GrandLivreCompteDto> comptes = new ArrayList<>();
        double totalDebit = 0;
        double totalCredit = 0;

        for (Map.Entry<String, List<ComptaEcriture>> entry : parCompte.entrySet()) {
            GrandLivreCompteDto dto = buildCompte(structureId, entry.getKey(), entry.getValue());
            comptes.add(dto);
            // General totals are the sum of each account's own totals, taken before sorting.
            totalDebit += dto.getTotalDebit();
            totalCredit += dto.getTotalCredit();
        }

        // Accounts with no number are placed as number 0 in the sort.
        comptes.sort(Comparator.comparingLong(c -> c.getNumeroCompte() != null ? c.getNumeroCompte() : 0L));

        return GrandLivreDto.builder()
                .structureId(structureId).exerciceId(exerciceId)
                .dateEdition(java.time.OffsetDateTime.now())
                .comptes(comptes)
                .totalDebitGeneral(totalDebit).totalCreditGeneral(totalCredit)
                .build();
    }

    @Override
    @Transactional(readOnly = true)
    public GrandLivreCompteDto getGrandLivreCompte(String structureId, String exerciceId,
                                                     String compteId, java.time.OffsetDateTime dateDebut, java.time.OffsetDateTime dateFin) {
        // A single page of Integer.MAX_VALUE rows returns every matching entry, sorted by
        // operation date only, with no creation-time tie-break unlike the full ledger.
        Page<ComptaEcriture> page = ecritureRepository.findAll(
                ComptaEcritureSpecifications.ecrituresFiltrees(
                        structureId, exerciceId, "VALIDE", null, null, compteId, dateDebut, dateFin, ""),
                PageRequest.of(0, Integer.MAX_VALUE, Sort.by("dateOperation").ascending()));

        return buildCompte(structureId, compteId, page.getContent());
    }

    private GrandLivreCompteDto buildCompte(String structureId, String compteId,
                                             List<ComptaEcriture> ecritures) {
        // These defaults stay in place when the account lookup fails: label "Compte inconnu", no
        // number, no category and debit as the normal side.
        String intitule = "Compte inconnu";
        Long numero = null;
        String categorie = null;
        SensComptable sens = SensComptable.DEBIT;

        try {
            ComptaComptePlan cp = planService.getById(structureId, compteId);
            intitule = cp.getIntituleCompte();
            numero = cp.getNumeroCompte();
            if (cp.getCategorieCompte() != null) {
                categorie = cp.getCategorieCompte().name();
                if (cp.getCategorieCompte().getSensNormal() != null) {
                    sens = cp.getCategorieCompte().getSensNormal();
                }
            }
        } catch (Exception e) {
            // compte introuvable, on continue avec les defauts
        }

        List<GrandLivreLigneDto> mouvements = new ArrayList<>();
        double soldeCumule = 0.0;
        double totalDebit = 0;
        double totalCredit = 0;

        for (ComptaEcriture e : ecritures) {
            double d = e.getDebit() != null ? e.getDebit().doubleValue() : 0.0;
            double c = e.getCredit() != null ? e.getCredit().doubleValue() : 0.0;
            totalDebit += d;
            totalCredit += c;
            // Each line's movement is added to the running balance through the helper using the
            // account's side, so the running balance follows that side.
            soldeCumule += soldeHelper.calculerSolde(d, c, sens);

            mouvements.add(GrandLivreLigneDto.builder()
                    .ecritureId(e.getId())
                    .dateOperation(e.getDateOperation())
                    .reference(e.getReference())
                    .numeroPiece(e.getNumeroPiece())
                    .libele(e.getLibele())
                    .typeJournal(e.getTypeJournal())
                    .debit(d).credit(c)
                    .soldeCumule(soldeCumule)
                    .build());
        }

        // The final balance is computed from the totals in one helper call, not taken from the
        // last running value.
        double soldeFinal = soldeHelper.calculerSolde(totalDebit, totalCredit, sens);

        // soldeFinalDebiteur is true for any final balance of 0 or more, so a zero balance counts
        // as debit.
        return GrandLivreCompteDto.builder()
                .compteId(compteId)
                .numeroCompte(numero)
                .intituleCompte(intitule)
                .categorieCompte(categorie)
                .sensComptable(sens.name())
                .soldeOuverture(0.0)
                .totalDebit(totalDebit).totalCredit(totalCredit)
                .soldeFinal(soldeFinal)
                .soldeFinalDebiteur(soldeFinal >= 0)
                .mouvements(mouvements)
                .build();
    }

}
