/*
 * Stores storefront orders keyed by a String id and holds the order queries. These are
 * structure-scoped lookups that skip soft-deleted rows, dynamic filtering through
 * StorefrontOrderSpecifications, and conditional updates that let only one caller claim the
 * cashier alert. Each claim returns the updated row count: 1 means this caller won, and 0 means
 * the alert was already sent or the order was already paid, with a null payment status counted as
 * unpaid and PAYE compared ignoring case. The awaiting query spans all structures, requires a
 * non-blank payment reference, and matches the payment mode after lowercasing it and turning
 * hyphens into underscores, while the Pageable caps the batch.
 */
package com.pelralio.suite.store.catalogue.repositories;

import com.pelralio.suite.store.catalogue.entity.StorefrontOrder;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StorefrontOrderRepository
        extends JpaRepository<StorefrontOrder, String>, JpaSpecificationExecutor<StorefrontOrder> {

    /**
     * Returns empty when the order belongs to another structure or is soft-deleted.
     */
    Optional<StorefrontOrder> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * Between is inclusive at both ends, so orders created exactly at start or end are included.
     */
    List<StorefrontOrder> findByStructureIdAndDeleteAtIsNullAndCreateAtBetween(
            String structureId, OffsetDateTime start, OffsetDateTime end);

    /**
     * Pending changes are flushed before the update and the context is cleared after it, so later
     * reads see the new flag. Only the caller that flips the flag from false gets 1; a repeat call
     * or an unknown id gets 0.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
            UPDATE StorefrontOrder o
            SET o.cashierAlertSent = true, o.updateAt = :now
            WHERE o.id = :id AND o.cashierAlertSent = false
            """)
    int claimCashierAlert(@Param("id") String id, @Param("now") OffsetDateTime now);

    /** Réservation idempotente : marque la commande payée et l’alerte caissier envoyée. */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
            UPDATE StorefrontOrder o
            SET o.paymentStatut = 'PAYE', o.cashierAlertSent = true, o.updateAt = :now
            WHERE o.id = :id
              AND o.cashierAlertSent = false
              AND (o.paymentStatut IS NULL OR UPPER(o.paymentStatut) <> 'PAYE')
            """)
    int claimPaidAndCashierAlert(@Param("id") String id, @Param("now") OffsetDateTime now);

    /** Commandes DUKA Pay récentes encore non payées et sans alerte caissier. */
    @Query("""
            SELECT o FROM StorefrontOrder o
            WHERE o.deleteAt IS NULL
              AND o.cashierAlertSent = false
              AND o.createAt >= :since
              AND UPPER(COALESCE(o.paymentStatut, '')) <> 'PAYE'
              AND o.suitePayRef IS NOT NULL
              AND TRIM(o.suitePayRef) <> ''
              AND o.paymentMode IS NOT NULL
              AND (
                LOWER(REPLACE(o.paymentMode, '-', '_')) LIKE '%suite%'
                OR LOWER(REPLACE(o.paymentMode, '-', '_')) LIKE '%duka%'
                OR LOWER(REPLACE(TRIM(o.paymentMode), '-', '_')) IN ('mtn', 'orange', 'card')
              )
            """)
    List<StorefrontOrder> findDukaPayAwaitingCashierAlert(
            @Param("since") OffsetDateTime since, Pageable pageable);
}
