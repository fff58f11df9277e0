/*
 * Reads active (null deleteAt) Tache rows in four ways: by id, paged per structure, as the
 * reminder batch for a time window, and as a client's upcoming tasks. It also extends
 * JpaSpecificationExecutor for dynamic filters.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Tache;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TacheRepository extends JpaRepository<Tache, String>, JpaSpecificationExecutor<Tache> {

    Optional<Tache> findByIdAndDeleteAtIsNull(String id);

    @Query("SELECT t FROM Tache t WHERE t.structureId = :structureId AND t.deleteAt IS NULL")
    Page<Tache> findAllByStructureId(@Param("structureId") String structureId, Pageable pageable);

    /**
     * The window is half-open: startAt at start is included and startAt at end is not. Tasks with
     * userReminderSend true are skipped, while a null value counts as not yet sent. The fetch
     * joins load employeAccount and client in the same query, and DISTINCT keeps each Tache once
     * in the list.
     */
    @Query("""
             SELECT DISTINCT t
             FROM Tache t
             LEFT JOIN FETCH t.employeAccount
             LEFT JOIN FETCH t.client
             WHERE t.deleteAt IS NULL
               AND t.startAt IS NOT NULL
               AND t.startAt >= :start
               AND t.startAt < :end
               AND (t.userReminderSend IS NULL OR t.userReminderSend = false)
            """)
    List<Tache> findTasksToNotifyForUserReminder(
            @Param("start") OffsetDateTime start,
            @Param("end") OffsetDateTime end
    );

    /**
     * Tâches à venir (non terminées/abandonnées) d'un client, de plus proches. Borné par
     * {@code pageable}.
     */
    @Query("""
            SELECT t FROM Tache t
            WHERE t.structureId = :structureId
              AND t.clientId = :clientId
              AND t.deleteAt IS NULL
              AND t.startAt IS NOT NULL
              AND t.startAt >= :from
              AND (t.tacheStatus IS NULL OR t.tacheStatus NOT IN ('TERMINE', 'TERMINE_ET_PAYE', 'ABANDONNE'))
            ORDER BY t.startAt ASC
            """)
    List<Tache> findUpcomingByClient(
            @Param("structureId") String structureId,
            @Param("clientId") String clientId,
            @Param("from") OffsetDateTime from,
            Pageable pageable);
}
