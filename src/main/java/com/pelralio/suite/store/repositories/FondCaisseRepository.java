/*
 * Queries FondCaisse rows that are not soft-deleted, either by id or by structure. Structure
 * queries can be narrowed to a creation-date window and, optionally, to one seller. List queries
 * return Spring Data pages, whose size, index and sort come from the caller's Pageable.
 * JpaSpecificationExecutor adds dynamic criteria queries on top of these.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.FondCaisse;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FondCaisseRepository extends JpaRepository<FondCaisse,String>, JpaSpecificationExecutor<FondCaisse> {

    /**
     * Returns empty for an unknown id and also for a row whose deleteAt is set.
     */
    Optional<FondCaisse> findByIdAndDeleteAtIsNull(String id);

    /**
     * Spring Data derives the count query that fills the Page's total from this query.
     */
    @Query("SELECT fc FROM FondCaisse fc WHERE fc.structureId = :structureId AND fc.deleteAt IS NULL")
    Page<FondCaisse> findAllByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId,Pageable pageable);


    /**
     * The userAccountId parameter is compared with the vendeurId field. The date bounds are
     * inclusive, so a row created exactly at endDate is kept.
     */
    @Query("SELECT fc FROM FondCaisse fc WHERE fc.structureId = :structureId AND fc.vendeurId = :userAccountId AND fc.deleteAt IS NULL AND fc.createAt BETWEEN :startDate AND :endDate")
    Page<FondCaisse> findAllByStructureIdAndUserAccountIdAndCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("userAccountId") String userAccountId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable
    );

    /**
     * Uses the same window as the seller query, but returns every seller's rows in the structure.
     */
    @Query("SELECT fc FROM FondCaisse fc WHERE fc.structureId = :structureId AND fc.deleteAt IS NULL AND fc.createAt BETWEEN :startDate AND :endDate")
    Page<FondCaisse> findAllByStructureIdAndCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable
    );
}
