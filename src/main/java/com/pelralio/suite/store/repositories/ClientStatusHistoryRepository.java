/*
 * Reads the log of client status changes. It counts transitions between two statuses in a
 * structure over a period, and lists one client's history.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ClientStatusHistory;
import com.pelralio.suite.store.models.enums.ClientStatus;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * COUNT returns zero, not null, when no transition matches, so the long result is always usable.
 */
public interface ClientStatusHistoryRepository extends JpaRepository<ClientStatusHistory, String> {

    /**
     * Nombre de conversions d'un statut source vers un statut cible, sur une
     * periode. Filtre structure + bornes inclusives de createAt.
     */
    @Query("SELECT COUNT(h) FROM ClientStatusHistory h\n" +
           "WHERE h.structureId = :structureId\n" +
           "  AND h.fromStatus = :fromStatus\n" +
           "  AND h.toStatus = :toStatus\n" +
           "  AND h.createAt BETWEEN :start AND :end\n")
    long countConversions(@Param("structureId") String structureId,
                          @Param("fromStatus") ClientStatus fromStatus,
                          @Param("toStatus") ClientStatus toStatus,
                          @Param("start") OffsetDateTime start,
                          @Param("end") OffsetDateTime end);

    /**
     * Derived query sorted newest first, so element 0 is the latest change; the list is empty when
     * the client has no history.
     */
    List<ClientStatusHistory> findByClientIdOrderByCreateAtDesc(String clientId);
}
