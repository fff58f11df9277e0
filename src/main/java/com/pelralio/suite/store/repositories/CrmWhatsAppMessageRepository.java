package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmWhatsAppMessage;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Messages are always scoped by structureId; a thread is keyed by clientId, phone, or both, and
 * direction 'IN' marks inbound rows.
 */
@Repository
public interface CrmWhatsAppMessageRepository extends JpaRepository<CrmWhatsAppMessage, String> {

    // ---- Conversation thread ----

    /**
     * Full thread, oldest-first. Args: (structureId, clientId). A null
     * clientId never matches anything.
     */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.clientId = :clientId
            ORDER BY m.createAt ASC
            """)
    List<CrmWhatsAppMessage> findConversation(@Param("structureId") String structureId,
                                              @Param("clientId") String clientId);

    /**
     * Paginated thread, newest-first.
     */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.clientId = :clientId
            ORDER BY m.createAt DESC
            """)
    Page<CrmWhatsAppMessage> findConversationPage(@Param("structureId") String structureId,
                                                  @Param("clientId") String clientId,
                                                  Pageable pageable);

    /** Looks up a message by its provider (WhatsApp) message id. */
    Optional<CrmWhatsAppMessage> findByProviderMessageId(String providerMessageId);

    /**
     * All rows sharing a provider message id.
     */
    List<CrmWhatsAppMessage> findAllByProviderMessageId(String providerMessageId);

    /**
     * Looks up a message by its provider message id within one structure.
     */
    Optional<CrmWhatsAppMessage> findByStructureIdAndProviderMessageId(String structureId, String providerMessageId);

    // ---- Cross-tenant scans ----

    /**
     * Distinct structures that have at least one message.
     */
    @Query("SELECT DISTINCT m.structureId FROM CrmWhatsAppMessage m")
    List<String> findDistinctStructureIds();

    // ---- Orphan inbox (inbound linked to nobody) ----

    /**
     * Orphan conversation (no linked client) for one phone, oldest-first.
     * Args: (structureId, phone).
     */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.clientId IS NULL
              AND m.phone = :phone
            ORDER BY m.createAt ASC
            """)
    List<CrmWhatsAppMessage> findOrphanConversation(@Param("structureId") String structureId,
                                                    @Param("phone") String phone);

    /**
     * Unread inbound count for one orphan phone thread, meaning rows with no clientId that have
     * not been read yet.
     */
    @Query("""
            SELECT COUNT(m) FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.clientId IS NULL
              AND m.phone = :phone
              AND m.direction = 'IN'
              AND m.readAt IS NULL
            """)
    long countUnreadOrphans(@Param("structureId") String structureId,
                            @Param("phone") String phone);

    /**
     * Orphan contacts of a structure with their most recent message (one row
     * per phone).
     */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.clientId IS NULL
              AND m.createAt = (
                  SELECT MAX(m2.createAt) FROM CrmWhatsAppMessage m2
                  WHERE m2.structureId = :structureId
                    AND m2.clientId IS NULL
                    AND m2.phone = m.phone
              )
            """)
    List<CrmWhatsAppMessage> findLatestOrphans(@Param("structureId") String structureId);

    /**
     * Backfill scan across all structures: every message whose clientId is
     * NULL or starts with {@code "orphan:"}.
     */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.clientId IS NULL
               OR m.clientId LIKE 'orphan:%'
            """)
    List<CrmWhatsAppMessage> findAllOrphansForBackfill();

    /** Unread inbound count for one client thread. */
    @Query("""
            SELECT COUNT(m) FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.clientId = :clientId
              AND m.direction = 'IN'
              AND m.readAt IS NULL
            """)
    long countUnread(@Param("structureId") String structureId,
                     @Param("clientId") String clientId);

    /**
     * Mark every unread inbound message of a thread as read.
     *
     * @return number of rows updated (0 = thread was already read)
     */
    @Modifying
    @Query("""
            UPDATE CrmWhatsAppMessage m
            SET m.readAt = CURRENT_TIMESTAMP, m.updateAt = CURRENT_TIMESTAMP
            WHERE m.structureId = :structureId
              AND m.clientId = :clientId
              AND m.direction = 'IN'
              AND m.readAt IS NULL
            """)
    int markConversationRead(@Param("structureId") String structureId,
                             @Param("clientId") String clientId);

    /**
     * Marks every unread inbound message of a contact's thread as read,
     * matching rows by thread key (clientId) or by phone variant. Scoped to
     * {@code structureId}.
     *
     * @return number of rows updated (0 = nothing unread left)
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
            UPDATE CrmWhatsAppMessage m
            SET m.readAt = CURRENT_TIMESTAMP, m.updateAt = CURRENT_TIMESTAMP
            WHERE m.structureId = :structureId
              AND m.direction = 'IN'
              AND m.readAt IS NULL
              AND (
                   m.clientId IN :threadKeys
                OR m.phone IN :phoneVariants
              )
            """)
    int markPhoneThreadRead(@Param("structureId") String structureId,
                            @Param("threadKeys") List<String> threadKeys,
                            @Param("phoneVariants") List<String> phoneVariants);

    /**
     * Watermarked variant of {@link #markPhoneThreadRead}: clears only unread
     * inbound messages with createAt <= {@code upTo} (or without createAt).
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
            UPDATE CrmWhatsAppMessage m
            SET m.readAt = CURRENT_TIMESTAMP, m.updateAt = CURRENT_TIMESTAMP
            WHERE m.structureId = :structureId
              AND m.direction = 'IN'
              AND m.readAt IS NULL
              AND (m.createAt IS NULL OR m.createAt <= :upTo)
              AND (
                   m.clientId IN :threadKeys
                OR m.phone IN :phoneVariants
              )
            """)
    int markPhoneThreadReadUpTo(@Param("structureId") String structureId,
                                @Param("threadKeys") List<String> threadKeys,
                                @Param("phoneVariants") List<String> phoneVariants,
                                @Param("upTo") OffsetDateTime upTo);

    /**
     * Provider ids of the thread's unread inbound messages (same key set as
     * the read acknowledgements), newest-first.
     */
    @Query("""
            SELECT m.providerMessageId FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.direction = 'IN'
              AND m.readAt IS NULL
              AND m.providerMessageId IS NOT NULL
              AND (
                   m.clientId IN :threadKeys
                OR m.phone IN :phoneVariants
              )
            ORDER BY m.createAt DESC
            """)
    List<String> findUnreadInboundProviderIds(@Param("structureId") String structureId,
                                              @Param("threadKeys") List<String> threadKeys,
                                              @Param("phoneVariants") List<String> phoneVariants,
                                              Pageable pageable);

    /**
     * Unread-inbound counts for a batch of clients (one grouped query
     * instead of N). Rows: {clientId, count}. Ids with no unread messages are
     * absent from the result.
     */
    @Query("""
            SELECT m.clientId, COUNT(m) FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.clientId IN :clientIds
              AND m.direction = 'IN'
              AND m.readAt IS NULL
            GROUP BY m.clientId
            """)
    List<Object[]> countUnreadGroupedByClientId(@Param("structureId") String structureId,
                                                @Param("clientIds") List<String> clientIds);

    /**
     * Latest message per client in one query. Two rows sharing the MAX(createAt) both come back,
     * so callers can see more than one row for a client. An empty clientIds list matches nothing.
     */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.clientId IN :clientIds
              AND m.createAt = (
                  SELECT MAX(m2.createAt) FROM CrmWhatsAppMessage m2
                  WHERE m2.structureId = :structureId AND m2.clientId = m.clientId
              )
            """)
    List<CrmWhatsAppMessage> findLatestByClientIds(@Param("structureId") String structureId,
                                                   @Param("clientIds") List<String> clientIds);

    /**
     * Latest message per phone, with no clientId filter, so linked and orphan rows compete for the
     * same MAX. Ties on createAt return every tied row.
     */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.phone IN :phones
              AND m.createAt = (
                  SELECT MAX(m2.createAt) FROM CrmWhatsAppMessage m2
                  WHERE m2.structureId = :structureId
                    AND m2.phone = m.phone
              )
            """)
    List<CrmWhatsAppMessage> findLatestByPhones(@Param("structureId") String structureId,
                                                @Param("phones") List<String> phones);

    /**
     * Whole thread across a contact's thread keys AND any phone variants,
     * oldest-first.
     */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND (
                   m.clientId IN :threadKeys
                OR m.phone IN :phoneVariants
              )
            ORDER BY m.createAt ASC
            """)
    List<CrmWhatsAppMessage> findThreadByPhone(@Param("structureId") String structureId,
                                               @Param("threadKeys") List<String> threadKeys,
                                               @Param("phoneVariants") List<String> phoneVariants);

    /** Latest row(s) of a contact's whole thread, newest-first. */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND (
                   m.clientId IN :threadKeys
                OR m.phone IN :phoneVariants
              )
            ORDER BY m.createAt DESC
            """)
    List<CrmWhatsAppMessage> findLatestInPhoneThread(@Param("structureId") String structureId,
                                                     @Param("threadKeys") List<String> threadKeys,
                                                     @Param("phoneVariants") List<String> phoneVariants,
                                                     Pageable pageable);

    /**
     * Activity groups for the whole structure: one row per (phone, clientId)
     * pair that has messages, with its MAX(createAt). Rows: {phone, clientId, lastAt}.
     */
    @Query("""
            SELECT m.phone, m.clientId, MAX(m.createAt)
            FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
            GROUP BY m.phone, m.clientId
            """)
    List<Object[]> findActivityGroups(@Param("structureId") String structureId);

    /**
     * Paginated thread. Same match as {@link #findThreadByPhone}, but
     * newest-first and bounded by the page size. Ordering on
     * {@code (createAt DESC, id DESC)} keeps ties in a deterministic order.
     */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND (
                   m.clientId IN :threadKeys
                OR m.phone IN :phoneVariants
              )
            ORDER BY m.createAt DESC, m.id DESC
            """)
    List<CrmWhatsAppMessage> findThreadPage(@Param("structureId") String structureId,
                                            @Param("threadKeys") List<String> threadKeys,
                                            @Param("phoneVariants") List<String> phoneVariants,
                                            Pageable pageable);

    /** Keyset page: thread rows strictly before the {@code (before, beforeId)} cursor. */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND (
                   m.clientId IN :threadKeys
                OR m.phone IN :phoneVariants
              )
              AND (
                   m.createAt < :before
                OR (m.createAt = :before AND m.id < :beforeId)
              )
            ORDER BY m.createAt DESC, m.id DESC
            """)
    List<CrmWhatsAppMessage> findThreadPageBefore(@Param("structureId") String structureId,
                                                  @Param("threadKeys") List<String> threadKeys,
                                                  @Param("phoneVariants") List<String> phoneVariants,
                                                  @Param("before") OffsetDateTime before,
                                                  @Param("beforeId") String beforeId,
                                                  Pageable pageable);

    /**
     * Newest messages across all contacts of the structure, newest-first.
     */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
            ORDER BY m.createAt DESC
            """)
    List<CrmWhatsAppMessage> findRecentByStructureId(@Param("structureId") String structureId,
                                                     Pageable pageable);

    // ---- Peer (CLIENT) queries ----

    /**
     * Newest messages of a CLIENT peer, newest-first.
     */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.peerId = :peerId
              AND m.peerType = 'CLIENT'
            ORDER BY m.createAt DESC
            """)
    List<CrmWhatsAppMessage> findRecentByPeerId(@Param("structureId") String structureId,
                                                @Param("peerId") String peerId,
                                                Pageable pageable);

    /** Messages strictly after the cursor, newest-first. */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.peerId = :peerId
              AND m.peerType = 'CLIENT'
              AND m.createAt > :since
            ORDER BY m.createAt DESC
            """)
    List<CrmWhatsAppMessage> findSinceByPeerId(@Param("structureId") String structureId,
                                               @Param("peerId") String peerId,
                                               @Param("since") java.time.OffsetDateTime since,
                                               Pageable pageable);

    /**
     * Latest messages of a CLIENT peer in one direction, newest-first.
     * Args: (structureId, peerId, direction).
     */
    @Query("""
            SELECT m FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.peerId = :peerId
              AND m.peerType = 'CLIENT'
              AND m.direction = :direction
            ORDER BY m.createAt DESC
            """)
    List<CrmWhatsAppMessage> findLatestByPeerIdAndDirection(@Param("structureId") String structureId,
                                                            @Param("peerId") String peerId,
                                                            @Param("direction") String direction,
                                                            Pageable pageable);

    /**
     * Bounds are inclusive at both ends. Rows repeat once per matching message, so callers must
     * de-duplicate (phone, clientId) pairs themselves. Direction is compared exactly, with no
     * upper-casing.
     */
    @Query("""
            SELECT m.phone, m.clientId FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND m.direction = :direction
              AND m.createAt >= :start
              AND m.createAt <= :end
            """)
    List<Object[]> findPhonesWithDirectionInPeriod(@Param("structureId") String structureId,
                                                   @Param("direction") String direction,
                                                   @Param("start") OffsetDateTime start,
                                                   @Param("end") OffsetDateTime end);

    /**
     * (peerType, peerId, clientId, phone) tuples for a direction. The stored
     * direction is upper-cased before being compared with the argument.
     */
    @Query("""
            SELECT m.peerType, m.peerId, m.clientId, m.phone
            FROM CrmWhatsAppMessage m
            WHERE m.structureId = :structureId
              AND UPPER(m.direction) = :direction
            """)
    List<Object[]> findEndpointsByDirection(@Param("structureId") String structureId,
                                            @Param("direction") String direction);
}
