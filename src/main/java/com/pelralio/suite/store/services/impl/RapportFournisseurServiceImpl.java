/*
 * Keeps report records tied to a structure. Create checks that the structure exists and copies its
 * apiObjetId onto the report. Update merges the caller's non-null fields onto the stored record.
 * Delete only stamps deleteAt, so the row stays in the table. Reads go through repository queries,
 * and each write method runs in one transaction that rolls back on any exception, checked ones
 * included.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.RapportFournisseur;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.RapportFournisseurRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.RapportFournisseurService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RapportFournisseurServiceImpl implements RapportFournisseurService {

    @Autowired
    private RapportFournisseurRepository rapportFournisseurRepository;
    @Autowired
    private StructureRepository structureRepository;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportFournisseur createRapportFournisseur(RapportFournisseur rapportFournisseur) {
        if (rapportFournisseur == null) {
            throw new IllegalArgumentException("Les informations du rapport fournisseur sont requises");
        }

        // A blank identifier such as "  " trims to empty and is rejected here, before any database
        // lookup.
        if (rapportFournisseur.getStructureId() == null || rapportFournisseur.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Optional<Structure> structureOpt = structureRepository.findById(rapportFournisseur.getStructureId());
        if (structureOpt.isEmpty()) {
            throw new EntityNotFoundException("Structure introuvable avec l'identifiant: " + rapportFournisseur.getStructureId());
        }

        Structure structure = structureOpt.get();
        // apiObjetId always comes from the structure, so any value the caller put on the report is
        // overwritten.
        rapportFournisseur.setApiObjetId(structure.getApiObjetId());
        // now() is called twice, so createAt and updateAt can differ by a few nanoseconds on a new
        // record.
        rapportFournisseur.setCreateAt(OffsetDateTime.now());
        rapportFournisseur.setUpdateAt(OffsetDateTime.now());

        return rapportFournisseurRepository.save(rapportFournisseur);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportFournisseur updateRapportFournisseur(RapportFournisseur rapportFournisseur) {
        if (rapportFournisseur == null || rapportFournisseur.getId() == null || rapportFournisseur.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport fournisseur est requis pour la mise à jour");
        }

        // The record is loaded first so that only the fields the caller sent are changed, while
        // everything else keeps its stored value.
        Optional<RapportFournisseur> existingOpt = rapportFournisseurRepository.findById(rapportFournisseur.getId());
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Rapport fournisseur introuvable avec l'identifiant: " + rapportFournisseur.getId());
        }

        RapportFournisseur existing = existingOpt.get();
        // A soft-deleted record is reported as not found rather than being updated or revived.
        if (existing.getDeleteAt() != null) {
            throw new EntityNotFoundException("Le rapport fournisseur a été supprimé");
        }

        // Each field below is copied only when non-null, so sending null leaves the stored value
        // as it is and cannot clear it. Fields outside this list, such as deleteAt and id, are
        // never changed by an update.
        if (rapportFournisseur.getStructureId() != null) {
            existing.setStructureId(rapportFournisseur.getStructureId());
        }
        if (rapportFournisseur.getUserId() != null) {
            existing.setUserId(rapportFournisseur.getUserId());
        }
        if (rapportFournisseur.getFaitPar() != null) {
            existing.setFaitPar(rapportFournisseur.getFaitPar());
        }
        if (rapportFournisseur.getFileUrl() != null) {
            existing.setFileUrl(rapportFournisseur.getFileUrl());
        }
        if (rapportFournisseur.getMontantTotalAchats() != null) {
            existing.setMontantTotalAchats(rapportFournisseur.getMontantTotalAchats());
        }
        if (rapportFournisseur.getMontantTotalPaye() != null) {
            existing.setMontantTotalPaye(rapportFournisseur.getMontantTotalPaye());
        }
        if (rapportFournisseur.getMontantTotalRestant() != null) {
            existing.setMontantTotalRestant(rapportFournisseur.getMontantTotalRestant());
        }
        if (rapportFournisseur.getDateDebut() != null) {
            existing.setDateDebut(rapportFournisseur.getDateDebut());
        }
        if (rapportFournisseur.getDateFin() != null) {
            existing.setDateFin(rapportFournisseur.getDateFin());
        }
        if (rapportFournisseur.getSelectedUserIds() != null) {
            existing.setSelectedUserIds(rapportFournisseur.getSelectedUserIds());
        }
        if (rapportFournisseur.getSelectedFournisseurIds() != null) {
            existing.setSelectedFournisseurIds(rapportFournisseur.getSelectedFournisseurIds());
        }
        if (rapportFournisseur.getCreateAt() != null) {
            existing.setCreateAt(rapportFournisseur.getCreateAt());
        }

        // The lookup uses the structureId after the merge, so a new structure also refreshes
        // apiObjetId. If no structure matches, the old apiObjetId is kept and the save still goes
        // ahead, unlike in create, which throws.
        Optional<Structure> structureOpt = structureRepository.findById(existing.getStructureId());
        structureOpt.ifPresent(structure -> existing.setApiObjetId(structure.getApiObjetId()));

        return rapportFournisseurRepository.save(existing);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteRapportFournisseur(String id, Boolean localNetwork) {
        // The localNetwork flag is accepted but plays no part in this deletion.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport fournisseur est requis pour la suppression");
        }

        // There is no check on deleteAt here, so deleting a record that is already deleted just
        // moves its deleteAt to the current time.
        Optional<RapportFournisseur> existingOpt = rapportFournisseurRepository.findById(id);
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Rapport fournisseur introuvable avec l'identifiant: " + id);
        }

        RapportFournisseur existing = existingOpt.get();
        existing.setDeleteAt(OffsetDateTime.now());

        rapportFournisseurRepository.save(existing);
    }

    @Override
    public Optional<RapportFournisseur> findRapportFournisseurById(String id) {
        // A blank id throws instead of returning an empty Optional.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport fournisseur est requis");
        }

        // Unlike update and delete, which load by id alone, this lookup goes through the
        // repository query that also filters on deleteAt.
        return rapportFournisseurRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<RapportFournisseur> findAllRapportFournisseurs(String structureId, String filter,
                                                                OffsetDateTime startDate, OffsetDateTime endDate,
                                                                Pageable pageable) {
        // Listing is always scoped to one structure, so a missing or blank structureId is rejected
        // rather than listing everything.
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // A null filter becomes "" and any other value is trimmed, for example " abc " becomes
        // "abc", so the query always receives a non-null string. The dates and pageable are passed
        // on unchanged, nulls included.
        String normalizedFilter = filter == null ? "" : filter.trim();
        return rapportFournisseurRepository.findAllRapportFournisseurs(
            structureId, normalizedFilter, startDate, endDate, pageable);
    }
}
