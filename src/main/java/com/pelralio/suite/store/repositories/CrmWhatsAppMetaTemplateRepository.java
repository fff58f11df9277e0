/*
 * Read queries over CrmWhatsAppMetaTemplate that treat any row with a non-null deleteAt as
 * soft-deleted and scope every lookup to a structureId. The listing orders by updateAt
 * newest-first, while the two single-row lookups return Optional and match either by id or by the
 * name-and-language pair.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmWhatsAppMetaTemplate;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CrmWhatsAppMetaTemplateRepository extends JpaRepository<CrmWhatsAppMetaTemplate, String> {

    /**
     * Returns an empty list when the structure has no live templates.
     */
    @Query("""
            SELECT t FROM CrmWhatsAppMetaTemplate t
            WHERE t.structureId = :structureId
              AND t.deleteAt IS NULL
            ORDER BY t.updateAt DESC
            """)
    List<CrmWhatsAppMetaTemplate> findActiveByStructureId(@Param("structureId") String structureId);

    /**
     * An id that belongs to another structure, or a soft-deleted one, yields an empty Optional
     * rather than the row.
     */
    @Query("""
            SELECT t FROM CrmWhatsAppMetaTemplate t
            WHERE t.id = :id
              AND t.structureId = :structureId
              AND t.deleteAt IS NULL
            """)
    Optional<CrmWhatsAppMetaTemplate> findActiveByIdAndStructureId(@Param("id") String id,
                                                                   @Param("structureId") String structureId);

    /**
     * Expects at most one live row per structure, name and language; duplicates make this Optional
     * query throw instead of choosing one.
     */
    @Query("""
            SELECT t FROM CrmWhatsAppMetaTemplate t
            WHERE t.structureId = :structureId
              AND t.name = :name
              AND t.language = :language
              AND t.deleteAt IS NULL
            """)
    Optional<CrmWhatsAppMetaTemplate> findActiveByNameAndLanguage(@Param("structureId") String structureId,
                                                                  @Param("name") String name,
                                                                  @Param("language") String language);
}
