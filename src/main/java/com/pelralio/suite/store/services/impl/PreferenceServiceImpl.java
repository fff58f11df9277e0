/*
 * Creates, updates, soft-deletes and reads Preference rows scoped by structure, through
 * PreferenceRepository and PreferenceSpecification. create and update check the required fields,
 * fill defaults and stamp the timestamps before saving. update and delete look up the stored row
 * first. getById and findByIds use repository methods that exclude rows with a deleteAt set, while
 * delete looks rows up by plain id.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Preference;
import com.pelralio.suite.store.repositories.PreferenceRepository;
import com.pelralio.suite.store.services.PreferenceService;
import com.pelralio.suite.store.specifications.PreferenceSpecification;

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

/**
 * The class-level annotation runs each public method in its own transaction, so a runtime
 * exception thrown after save rolls the write back.
 */
@Service
@Transactional
public class PreferenceServiceImpl implements PreferenceService {

    @Autowired
    private PreferenceRepository preferenceRepository;

    @Override
    public Preference create(Preference preference) {
        // A blank structureId is refused but not trimmed; only nom is trimmed before saving.
        if (preference.getStructureId() == null || preference.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (preference.getNom() == null || preference.getNom().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom de la préférence est requis");
        }
        preference.setNom(preference.getNom().trim());
        if (preference.getDescription() == null) {
            preference.setDescription("");
        }
        // New preferences default to active with priority 0 and an empty description.
        if (preference.getActif() == null) {
            preference.setActif(true);
        }
        if (preference.getPriority() == null) {
            preference.setPriority(0);
        }
        // now() is called twice, so createAt and updateAt can differ by a few microseconds.
        preference.setCreateAt(OffsetDateTime.now());
        preference.setUpdateAt(OffsetDateTime.now());
        return preferenceRepository.save(preference);
    }

    @Override
    public Preference update(Preference preference) {
        // The lookup below ignores soft-deleted rows, so updating a deleted preference throws
        // EntityNotFoundException rather than restoring it.
        if (preference.getId() == null || preference.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la préférence est requis");
        }
        if (preference.getNom() == null || preference.getNom().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom de la préférence est requis");
        }
        Preference existing = preferenceRepository.findByIdAndDeleteAtIsNull(preference.getId())
            .orElseThrow(() -> new EntityNotFoundException("Préférence non trouvée: " + preference.getId()));

        // The incoming object replaces the stored row; createAt is carried over from it, and so are
        // structureId and priority when the request omits them.
        preference.setNom(preference.getNom().trim());
        // Any createAt sent with the request is discarded in favour of the stored one.
        preference.setCreateAt(existing.getCreateAt());
        // Only a null structureId is replaced; a blank one is saved as sent.
        if (preference.getStructureId() == null) {
            preference.setStructureId(existing.getStructureId());
        }
        if (preference.getPriority() == null) {
            preference.setPriority(existing.getPriority());
        }
        preference.setUpdateAt(OffsetDateTime.now());
        // These defaults apply on update too, so an omitted description becomes "" and an omitted
        // actif becomes true, not the stored values.
        if (preference.getDescription() == null) {
            preference.setDescription("");
        }
        if (preference.getActif() == null) {
            preference.setActif(true);
        }
        return preferenceRepository.save(preference);
    }

    /** Soft delete: only deleteAt is set. */
    @Override
    public void delete(String id) {
        // A plain findById is used, so deleting an already deleted preference succeeds and moves
        // deleteAt forward; an unknown id throws EntityNotFoundException.
        Preference preference = preferenceRepository.findById(id)
            .orElseThrow(() -> new EntityNotFoundException("Préférence non trouvée: " + id));
        // The row stays in the table; getById and findByIds no longer return it once deleteAt is
        // set.
        preference.setDeleteAt(OffsetDateTime.now());
        preferenceRepository.save(preference);
    }

    @Override
    public Optional<Preference> getById(String id) {
        // A soft-deleted preference comes back as an empty Optional.
        return preferenceRepository.findByIdAndDeleteAtIsNull(id);
    }

    // PreferenceController passes (nom, structureId, apiObjetId); Preference has no type column.
    @Override
    public Optional<Preference> findByNom(String nom, String structureId, String apiObjetId) {
        return preferenceRepository.findByNomAndStructureIdAndApiObjetId(nom, structureId, apiObjetId);
    }

    // PreferenceController passes (structureId, filter, pageable, columnFilters).
    @Override
    public Page<Preference> findAll(String structureId, String filter, Pageable pageable, List<ColumnFilterDTO> columnFilters) {
        // Structure scoping, the text filter and the column filters are all built by the
        // specification; paging and sorting come from pageable.
        return preferenceRepository.findAll(
            PreferenceSpecification.findByStructureIdWithFilters(structureId, filter, columnFilters),
            pageable
        );
    }

    @Override
    public Page<Preference> findAllByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return preferenceRepository.findAllByStructureIdAndCreateDateBetween(structureId, startDate, endDate, pageable);
    }

    @Override
    public List<Preference> findAllActive(String structureId) {
        return preferenceRepository.findAllActiveByStructureId(structureId);
    }

    @Override
    public List<Preference> findByIds(List<String> ids) {
        // Null or empty input returns an empty list without querying, which avoids an empty IN
        // clause.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        return preferenceRepository.findByIdInAndDeleteAtIsNull(ids);
    }
}
