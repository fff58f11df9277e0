package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmWhatsAppScheduled;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The claimMeta update runs in its own REQUIRES_NEW transaction. Its claim is therefore committed
 * before the caller goes on to send, even if the caller's transaction later rolls back.
 */
public interface CrmWhatsAppScheduledRepository extends JpaRepository<CrmWhatsAppScheduled, String> {

    /** Non-deleted scheduled messages of a structure, ordered by scheduled time. */
    List<CrmWhatsAppScheduled> findByStructureIdAndDeleteAtIsNullOrderByScheduledAtAsc(String structureId);

    /** Non-deleted scheduled messages of one client (any status), ordered by scheduled time. */
    List<CrmWhatsAppScheduled> findByStructureIdAndClientIdAndDeleteAtIsNullOrderByScheduledAtAsc(String structureId, String clientId);

    /**
     * Soft-deleted rows, or rows of another structure, resolve to empty.
     */
    Optional<CrmWhatsAppScheduled> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /** Status relay: find the scheduled row behind a persisted message. */
    List<CrmWhatsAppScheduled> findAllByWhatsappMessageId(String whatsappMessageId);

    /**
     * Due jobs to dispatch. TEXT/legacy rows are picked while PENDING; META_TEMPLATE
     * rows are picked while SCHEDULED.
     */
    @Query("""
            SELECT s FROM CrmWhatsAppScheduled s
            WHERE s.deleteAt IS NULL
              AND s.scheduledAt <= :now
              AND (
                    (s.status = 'PENDING' AND (s.sendKind IS NULL OR s.sendKind = 'TEXT'))
                 OR (s.status = 'SCHEDULED' AND s.sendKind = 'META_TEMPLATE')
              )
            ORDER BY s.scheduledAt ASC
            """)
    List<CrmWhatsAppScheduled> findDue(@Param("now") OffsetDateTime now);

    /** RUNNING META_TEMPLATE rows without a message id, claimed at or before the cutoff (or never). */
    @Query("""
            SELECT s FROM CrmWhatsAppScheduled s
            WHERE s.deleteAt IS NULL
              AND s.sendKind = 'META_TEMPLATE'
              AND s.status = 'RUNNING'
              AND (s.whatsappMessageId IS NULL OR s.whatsappMessageId = '')
              AND (s.claimedAt IS NULL OR s.claimedAt <= :cutoff)
            """)
    List<CrmWhatsAppScheduled> findStuckMeta(@Param("cutoff") OffsetDateTime cutoff);

    /** Conditionally moves a SCHEDULED META_TEMPLATE row to RUNNING; returns the number of rows claimed. */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Query("""
            UPDATE CrmWhatsAppScheduled s
               SET s.status = 'RUNNING',
                   s.whatsappStatus = 'SENDING',
                   s.claimedAt = :now,
                   s.updateAt = :now
             WHERE s.id = :id
               AND s.deleteAt IS NULL
               AND s.status = 'SCHEDULED'
               AND s.sendKind = 'META_TEMPLATE'
               AND (s.whatsappMessageId IS NULL OR s.whatsappMessageId = '')
            """)
    int claimMeta(@Param("id") String id, @Param("now") OffsetDateTime now);
}
