/*
 * Manages supply reports tied to a structure. Creating a report checks that the structure exists
 * and copies its apiObjetId onto the report. It takes the supplier from the report's history
 * entries, saves the report, then saves each history entry through the history service, linked to
 * the report by its id. Updates merge only the non-null incoming fields, deletion only stamps
 * deleteAt, and lookups and list queries are scoped by id or by structure. Write methods roll back
 * on any exception, so a failing history save also undoes the report save in the same transaction.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.models.RapportApprovisionnement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.repositories.RapportApprovisionnementRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.HistoriqueApprovService;
import com.pelralio.suite.store.services.RapportApprovisionnementService;
import com.pelralio.suite.store.specifications.RapportApprovisionnementSpecification;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RapportApprovisionnementServiceImpl implements RapportApprovisionnementService {

    @Autowired
    private RapportApprovisionnementRepository rapportApprovisionnementRepository;

    @Autowired
    private HistoriqueApprovService historiqueApprovService;

    /**
     * Used to check the structure on create, where a missing one is an error, and to refresh
     * apiObjetId on update, where it is not.
     */
    @Autowired
    private StructureRepository structureRepository;

    /**
     * Used only during creation, to turn the chosen supplier id into a supplier name.
     */
    @Autowired
    private FourniseurRepository fourniseurRepository;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportApprovisionnement createRapportApprovisionnement(RapportApprovisionnement rapportApprovisionnement) {
        if (rapportApprovisionnement == null) {
            throw new IllegalArgumentException("Les informations du rapport d'approvisionnement sont requises");
        }

        // A whitespace-only id such as "  " is rejected as well as null or empty.
        if (rapportApprovisionnement.getStructureId() == null || rapportApprovisionnement.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Validate that structure exists and retrieve its apiObjetId
        Optional<Structure> structureOpt = structureRepository.findById(rapportApprovisionnement.getStructureId());
        // Fails before anything is written, so no report or history row exists for an unknown
        // structure.
        if (structureOpt.isEmpty()) {
            throw new EntityNotFoundException("Structure introuvable avec l'identifiant: " + rapportApprovisionnement.getStructureId());
        }
        Structure structure = structureOpt.get();
        
        // Automatically set apiObjetId from structure
        rapportApprovisionnement.setApiObjetId(structure.getApiObjetId());

        // Automatically set fournisseurId and fournisseur from HistoriqueApprov list
        if (rapportApprovisionnement.getListApprovisionnement() != null) {
            // Only the first entry with a non-blank supplier id counts; for entries [null, "f1",
            // "f2"] the report gets "f1". If no entry has one, both supplier fields keep whatever
            // the caller sent.
            rapportApprovisionnement.getListApprovisionnement().stream()
                .filter(ha -> ha.getFourniseurId() != null && !ha.getFourniseurId().isBlank())
                .findFirst()
                .ifPresent(ha -> {
                    rapportApprovisionnement.setFournisseurId(ha.getFourniseurId());
                    // The name is set only when the supplier exists and has no deleteAt; otherwise
                    // fournisseurId is still set but the name is left as the caller gave it.
                    fourniseurRepository.findByIdAndDeleteAtIsNull(ha.getFourniseurId())
                        .ifPresent(f -> rapportApprovisionnement.setFournisseur(f.getNom()));
                });
        }

        // Set creation timestamp
        rapportApprovisionnement.setCreateAt(OffsetDateTime.now());
        // Two separate now() calls, so updateAt can be a tiny amount later than createAt.
        rapportApprovisionnement.setUpdateAt(OffsetDateTime.now());

        // Save the rapport d'approvisionnement first
        RapportApprovisionnement savedRapport = rapportApprovisionnementRepository.save(rapportApprovisionnement);

        // Process and save associated approvisionnement historiques
        if (savedRapport.getListApprovisionnement() != null) {
            // The report must be saved first because each entry's session id is the generated
            // report id. Structure id and apiObjetId come from the loaded structure, overriding
            // whatever the entries carried.
            for (HistoriqueApprov historiqueApprov : savedRapport.getListApprovisionnement()) {
                // Set the apiObjetId, structureId, and approvisionnementSessionId
                historiqueApprov.setApiObjetId(structure.getApiObjetId());
                historiqueApprov.setStructureId(structure.getId());
                historiqueApprov.setApprovisionnementSessionId(savedRapport.getId());
                
                // Save each historique using the approvHistorique service
                historiqueApprovService.createApprovHistorique(historiqueApprov);
            }
        }

        return savedRapport;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportApprovisionnement updateRapportApprovisionnement(RapportApprovisionnement rapportApprovisionnement) {
        // Unlike creation, a missing or blank id is reported with the same message as a null
        // report.
        if (rapportApprovisionnement == null || rapportApprovisionnement.getId() == null || 
            rapportApprovisionnement.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport d'approvisionnement est requis pour la mise à jour");
        }

        // Check if the entity exists
        Optional<RapportApprovisionnement> existingRapportOpt = rapportApprovisionnementRepository
                .findById(rapportApprovisionnement.getId());

        if (existingRapportOpt.isEmpty()) {
            throw new EntityNotFoundException("Rapport d'approvisionnement introuvable avec l'identifiant: " +
                    rapportApprovisionnement.getId());
        }

        RapportApprovisionnement existingRapport = existingRapportOpt.get();

        // Check if the entity has been soft-deleted
        if (existingRapport.getDeleteAt() != null) {
            throw new EntityNotFoundException("Le rapport d'approvisionnement a été supprimé");
        }

        // Update fields (do not update the ID)
        if (rapportApprovisionnement.getStructureId() != null) {
            existingRapport.setStructureId(rapportApprovisionnement.getStructureId());
        }
        if (rapportApprovisionnement.getUserId() != null) {
            existingRapport.setUserId(rapportApprovisionnement.getUserId());
        }
        if (rapportApprovisionnement.getFaitPar() != null) {
            existingRapport.setFaitPar(rapportApprovisionnement.getFaitPar());
        }
        if (rapportApprovisionnement.getTitre() != null) {
            existingRapport.setTitre(rapportApprovisionnement.getTitre());
        }
        if (rapportApprovisionnement.getFileUrl() != null) {
            existingRapport.setFileUrl(rapportApprovisionnement.getFileUrl());
        }
        // createAt can be overwritten by the caller here, unlike creation where it is always set
        // to now.
        if (rapportApprovisionnement.getCreateAt() != null) {
            existingRapport.setCreateAt(rapportApprovisionnement.getCreateAt());
        }

        // Automatically refresh apiObjetId from structure (in case it changed)
        Optional<Structure> structureOpt = structureRepository.findById(existingRapport.getStructureId());
        if (structureOpt.isPresent()) {
            existingRapport.setApiObjetId(structureOpt.get().getApiObjetId());
        }

        // Save the updated entity
        return rapportApprovisionnementRepository.save(existingRapport);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteRapportApprovisionnement(String id, Boolean localNetwork) {
        // Same blank check as creation: null, empty or whitespace-only ids are rejected.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport d'approvisionnement est requis pour la suppression");
        }

        // Check if the entity exists
        Optional<RapportApprovisionnement> rapportApprovisionnementOpt = rapportApprovisionnementRepository
                .findById(id);

        // findById also returns soft-deleted rows, so deleting an already deleted report succeeds
        // and moves its deleteAt to the current time.
        if (rapportApprovisionnementOpt.isEmpty()) {
            throw new EntityNotFoundException("Rapport d'approvisionnement introuvable avec l'identifiant: " + id);
        }

        RapportApprovisionnement existingRapport = rapportApprovisionnementOpt.get();

        // Perform a soft delete by setting the deleteAt field to the current
        // timestamp
        existingRapport.setDeleteAt(OffsetDateTime.now());

        // Update the entity instead of deleting it
        rapportApprovisionnementRepository.save(existingRapport);
    }

    @Override
    public Optional<RapportApprovisionnement> findRapportApprovisionnementById(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport d'approvisionnement est requis");
        }
        // Soft-deleted reports come back as an empty Optional, not an exception.
        return rapportApprovisionnementRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<RapportApprovisionnement> findAllRapportApprovisionnements(
            String structureId,
            String filter,
            String fournisseurId,
            String filterUserId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            Pageable pageable) {
        // Delegates with no column filters, so both overloads share one query path.
        return findAllRapportApprovisionnements(structureId, filter, fournisseurId, filterUserId, startDate, endDate, pageable, null);
    }

    @Override
    public Page<RapportApprovisionnement> findAllRapportApprovisionnements(
            String structureId,
            String filter,
            String fournisseurId,
            String filterUserId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            Pageable pageable,
            List<ColumnFilterDTO> columnFilters) {
        // The structure id is mandatory; all other criteria, including null ones, go to the
        // specification unchanged.
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Filtering is built by the specification and paging and sorting by the repository from
        // the given Pageable.
        return rapportApprovisionnementRepository.findAll(
            RapportApprovisionnementSpecification.findByStructureWithFilters(
                structureId, filter, fournisseurId, filterUserId, startDate, endDate, columnFilters),
            pageable
        );
    }

    @Override
    public Page<RapportApprovisionnement> findAllRapportApprovisionnementsByCreateDateBetween(
        OffsetDateTime startDate, 
        OffsetDateTime endDate,
        String structureId,
        Pageable pageable
    ) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Both bounds are required here, whereas the filtered search above accepts null dates.
        if (startDate == null || endDate == null) {
            throw new IllegalArgumentException("Les dates de début et de fin sont requises");
        }

        return rapportApprovisionnementRepository.findAllRapportApprovisionnementsByCreateDateBetween(startDate, endDate, structureId, pageable);
    }

}
