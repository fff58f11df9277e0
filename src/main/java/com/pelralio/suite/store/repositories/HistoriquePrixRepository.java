/*
 * Reads HistoriquePrix price-history rows that are not soft-deleted. Queries work by id, by
 * equipment or by structure. Date bounds are optional, and the structure query can also be
 * narrowed by employer ids and an equipment-name filter. Results are paged by the caller's
 * Pageable.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.HistoriquePrix;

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
public interface HistoriquePrixRepository extends JpaRepository<HistoriquePrix, String>, JpaSpecificationExecutor<HistoriquePrix> {

    Optional<HistoriquePrix> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);
    
    @Query("SELECT h FROM HistoriquePrix h WHERE h.equipementId = :equipementId AND h.structureId = :structureId AND h.deleteAt IS NULL ORDER BY h.createAt DESC")
    Page<HistoriquePrix> findFirstByEquipementIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtDesc(
            @Param("equipementId") String equipementId, 
            @Param("structureId") String structureId,
            Pageable pageable);
    
    /**
     * The casts give the null-checked date parameters a type. If either date is null the whole
     * window test passes, so startDate set with endDate null returns every date.
     */
    @Query("SELECT h FROM HistoriquePrix h WHERE h.equipementId = :equipementId " +
            "AND h.structureId = :structureId " +
            "AND h.deleteAt IS NULL " +
            "AND (cast(:startDate as offsetdatetime) IS NULL OR cast(:endDate as offsetdatetime) IS NULL OR h.createAt BETWEEN :startDate AND :endDate)")
    Page<HistoriquePrix> findAllByEquipementIdAndStructureIdAndDeleteAtIsNullAndCreateAtBetween(
        @Param("equipementId") String equipementId,
        @Param("structureId") String structureId,
        @Param("startDate") OffsetDateTime startDate,
        @Param("endDate") OffsetDateTime endDate,
        Pageable pageable);


    /**
     * A null userIds means any employer. A null or empty filter, via COALESCE, skips the name
     * test. Otherwise equipementName must contain the filter, ignoring case, and the date rule is
     * the same as in the equipment query.
     */
    @Query("SELECT h FROM HistoriquePrix h WHERE h.structureId = :structureId " +
            "AND (:userIds IS NULL OR h.employerId IN :userIds) " +
            "AND (COALESCE(:filter, '') = '' OR LOWER(h.equipementName) LIKE LOWER(CONCAT('%', CAST(:filter AS string), '%'))) " +
            " AND h.deleteAt IS NULL " +
            "AND (cast(:startDate as offsetdatetime) IS NULL OR cast(:endDate as offsetdatetime) IS NULL OR h.createAt BETWEEN :startDate AND :endDate)")
    Page<HistoriquePrix> findAllByStructureIdAndDeleteAtIsNullAndCreateAtBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            @Param("userIds") java.util.List<String> userIds,
            @Param("filter") String filter,
            Pageable pageable);

}
