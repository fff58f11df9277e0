package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ClientFollowUpEvent;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Repository pour les événements du funnel de relance client.
 */
public interface ClientFollowUpEventRepository extends JpaRepository<ClientFollowUpEvent, String> {

    /**
     * Counts every event of the structure, with no period or soft-delete filter.
     */
    long countByStructureId(String structureId);

    /** Tous les événements d'une structure sur une période, ordonnés par date de création. */
    @Query("SELECT e FROM ClientFollowUpEvent e " +
           "WHERE e.structureId = :structureId " +
           "  AND e.createAt BETWEEN :start AND :end " +
           "ORDER BY e.createAt ASC")
    List<ClientFollowUpEvent> findByStructureAndPeriod(
            @Param("structureId") String structureId,
            @Param("start") OffsetDateTime start,
            @Param("end") OffsetDateTime end);
}
