/*
 * Queries supplier payments, and every query declared here treats a row as live only while
 * deleteAt is null. Lookups are scoped by structure, supplier or supply session. Several queries
 * feed statistics: a period list, a per-category purchase total built from payment lines, and sets
 * of supplier ids. One reminder query spans all structures over a due-date window, and
 * JpaSpecificationExecutor adds dynamic criteria queries.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.PaymentFournisseur;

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

public interface PaymentFournisseurRepository extends JpaRepository<PaymentFournisseur, String>,
        JpaSpecificationExecutor<PaymentFournisseur> {

    /**
     * Sorted newest first by createAt; soft-deleted payments neither appear in the page nor count
     * toward its totals.
     */
    @Query("SELECT p FROM PaymentFournisseur p WHERE p.structureId = :structureId AND p.deleteAt IS NULL ORDER BY p.createAt DESC")
    Page<PaymentFournisseur> findAllActiveByStructureId(@Param("structureId") String structureId, Pageable pageable);

    /**
     * Sorted oldest first, so the list follows the order in which the session's payments were
     * recorded.
     */
    @Query("SELECT p FROM PaymentFournisseur p WHERE p.approvisionnementSessionId = :sessionId AND p.deleteAt IS NULL ORDER BY p.createAt ASC")
    java.util.List<PaymentFournisseur> findAllActiveByApprovisionnementSessionId(@Param("sessionId") String sessionId);

    /**
     * Supplier and structure must both match, so the same supplier id under another structure
     * returns nothing here.
     */
    @Query("SELECT p FROM PaymentFournisseur p WHERE p.fourniseurId = :fournisseurId AND p.structureId = :structureId AND p.deleteAt IS NULL ORDER BY p.createAt DESC")
    Page<PaymentFournisseur> findAllActiveByFournisseurIdAndStructureId(@Param("fournisseurId") String fournisseurId, @Param("structureId") String structureId, Pageable pageable);

    /**
     * Matches on id alone, whatever the structure, unlike the structure-scoped variant below.
     */
    @Query("SELECT p FROM PaymentFournisseur p WHERE p.id = :id AND p.deleteAt IS NULL")
    Optional<PaymentFournisseur> findByIdAndDeleteAtIsNull(@Param("id") String id);

    /**
     * The Optional is empty when the id is unknown, soft-deleted or tied to another structure.
     */
    @Query("SELECT p FROM PaymentFournisseur p WHERE p.id = :id AND p.structureId= :structureId AND p.deleteAt IS NULL")
    Optional<PaymentFournisseur> findByIdAndStructureIdAndDeleteAtIsNull(@Param("id") String id, @Param("structureId") String structureId);

    /**
     * COALESCE turns the null SUM over zero matching rows into 0, so a supplier with no live
     * payments gives 0 rather than null; payments of 300 and 200 give 500.
     */
    @Query("SELECT COALESCE(SUM(p.montantPayer), 0) FROM PaymentFournisseur p WHERE p.fourniseurId = :fournisseurId AND p.structureId = :structureId AND p.deleteAt IS NULL")
    Double sumMontantPayerByFournisseurIdAndStructureId(@Param("fournisseurId") String fournisseurId, @Param("structureId") String structureId);

    /**
     * The due-date window is half-open: a due date equal to start is picked, and one equal to end
     * is left for the next window. A null userReminderSend counts as not yet sent. structureId is
     * not filtered, so rows from every structure come back.
     */
    @Query("""
            SELECT p
            FROM PaymentFournisseur p
            WHERE p.deleteAt IS NULL
              AND p.dateEcheance IS NOT NULL
              AND p.dateEcheance >= :start
              AND p.dateEcheance < :end
              AND (p.userReminderSend IS NULL OR p.userReminderSend = false)
            """)
    List<PaymentFournisseur> findSuppliersPaymentToNotifyForUserReminder(
            @Param("start") OffsetDateTime start,
            @Param("end") OffsetDateTime end
    );

    /**
     * BETWEEN includes both ends, so a payment created exactly at end is counted here and again in
     * any period that starts at that instant.
     */
    @Query("""
            SELECT p FROM PaymentFournisseur p
            WHERE p.structureId = :structureId AND p.deleteAt IS NULL
              AND p.createAt BETWEEN :start AND :end
            """)
    List<PaymentFournisseur> findAllForStatsByStructureId(
            @Param("structureId") String structureId,
            @Param("start") OffsetDateTime start,
            @Param("end") OffsetDateTime end
    );

    /**
     * Native SQL with column names, not entity fields. Each row is an Object[] of category, total
     * and the payment's supplier id, where total is purchase price times quantity_modifier summed
     * over non-deleted lines of non-deleted payments of that supplier; for example lines 2 x 500
     * and 3 x 100 give 1300.
     */
    @Query(value = """
            SELECT e.category AS category, SUM(pfe.prix_achat * pfe.quantity_modifier) AS total, p.fourniseur_id AS fourniseur_id
            FROM payment_fournisseur_equipements pfe
            JOIN payment_fournisseur p ON p.id = pfe.payment_fournisseur_id
            JOIN equipement e ON e.id = pfe.equipement_id
            WHERE p.structure_id = :structureId AND p.delete_at IS NULL AND pfe.delete_at IS NULL
              AND p.create_at BETWEEN :startDate AND :endDate
            GROUP BY e.category, p.fourniseur_id
            """, nativeQuery = true)
    List<Object[]> sumAchatsByCategorieAndStructureId(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate
    );

    /**
     * resteApaye > 0 is not true for a null remaining amount, so such payments add no supplier.
     * DISTINCT returns each supplier id once, however many payments it has.
     */
    @Query("""
            SELECT DISTINCT p.fourniseurId FROM PaymentFournisseur p
            WHERE p.structureId = :structureId AND p.deleteAt IS NULL
              AND p.fourniseurId IS NOT NULL AND p.resteApaye > 0
            """)
    java.util.List<String> findSupplierIdsWithBalance(@Param("structureId") String structureId);

    /**
     * This is the balance query without the resteApaye test, so for the same structure its result
     * contains every id findSupplierIdsWithBalance returns.
     */
    @Query("""
            SELECT DISTINCT p.fourniseurId FROM PaymentFournisseur p
            WHERE p.structureId = :structureId AND p.deleteAt IS NULL
              AND p.fourniseurId IS NOT NULL
            """)
    java.util.List<String> findSupplierIdsWithPurchase(@Param("structureId") String structureId);

}
