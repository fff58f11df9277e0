/*
 * Records supply history entries per structure and lists them, with soft deletion through a
 * deletion timestamp. The report-based lookup first loads a supply report. If the report lacks a
 * period, it returns the entries tied to the report's session id. Otherwise it loads every entry
 * of the report's structure and period with its equipment, then narrows that list in memory by the
 * report's selected suppliers, users, equipment, categories and departments. Both repositories are
 * used inside the transaction that the class-level annotation opens for each public method.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.models.RapportApprovisionnement;
import com.pelralio.suite.store.repositories.HistoriqueApprovRepository;
import com.pelralio.suite.store.repositories.RapportApprovisionnementRepository;
import com.pelralio.suite.store.services.HistoriqueApprovService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service de gestion des historiques d'approvisionnement
 */
@Service
@Transactional
public class HistoriqueApprovServiceImpl implements HistoriqueApprovService {

    @Autowired
    private HistoriqueApprovRepository historiqueApprovRepository;

    @Autowired
    private RapportApprovisionnementRepository rapportApprovisionnementRepository;

    @Override
    public HistoriqueApprov createApprovHistorique(HistoriqueApprov historiqueApprov) {
        // A missing or blank structure id throws before timestamps are set, so no entry without a
        // structure is saved here.
        if (historiqueApprov.getStructureId() == null || historiqueApprov.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        historiqueApprov.setCreateAt(OffsetDateTime.now());
        historiqueApprov.setUpdateAt(OffsetDateTime.now());

        return historiqueApprovRepository.save(historiqueApprov);
    }

    @Override
    public void deleteApprovHistorique(String id) {
        // findById ignores the deletion time, so an entry already soft-deleted is found again and
        // its deletion time overwritten; an unknown id throws EntityNotFoundException.
        HistoriqueApprov historiqueApprov = historiqueApprovRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Historique d'approvisionnement non trouvé avec l'ID: " + id));

        // Soft delete
        historiqueApprov.setDeleteAt(OffsetDateTime.now());
        historiqueApprovRepository.save(historiqueApprov);
    }

    @Override
    public Optional<HistoriqueApprov> getApprovHistoriqueById(String id, String structureId) {
        // The structure id is part of the lookup, so an entry from another structure comes back
        // empty, just like a deleted one.
        return historiqueApprovRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId);
    }

    @Override
    public Page<HistoriqueApprov> findAllApprovHistoriqueByEquipementId(String equipementId, String structureId, Pageable pageable) {
        return historiqueApprovRepository.findAllByEquipementIdAndStructureIdAndDeleteAtIsNull(equipementId, structureId, pageable);
    }

    @Override
    public Page<HistoriqueApprov> findAllJournalHistoriqueApprov(String structureId, Pageable pageable) {
        return historiqueApprovRepository.findAllByStructureIdAndDeleteAtIsNull(structureId, pageable);
    }

    @Override
    public List<HistoriqueApprov> findAllApprovHistoriqueByRapport(String rapportId) {
        // The report id is matched against the entries' supply session id, so neither dates nor
        // the report's selections play a part here.
        return historiqueApprovRepository.findAllByApprovisionnementSessionIdAndDeleteAtIsNull(rapportId);
    }

    @Override
    public List<HistoriqueApprov> findAllApprovHistoriqueByRapportCriteria(String rapportId) {
        // A null or blank report id throws IllegalArgumentException before any query runs.
        if (rapportId == null || rapportId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport est requis");
        }

        // 1) Récupérer le rapport pour obtenir sa période et le contexte de structure
        RapportApprovisionnement rapport = rapportApprovisionnementRepository.findByIdAndDeleteAtIsNull(rapportId)
                .orElseThrow(() -> new EntityNotFoundException(
                        "Rapport d'approvisionnement introuvable avec l'identifiant: " + rapportId));

        // 2) Si le rapport n'a pas de période, recherche directe par sessionId
        if (rapport.getStartAt() == null || rapport.getEndAt() == null) {
            // Unless both period bounds are set there is no date range, and the report's selection
            // lists are not applied on this path either.
            return historiqueApprovRepository.findAllByApprovisionnementSessionIdAndDeleteAtIsNull(rapportId);
        }

        // 3) Charger l'ensemble des approvisionnements de la structure/période avec leur équipement
        List<HistoriqueApprov> historiques = historiqueApprovRepository
                .findAllByStructureAndPeriodWithEquipement(rapport.getStructureId(), rapport.getStartAt(), rapport.getEndAt());

        // 4) Récupérer les filtres du rapport
        List<String> supplierIds = rapport.getSelectedSupplierIds();
        // Each selection list is an independent criterion: a null or empty list accepts every
        // entry, and an entry is kept only if it passes all five.
        List<String> userIds = rapport.getSelectedUserIds();
        // Example: suppliers [S1] and categories [C2], with the other lists empty, keep an entry
        // from S1 whose equipment has category C2. An entry with a null supplier id is dropped,
        // and so is one with no equipment once categories or departments are selected.
        List<String> equipementIds = rapport.getSelectedEquipementIds();
        List<String> catIds = rapport.getSelectedCatIds();
        // Departments match when the equipment belongs to at least one selected department, e.g.
        // equipment in [D1, D3] passes a selection of [D3, D7].
        List<String> deptIds = rapport.getSelectedDeptIds();

        // 5) Appliquer les filtres en mémoire
        return historiques.stream()
                // Fournisseurs
                .filter(h -> isEmpty(supplierIds) || (h.getFourniseurId() != null && supplierIds.contains(h.getFourniseurId())))
                // Utilisateurs (employés/agents)
                .filter(h -> isEmpty(userIds) || (h.getEmployerId() != null && userIds.contains(h.getEmployerId())))
                // Equipements sélectionnés
                .filter(h -> isEmpty(equipementIds) || (h.getEquipementId() != null && equipementIds.contains(h.getEquipementId())))
                // Catégories
                .filter(h -> isEmpty(catIds) || (h.getEquipement() != null && h.getEquipement().getCategoryId() != null && catIds.contains(h.getEquipement().getCategoryId())))
                // Départements (équipement rattaché à au moins un des départements sélectionnés)
                .filter(h -> isEmpty(deptIds) || (h.getEquipement() != null && h.getEquipement().getDepartementList() != null && h.getEquipement().getDepartementList().stream().anyMatch(deptIds::contains)))
                .collect(Collectors.toList());
    }

    /**
     * Null and empty are treated alike, so a selection left unset in the report never excludes
     * entries.
     */
    private boolean isEmpty(List<String> list) {
        return list == null || list.isEmpty();
    }
}
