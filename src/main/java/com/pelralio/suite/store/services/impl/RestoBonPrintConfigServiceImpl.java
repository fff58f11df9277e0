/*
 * Handles create, read, update and soft delete of print configurations, with every access scoped
 * to a structureId and apiObjetId pair. Reads and updates go through find, which checks that pair
 * and ignores rows whose deleteAt is set. Delete only stamps deleteAt and clears actif, so a
 * deleted configuration disappears from findAll and getById but stays in the table.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.RestoBonPrintConfig;
import com.pelralio.suite.store.repositories.RestoBonPrintConfigRepository;
import com.pelralio.suite.store.services.RestoBonPrintConfigService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level transaction covers the write methods; the read methods override it with
 * readOnly.
 */
@Service
@Transactional
public class RestoBonPrintConfigServiceImpl implements RestoBonPrintConfigService {

    private final RestoBonPrintConfigRepository repository;

    public RestoBonPrintConfigServiceImpl(RestoBonPrintConfigRepository repository) {
        this.repository = repository;
    }

    @Override
    @Transactional(readOnly = true)
    public List<RestoBonPrintConfig> findAll(String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        // Results are sorted by name, and soft-deleted rows are left out.
        return repository.findByStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByNameAsc(structureId, apiObjetId);
    }

    @Override
    @Transactional(readOnly = true)
    public RestoBonPrintConfig getById(String id, String structureId, String apiObjetId) {
        return find(id, structureId, apiObjetId);
    }

    @Override
    public RestoBonPrintConfig create(RestoBonPrintConfig config) {
        // The tenant is taken from the entity itself, so a config without structureId or
        // apiObjetId is rejected before the name check.
        validateTenant(config.getStructureId(), config.getApiObjetId());
        if (isBlank(config.getName())) {
            throw new IllegalArgumentException("Le nom de la configuration est requis");
        }
        // A missing category list is stored as an empty JSON array "[]" rather than null.
        if (isBlank(config.getCategoryIdsJson())) {
            config.setCategoryIdsJson("[]");
        }
        // Forces a new config to be active and not deleted, whatever the caller set. The name is
        // saved as given, without trimming.
        config.setActif(true);
        config.setDeleteAt(null);
        return repository.save(config);
    }

    @Override
    public RestoBonPrintConfig update(RestoBonPrintConfig config) {
        if (isBlank(config.getId())) {
            throw new IllegalArgumentException("Identifiant requis");
        }
        // Looks up the stored row with the tenant carried by the incoming config. A row of another
        // tenant, or one already soft-deleted, throws EntityNotFoundException.
        RestoBonPrintConfig existing = find(config.getId(), config.getStructureId(), config.getApiObjetId());
        if (isBlank(config.getName())) {
            throw new IllegalArgumentException("Le nom de la configuration est requis");
        }
        // Only the trimmed name and the category JSON are copied onto the stored entity; every
        // other field of the incoming config is ignored.
        existing.setName(config.getName().trim());
        existing.setCategoryIdsJson(isBlank(config.getCategoryIdsJson()) ? "[]" : config.getCategoryIdsJson());
        return repository.save(existing);
    }

    @Override
    public void delete(String id, String structureId, String apiObjetId) {
        RestoBonPrintConfig existing = find(id, structureId, apiObjetId);
        // Because find skips rows with deleteAt set, deleting the same id a second time throws
        // EntityNotFoundException.
        existing.setDeleteAt(OffsetDateTime.now());
        existing.setActif(false);
        repository.save(existing);
    }

    private RestoBonPrintConfig find(String id, String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        // Requires id, tenant and a null deleteAt to match.
        return repository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Configuration introuvable"));
    }

    private void validateTenant(String structureId, String apiObjetId) {
        if (isBlank(structureId) || isBlank(apiObjetId)) {
            throw new IllegalArgumentException("structureId et apiObjetId sont requis");
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
