/*
 * Queries CrmWhatsAppTemplate rows per structure, skipping soft-deleted ones where deleteAt is
 * set, plus a scan that lists each structure owning any template.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmWhatsAppTemplate;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CrmWhatsAppTemplateRepository extends JpaRepository<CrmWhatsAppTemplate, String> {

    /**
     * Unlike the id lookup below, this also requires active = true, so inactive but undeleted
     * templates are left out of the list.
     */
    @Query("""
            SELECT t FROM CrmWhatsAppTemplate t
            WHERE t.structureId = :structureId
              AND t.deleteAt IS NULL
              AND t.active = true
            ORDER BY t.updateAt DESC
            """)
    List<CrmWhatsAppTemplate> findActiveByStructureId(@Param("structureId") String structureId);

    /**
     * Ignores the active flag: an inactive template still comes back here as long as it is not
     * soft-deleted.
     */
    @Query("""
            SELECT t FROM CrmWhatsAppTemplate t
            WHERE t.id = :id
              AND t.structureId = :structureId
              AND t.deleteAt IS NULL
            """)
    Optional<CrmWhatsAppTemplate> findActiveByIdAndStructureId(@Param("id") String id,
                                                               @Param("structureId") String structureId);

    /**
     * Structures owning at least one template.
     */
    @Query("SELECT DISTINCT t.structureId FROM CrmWhatsAppTemplate t")
    List<String> findDistinctStructureIds();
}
