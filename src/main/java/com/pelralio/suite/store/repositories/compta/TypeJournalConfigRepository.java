/*
 * Stores journal configurations per structure and ignores soft-deleted rows. Both the name and the
 * journal code must be unique within a structure regardless of case, and each has a create-time
 * check and an update-time check that excludes the edited row. Lists come back sorted by name,
 * filtered by category, by activity, or not at all.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaTypeJournal;
import com.pelralio.suite.store.models.compta.ComptaTypeJournalConfig;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TypeJournalConfigRepository extends JpaRepository<ComptaTypeJournalConfig, String> {

    Optional<ComptaTypeJournalConfig> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * The comparison ignores case, so "Ventes" and "VENTES" collide.
     */
    boolean existsByNomIgnoreCaseAndStructureIdAndDeleteAtIsNull(String nom, String structureId);

    /**
     * The update variant: the configuration's own id is excluded, so saving it unchanged does not
     * report a conflict.
     */
    boolean existsByNomIgnoreCaseAndStructureIdAndIdNotAndDeleteAtIsNull(String nom, String structureId, String id);

    /**
     * Journal codes follow the same case-insensitive uniqueness rule as names.
     */
    boolean existsByCodeJournalIgnoreCaseAndStructureIdAndDeleteAtIsNull(String codeJournal, String structureId);

    boolean existsByCodeJournalIgnoreCaseAndStructureIdAndIdNotAndDeleteAtIsNull(String codeJournal, String structureId, String id);

    /**
     * Only the name is searched, not the journal code. A null or empty filter returns every live
     * configuration.
     */
    @Query("""
            SELECT j FROM ComptaTypeJournalConfig j
            WHERE j.structureId = :structureId
              AND j.deleteAt IS NULL
              AND (:filter IS NULL OR :filter = ''
                   OR LOWER(j.nom) LIKE LOWER(CONCAT('%', :filter, '%')))
            """)
    Page<ComptaTypeJournalConfig> findByStructureIdAndFilter(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            Pageable pageable);

    List<ComptaTypeJournalConfig> findByCategorieAndStructureIdAndDeleteAtIsNullOrderByNomAsc(
            ComptaTypeJournal categorie, String structureId);

    List<ComptaTypeJournalConfig> findByStructureIdAndActifTrueAndDeleteAtIsNullOrderByNomAsc(String structureId);

    List<ComptaTypeJournalConfig> findByStructureIdAndDeleteAtIsNullOrderByNomAsc(String structureId);

    /**
     * Scoped to the structure, so a configuration id from another structure reads as absent.
     */
    boolean existsByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * True when the structure has at least one live configuration, active or not.
     */
    boolean existsByStructureIdAndDeleteAtIsNull(String structureId);
}
