/*
 * Works on SyncMessageOutbox rows by status string. It pages through one status from a creation
 * time onward, checks whether a message already exists for a rapportVenteId, and bulk-relabels old
 * pending rows.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.SyncMessageOutbox;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface SyncMessageOutboxRepository extends JpaRepository<SyncMessageOutbox, UUID> {
    /**
     * Returns the oldest rows first, starting at createdAt inclusive. Because the return type is a
     * List, the Pageable only limits the batch and no count query runs.
     */
    List<SyncMessageOutbox> findByStatusAndCreatedAtGreaterThanEqualOrderByCreatedAtAsc(
            String status,
            OffsetDateTime createdAt,
            Pageable pageable
    );

    boolean existsByRapportVenteIdAndMessageTypeAndStatusIn(
            String rapportVenteId,
            String messageType,
            Iterable<String> statuses
    );

    /**
     * Rows with status pending created strictly before cutoff get status vieux, and the number of
     * changed rows is returned. flushAutomatically writes pending entity changes first, and
     * clearAutomatically then empties the persistence context so loaded entities do not keep the
     * old status.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    @Query("UPDATE SyncMessageOutbox m SET m.status = :vieux WHERE m.status = :pending AND m.createdAt < :cutoff")
    int markStalePendingAsVieux(
            @Param("vieux") String vieux,
            @Param("pending") String pending,
            @Param("cutoff") OffsetDateTime cutoff
    );
}
