/*
 * Reads promo codes scoped by structure, skipping soft-deleted rows. It offers paged listing, a
 * date-window listing, an unpaged sorted list and lookups by id or by code text.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CodePromoClient;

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
 * JpaSpecificationExecutor allows ad hoc Specification filters on promo codes beyond the queries
 * below.
 */
@Repository
public interface CodePromoClientRepository extends JpaRepository<CodePromoClient,String> , JpaSpecificationExecutor<CodePromoClient> {

    /**
     * Paged; Spring Data derives a count query from this JPQL to fill the Page totals.
     */
    @Query("SELECT cpc FROM CodePromoClient cpc WHERE cpc.structureId = :structureId AND cpc.deleteAt IS NULL")
    Page<CodePromoClient> findByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId, Pageable pageable);

    /**
     * BETWEEN includes both bounds, unlike the half-open windows of CodePromoUsageRepository.
     */
    @Query("SELECT cpc FROM CodePromoClient cpc WHERE cpc.structureId = :structureId AND cpc.deleteAt IS NULL AND cpc.createAt BETWEEN :startDate AND :endDate")
    Page<CodePromoClient> findAllByStructureIdAndCreateDateBetween(@Param("structureId") String structureId,
                                                     @Param("startDate") OffsetDateTime startDate,
                                                     @Param("endDate") OffsetDateTime endDate,
                                                     Pageable pageable);

    /**
     * No structure check: any non-deleted id resolves regardless of the owning structure.
     */
    Optional<CodePromoClient> findByIdAndDeleteAtIsNull(String id);

    /**
     * Tous les codes actifs d'une structure, sans pagination, tries par
     * codePromo croissant.
     */
    List<CodePromoClient> findAllByStructureIdAndDeleteAtIsNullOrderByCodePromoAsc(String structureId);

    /**
     * The code is looked up within one structure, so the same text may exist in two structures;
     * Optional means a duplicate inside one structure makes Spring Data throw.
     */
    @Query("SELECT cpc FROM CodePromoClient cpc WHERE cpc.codePromo = :codePromo AND cpc.structureId = :structureId AND cpc.deleteAt IS NULL")
    Optional<CodePromoClient> findByCodePromoAndStructureIdAndDeleteAtIsNull(@Param("codePromo") String codePromo,@Param("structureId") String structureId);

}
