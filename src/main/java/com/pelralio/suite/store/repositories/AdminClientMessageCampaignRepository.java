/*
 * Spring Data JPA repository for AdminClientMessageCampaign, keyed by String, with a paged text
 * search over campaigns newest first and the inherited lookups.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.AdminClientMessageCampaign;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AdminClientMessageCampaignRepository extends JpaRepository<AdminClientMessageCampaign, String> {

    /**
     * Null or empty q returns every campaign; otherwise a case-insensitive substring match on
     * template name snapshot or status, where null columns become empty text and so never match a
     * non-empty q. No deleteAt filter applies.
     */
    @Query("""
        SELECT c
        FROM AdminClientMessageCampaign c
        WHERE (:q IS NULL OR :q = ''
               OR LOWER(COALESCE(c.templateNameSnapshot, '')) LIKE LOWER(CONCAT('%', :q, '%'))
               OR LOWER(COALESCE(c.status, '')) LIKE LOWER(CONCAT('%', :q, '%')))
        ORDER BY c.createAt DESC
        """)
    Page<AdminClientMessageCampaign> search(@Param("q") String q, Pageable pageable);

    /**
     * Same contract as the inherited findById.
     */
    @Override
    Optional<AdminClientMessageCampaign> findById(String id);
}
