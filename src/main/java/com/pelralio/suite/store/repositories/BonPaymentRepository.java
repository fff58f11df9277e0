/*
 * Reads a structure's payment receipts by reference, by linked invoice, or within a date window on
 * createAt or updateAt, optionally narrowed to one seller. Every query method declared here
 * excludes rows whose deleteAt is set, and the windowed and invoice lookups return pages.
 * JpaSpecificationExecutor adds criteria-built queries alongside these.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.BonPayment;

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

/**
 * Specifications passed to the inherited findAll methods get no automatic deleteAt condition, so a
 * caller has to add one to leave deleted payments out.
 */
@Repository
public interface BonPaymentRepository extends JpaRepository<BonPayment, String>,
        JpaSpecificationExecutor<BonPayment> {

    // Recuperer les bonPayments d'une structure
    Page<BonPayment> findByStructureIdAndDeleteAtIsNull(String structureId, Pageable pageable);

    // Recuperer un bon_payment d'une structure par reference
    Optional<BonPayment> findFirstByStructureIdAndReferenceAndDeleteAtIsNull(String structureId, String reference);

    // Récupérer les bonPayments d'une structure par date de création
    @Query("SELECT bp FROM BonPayment bp WHERE bp.structureId = :structureId AND bp.deleteAt IS NULL AND bp.createAt BETWEEN :startDate AND :endDate")
    Page<BonPayment> findAllByStructureIdAndCreateDateBetween(@Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * The userId parameter is compared with vendeurId, so it selects the payments recorded by that
     * seller. Both date bounds are inclusive.
     */
    @Query("SELECT bp FROM BonPayment bp WHERE bp.structureId = :structureId AND bp.vendeurId = :userId AND bp.deleteAt IS NULL AND bp.createAt BETWEEN :startDate AND :endDate")
    Page<BonPayment> findAllByStructureIdAndUserIdAndCreateDateBetween(@Param("structureId") String structureId,
            @Param("userId") String userId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * Uses the same seller filter but windows on updateAt. A payment created last month and
     * modified inside the window is returned, while one created inside the window but last updated
     * after endDate is not.
     */
    @Query("SELECT bp FROM BonPayment bp WHERE bp.structureId = :structureId AND bp.vendeurId = :userId AND bp.deleteAt IS NULL AND bp.updateAt BETWEEN :startDate AND :endDate")
    Page<BonPayment> findAllByStructureIdAndUserIdAndUpdateDateBetween(@Param("structureId") String structureId,
            @Param("userId") String userId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /** Récupérer le premier bon_payment non supprimé d'une facture */
    Optional<BonPayment> findFirstByFactureIdAndStructureIdAndDeleteAtIsNull(String factureId, String structureId);

    /** Tous les encaissements (bon_payment) liés aux factures données, pour une structure. */
    @Query("SELECT bp FROM BonPayment bp WHERE bp.structureId = :structureId AND bp.factureId IN :factureIds AND bp.deleteAt IS NULL")
    Page<BonPayment> findAllByStructureIdAndFactureIdIn(@Param("structureId") String structureId,
            @Param("factureIds") List<String> factureIds,
            Pageable pageable);


}
