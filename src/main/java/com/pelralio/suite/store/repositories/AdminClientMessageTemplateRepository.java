/*
 * Spring Data JPA repository for AdminClientMessageTemplate, keyed by String, whose two queries
 * see only templates with deleteAt null.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.AdminClientMessageTemplate;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AdminClientMessageTemplateRepository extends JpaRepository<AdminClientMessageTemplate, String> {

    /**
     * Null or empty q returns all active templates, most recently updated first; otherwise a
     * case-insensitive substring match on name or description, a null description never matching a
     * non-empty q.
     */
    @Query("""
        SELECT t
        FROM AdminClientMessageTemplate t
        WHERE t.deleteAt IS NULL
          AND (:q IS NULL OR :q = ''
               OR LOWER(t.name) LIKE LOWER(CONCAT('%', :q, '%'))
               OR LOWER(COALESCE(t.description, '')) LIKE LOWER(CONCAT('%', :q, '%')))
        ORDER BY t.updateAt DESC
        """)
    Page<AdminClientMessageTemplate> searchActive(@Param("q") String q, Pageable pageable);

    /**
     * A soft-deleted template yields an empty Optional, unlike the inherited findById.
     */
    @Query("""
        SELECT t
        FROM AdminClientMessageTemplate t
        WHERE t.id = :id
          AND t.deleteAt IS NULL
        """)
    Optional<AdminClientMessageTemplate> findActiveById(@Param("id") String id);
}
