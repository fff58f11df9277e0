/*
 * Creates, updates, soft-deletes and queries allergies, each tied to a structure. Writes check
 * required fields, trim the name and fill defaults before saving. Delete only sets deleteAt.
 * getById and findByIds skip soft-deleted rows; the other reads rely on repository queries or
 * AllergieSpecification for their filtering. The class-level @Transactional runs each public
 * method in a transaction.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Allergie;
import com.pelralio.suite.store.repositories.AllergieRepository;
import com.pelralio.suite.store.services.AllergieService;
import com.pelralio.suite.store.specifications.AllergieSpecification;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AllergieServiceImpl implements AllergieService {

    @Autowired
    private AllergieRepository allergieRepository;

    @Override
    public Allergie create(Allergie allergie) {
        // Both structureId and name must hold non-blank text. A name of "  " is refused like a
        // null one.
        if (allergie.getStructureId() == null || allergie.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (allergie.getNom() == null || allergie.getNom().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom de l'allergie est requis");
        }

        // The stored name is trimmed, so " Gluten " is saved as "Gluten".
        allergie.setNom(allergie.getNom().trim());

        // Defaults for absent fields: an empty description, active, and priority 0.
        if (allergie.getDescription() == null) {
            allergie.setDescription("");
        }

        if (allergie.getActif() == null) {
            allergie.setActif(true);
        }

        if (allergie.getPriority() == null) {
            allergie.setPriority(0);
        }

        // Timestamps are always set from the server clock, replacing any values the caller
        // supplied.
        allergie.setCreateAt(OffsetDateTime.now());
        allergie.setUpdateAt(OffsetDateTime.now());

        return allergieRepository.save(allergie);
    }

    @Override
    public Allergie update(Allergie allergie) {
        // An update needs an id and a non-blank name. The id must match a stored allergy, or
        // EntityNotFoundException is thrown.
        if (allergie.getId() == null || allergie.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'allergie est requis");
        }

        if (allergie.getNom() == null || allergie.getNom().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom de l'allergie est requis");
        }

        Allergie existing = allergieRepository.findById(allergie.getId())
            .orElseThrow(() -> new EntityNotFoundException("Allergie non trouvée: " + allergie.getId()));

        allergie.setNom(allergie.getNom().trim());
        // createAt is copied from the stored row, so a caller can't change it. Unlike create, a
        // null priority is not defaulted and is saved as given.
        allergie.setCreateAt(existing.getCreateAt());
        allergie.setUpdateAt(OffsetDateTime.now());

        if (allergie.getDescription() == null) {
            allergie.setDescription("");
        }

        if (allergie.getActif() == null) {
            allergie.setActif(true);
        }

        return allergieRepository.save(allergie);
    }

    @Override
    public void delete(String id) {
        // An unknown id throws EntityNotFoundException. A known one keeps its row and only gets a
        // deleteAt stamp.
        Allergie allergie = allergieRepository.findById(id)
            .orElseThrow(() -> new EntityNotFoundException("Allergie non trouvée: " + id));

        allergie.setDeleteAt(OffsetDateTime.now());
        allergieRepository.save(allergie);
    }

    @Override
    public Optional<Allergie> getById(String id) {
        return allergieRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Optional<Allergie> findByNom(String nom, String structureId, String apiObjetId) {
        return allergieRepository.findByNomAndStructureIdAndApiObjetId(nom, structureId, apiObjetId);
    }

    @Override
    public Page<Allergie> findAll(String structureId, String filter, Pageable pageable, List<ColumnFilterDTO> columnFilters) {
        return allergieRepository.findAll(
            AllergieSpecification.findByStructureIdWithFilters(structureId, filter, columnFilters),
            pageable
        );
    }

    @Override
    public Page<Allergie> findAllByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return allergieRepository.findAllByStructureIdAndCreateDateBetween(structureId, startDate, endDate, pageable);
    }

    @Override
    public List<Allergie> findAllActive(String structureId) {
        return allergieRepository.findAllActiveByStructureId(structureId);
    }

    @Override
    public List<Allergie> findByIds(List<String> ids) {
        // A null or empty list returns an empty list without querying.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        return allergieRepository.findByIdInAndDeleteAtIsNull(ids);
    }
}
