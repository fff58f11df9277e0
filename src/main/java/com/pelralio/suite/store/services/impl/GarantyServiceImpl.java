/*
 * Manages warranty records tied to a structure identifier. The create methods stamp both
 * timestamps and save. The update reloads the stored row only to carry its creation time forward,
 * and deletion is soft: it sets a deletion time instead of removing the row. The paged listing
 * passes a GarantySpecification that combines the structure, a free-text filter and optional
 * column filters. The class-level @Transactional makes each public method run in its own
 * transaction through the Spring proxy.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Garanty;
import com.pelralio.suite.store.repositories.GarantyRepository;
import com.pelralio.suite.store.services.GarantyService;
import com.pelralio.suite.store.specifications.GarantySpecification;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service de gestion des garanties
 */
@Service
@Transactional
public class GarantyServiceImpl implements GarantyService {

    @Autowired
    private GarantyRepository garantyRepository;

    @Override
    public Garanty createGaranty(Garanty garanty) {
        // A missing or whitespace-only structure id throws before anything is stamped or saved,
        // e.g. "  " trims to empty and is rejected.
        if (garanty.getStructureId() == null || garanty.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        garanty.setCreateAt(OffsetDateTime.now());
        garanty.setUpdateAt(OffsetDateTime.now());
        
        // A null description becomes an empty string so new rows do not store null there;
        // createGarantyInOtherStructure has no such step and saves a null description as given.
        if (garanty.getDescription() == null) {
            garanty.setDescription("");
        }

        return garantyRepository.save(garanty);
    }

    @Override
    public Garanty createGarantyInOtherStructure(Garanty garanty) {
        if (garanty.getStructureId() == null || garanty.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        garanty.setCreateAt(OffsetDateTime.now());
        garanty.setUpdateAt(OffsetDateTime.now());

        return garantyRepository.save(garanty);
    }

    @Override
    public Garanty updateGaranty(Garanty garanty) {
        if (garanty.getId() == null || garanty.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la garantie est requis pour la mise à jour");
        }

        // The lookup uses findById with no deletion filter, so a soft-deleted warranty can still
        // be updated; an unknown id throws EntityNotFoundException.
        Garanty existingGaranty = garantyRepository.findById(garanty.getId())
                .orElseThrow(() -> new EntityNotFoundException("Garantie non trouvée avec l'ID: " + garanty.getId()));

        // Conserver la date de création
        garanty.setCreateAt(existingGaranty.getCreateAt());
        garanty.setUpdateAt(OffsetDateTime.now());

        if (garanty.getDescription() == null) {
            garanty.setDescription("");
        }

        // The incoming object, not the loaded one, is saved, so its other fields replace the
        // stored values; only createAt comes from the database.
        return garantyRepository.save(garanty);
    }

    @Override
    public void deleteGaranty(String id) {
        // This lookup also finds rows already soft-deleted, so deleting the same id twice just
        // moves its deletion time forward.
        Garanty garanty = garantyRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Garantie non trouvée avec l'ID: " + id));

        // Soft delete
        garanty.setDeleteAt(OffsetDateTime.now());
        garantyRepository.save(garanty);
    }

    @Override
    public Optional<Garanty> getGarantyById(String id) {
        // Soft-deleted warranties come back as an empty Optional, as if the id did not exist.
        return garantyRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Optional<Garanty> findGarantyByTitre(String titre, String structureId, String apiObjetId) {
        return garantyRepository.findByTitreAndStructureIdAndApiObjetId(titre, structureId, apiObjetId);
    }

    @Override
    public Page<Garanty> findAllGarantys(String structureId, String filter, Pageable pageable) {
        // Passes null column filters, so this overload and the next one build the specification
        // the same way.
        return findAllGarantys(structureId, filter, pageable, null);
    }

    @Override
    public Page<Garanty> findAllGarantys(String structureId, String filter, Pageable pageable,
            List<ColumnFilterDTO> columnFilters) {
        return garantyRepository.findAll(
                GarantySpecification.findByStructureIdWithFilters(structureId, filter, columnFilters),
                pageable);
    }

    @Override
    public Page<Garanty> findAllGarantysByCreateDateBetween(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            Pageable pageable) {
        return garantyRepository.findAllByStructureIdAndCreateDateBetween(
                structureId, startDate, endDate, pageable);
    }
}
