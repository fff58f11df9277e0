/*
 * Declares the management of journal configurations, where every operation except none takes a
 * structure id first: create, update and delete, lookup by id, a paged listing with a text filter,
 * a full list, filters by category and by active state, validation, an existence check, category
 * lookup by id and initialisation of default journals.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaTypeJournal;
import com.pelralio.suite.store.models.compta.ComptaTypeJournalConfig;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Service de gestion de la configuration des journaux (ComptaTypeJournalConfig).
 * CRUD complet + filtres + validation des règles métier.
 */
public interface TypeJournalConfigService {

    ComptaTypeJournalConfig create(String structureId, ComptaTypeJournalConfig journal);
    ComptaTypeJournalConfig update(String structureId, String id, ComptaTypeJournalConfig journal);
    void delete(String structureId, String id);
    ComptaTypeJournalConfig getById(String structureId, String id);
    Page<ComptaTypeJournalConfig> getAll(String structureId, String filtre, Pageable pageable);
    List<ComptaTypeJournalConfig> getAllList(String structureId);
    List<ComptaTypeJournalConfig> findByCategorie(String structureId, ComptaTypeJournal categorie);
    List<ComptaTypeJournalConfig> findActifs(String structureId);
    void validateJournal(String structureId, ComptaTypeJournalConfig journal);
    /**
     * Takes the same journal as validateJournal plus an excludeId, which matches the extra id that
     * update receives.
     */
    void validateJournalForUpdate(String structureId, String excludeId, ComptaTypeJournalConfig journal);
    void assertExists(String structureId, String id);
    /**
     * Returns the category enum directly, given a category id string and the owning structure.
     */
    ComptaTypeJournal getCategorieById(String structureId, String categorieId);
    void initJournauxDefaut(String structureId);
}
