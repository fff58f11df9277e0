package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.SupportTicket;
import com.pelralio.suite.store.models.enums.TicketStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Support tickets. Most queries exclude soft-deleted rows.
 */
public interface SupportTicketRepository extends JpaRepository<SupportTicket, String>, JpaSpecificationExecutor<SupportTicket> {

    Optional<SupportTicket> findByIdAndDeleteAtIsNull(String id);

    Optional<SupportTicket> findByTicketNumberAndDeleteAtIsNull(String ticketNumber);

    /**
     * Plus grand numéro de ticket non supprimé commençant par le préfixe donné.
     */
    @Query("SELECT MAX(t.ticketNumber) FROM SupportTicket t WHERE t.ticketNumber LIKE CONCAT(:prefix, '%') AND t.deleteAt IS NULL")
    Optional<String> findMaxTicketNumberWithPrefix(@Param("prefix") String prefix);

    long countByDeleteAtIsNullAndStatusIn(List<TicketStatus> statuses);

    /**
     * Counts tickets in the given statuses that have no assigned admin.
     */
    long countByDeleteAtIsNullAndStatusInAndAssignedAdminIdIsNull(List<TicketStatus> statuses);

    /** 10 derniers tickets non supprimés d'une structure. */
    List<SupportTicket> findTop10ByDeleteAtIsNullAndStructureIdOrderByCreateAtDesc(String structureId);

    /** 10 derniers tickets non supprimés d'un abonnement. */
    List<SupportTicket> findTop10ByDeleteAtIsNullAndAbonnementIdOrderByCreateAtDesc(String abonnementId);

    long countByDeleteAtIsNullAndStructureId(String structureId);

    long countByDeleteAtIsNullAndAbonnementId(String abonnementId);

    /** Compte les tickets encore ouverts (statut hors de la liste donnée) d'une structure. */
    long countByDeleteAtIsNullAndStructureIdAndStatusNotIn(String structureId, List<TicketStatus> closedStatuses);

    /** Tickets ouverts d'une structure, du plus récent au plus ancien. */
    @Query("""
            SELECT t FROM SupportTicket t
            WHERE t.structureId = :structureId AND t.deleteAt IS NULL
              AND t.status NOT IN :closedStatuses
            ORDER BY t.createAt DESC
            """)
    List<SupportTicket> findOpenByStructureIdOrderByCreateAtDesc(
            @Param("structureId") String structureId,
            @Param("closedStatuses") List<TicketStatus> closedStatuses);

    /** Tickets fermés d'une structure, du plus récent au plus ancien. */
    @Query("""
            SELECT t FROM SupportTicket t
            WHERE t.structureId = :structureId AND t.deleteAt IS NULL
              AND t.status IN :closedStatuses
            ORDER BY t.createAt DESC
            """)
    List<SupportTicket> findClosedByStructureIdOrderByCreateAtDesc(
            @Param("structureId") String structureId,
            @Param("closedStatuses") List<TicketStatus> closedStatuses);
}
