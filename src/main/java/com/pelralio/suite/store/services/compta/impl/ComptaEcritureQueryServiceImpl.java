/*
 * Provides read-only lookups of accounting entries. findWithFilters returns a page built from the
 * ComptaEcritureSpecifications filter and then adds each entry's account number from the chart of
 * accounts. getAllByExercice and getBySaisie exclude soft-deleted rows by their repository method
 * names. All methods other than findWithFilters return plain entity lists, for a fiscal year, a
 * saisie or one account, and leave mapping to the caller.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureSpecifications;
import com.pelralio.suite.store.services.compta.ComptaEcritureQueryService;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class ComptaEcritureQueryServiceImpl implements ComptaEcritureQueryService {

    private final ComptaEcritureRepository     ecritureRepository;
    private final ComptaPlanComptableService   planComptableService;

    // ─── Requêtes paginées avec filtres ──────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public Page<ComptaEcriture> findWithFilters(String structureId, String exerciceId,
                                                String statut, String typeJournal,
                                                String typeJournalConfigId,
                                                String compteId, OffsetDateTime dateDebut,
                                                OffsetDateTime dateFin, String filter,
                                                Pageable pageable) {
        // A null or blank filter becomes an empty string and any other filter is trimmed, so the
        // specification always receives a non-null text filter; getByCompte passes the same empty
        // value.
        String filterParam = (filter != null && !filter.isBlank()) ? filter.trim() : "";
        Page<ComptaEcriture> result = ecritureRepository.findAll(
                ComptaEcritureSpecifications.ecrituresFiltrees(
                        structureId, exerciceId, statut, typeJournal,
                        typeJournalConfigId, compteId, dateDebut, dateFin, filterParam), pageable);

        // Renseigne le numéro de compte de chaque écriture
        result.getContent().forEach(ecriture -> {
            ComptaComptePlan compte = planComptableService.getById(
                    ecriture.getStructureId(), ecriture.getCompteId());
            if (compte != null) {
                ecriture.setNumeroCompte(compte.getNumeroCompte());
            }
        });

        return result;
    }

    /**
     * Chargement en bloc de toutes les écritures d'un exercice.
     * Retourne les entités ComptaEcriture brutes.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ComptaEcriture> getAllByExercice(String structureId, String exerciceId) {
        // Entries are sorted by operation date, then by creation time for entries on the same
        // date.
        return ecritureRepository
                .findByStructureIdAndExerciceIdAndDeleteAtIsNullOrderByDateOperationAscCreateAtAsc(
                        structureId, exerciceId);
    }

    /**
     * Lignes d'une saisie.
     * Retourne les entités brutes — mapping par l'appelant.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ComptaEcriture> getBySaisie(String structureId, String saisieId) {
        // Lines come back in creation order; the posting service uses the same repository query to
        // find the lines it validates.
        return ecritureRepository.findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(
                saisieId, structureId);
    }

    /**
     * Écritures d'un compte spécifique sur un exercice.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ComptaEcriture> getByCompte(String structureId, String exerciceId, String compteId) {
        // Reuses the filtered specification with only the account set. All matching entries are
        // returned, sorted by operation date, then creation time.
        return ecritureRepository.findAll(
                ComptaEcritureSpecifications.ecrituresFiltrees(
                        structureId, exerciceId, null, null, null, compteId, null, null, ""),
                Sort.by("dateOperation", "createAt"));
    }
}
