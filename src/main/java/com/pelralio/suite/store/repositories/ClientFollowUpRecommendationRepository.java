/*
 * Stores one follow-up recommendation per client and structure, and lists the ones flagged
 * shouldFollowUp for a structure. The active list and the active count use the same structure and
 * flag condition, so the count equals the size of the list.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ClientFollowUpRecommendation;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ClientFollowUpRecommendationRepository extends JpaRepository<ClientFollowUpRecommendation, String> {

    /**
     * Returns a single Optional result; Spring Data throws if more than one row matches the client
     * and structure pair.
     */
    Optional<ClientFollowUpRecommendation> findByClientIdAndStructureId(String clientId, String structureId);

    /**
     * Récupère les recommandations actives (clients à relancer) pour une structure,
     * triées : HIGH → MEDIUM → autres, puis par analyzedAt DESC.
     */
    @Query("SELECT r FROM ClientFollowUpRecommendation r " +
           "WHERE r.structureId = :structureId " +
           "  AND r.shouldFollowUp = true " +
           "ORDER BY " +
           "  CASE r.priority WHEN 'HIGH' THEN 0 WHEN 'MEDIUM' THEN 1 ELSE 2 END, " +
           "  r.analyzedAt DESC")
    List<ClientFollowUpRecommendation> findActiveByStructureId(@Param("structureId") String structureId);

    /** Compte les clients à relancer */
    @Query("SELECT COUNT(r) FROM ClientFollowUpRecommendation r " +
           "WHERE r.structureId = :structureId " +
           "  AND r.shouldFollowUp = true")
    long countActiveByStructureId(@Param("structureId") String structureId);

    /**
     * This derived delete removes every recommendation for that client in the structure, loading
     * each entity before removing it.
     */
    void deleteByClientIdAndStructureId(String clientId, String structureId);
}
