/*
 * Records client-lost events per structure and reads back, in creation order, those flagged lost
 * inside a time window.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ClientLostEvent;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ClientLostEventRepository extends JpaRepository<ClientLostEvent, String> {

    /**
     * Counts every event of the structure, including events whose lost flag is false, unlike the
     * period query.
     */
    long countByStructureId(String structureId);

    /** Tous les clients marqués perdus sur une période, ordonnés par date de création. */
    @Query("SELECT e FROM ClientLostEvent e " +
           "WHERE e.structureId = :structureId " +
           "  AND e.lost = true " +
           "  AND e.createAt BETWEEN :start AND :end " +
           "ORDER BY e.createAt ASC")
    List<ClientLostEvent> findLostByStructureAndPeriod(
            @Param("structureId") String structureId,
            @Param("start") OffsetDateTime start,
            @Param("end") OffsetDateTime end);
}
