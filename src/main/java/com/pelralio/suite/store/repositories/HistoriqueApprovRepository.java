/*
 * Reads HistoriqueApprov supply rows that are not soft-deleted. Callers can page them by structure
 * or equipment, or list one supply session's rows. They can also load a period with the equipment
 * fetched in the same query. Lots can be ordered for first-expiry-first allocation, with undated
 * lots last and older lots first among ties, and the latest dated lot of an item can be found.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.HistoriqueApprov;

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
public interface HistoriqueApprovRepository extends JpaRepository<HistoriqueApprov, String>, JpaSpecificationExecutor<HistoriqueApprov> {

    /**
     * Requires the structure as well as the id, so an id from another structure yields empty.
     */
    Optional<HistoriqueApprov> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);
    @Query("SELECT h FROM HistoriqueApprov h WHERE h.equipementId = :equipementId AND h.structureId = :structureId AND h.deleteAt IS NULL")
    Page<HistoriqueApprov> findAllByEquipementIdAndStructureIdAndDeleteAtIsNull(
        @Param("equipementId") String equipementId,
        @Param("structureId") String structureId,
        Pageable pageable);

    @Query("SELECT h FROM HistoriqueApprov h WHERE h.structureId = :structureId AND h.deleteAt IS NULL")
    Page<HistoriqueApprov> findAllByStructureIdAndDeleteAtIsNull(
        @Param("structureId") String structureId,
        Pageable pageable);

    /**
     * The parameter is named rapportId but is compared with approvisionnementSessionId.
     */
    @Query("SELECT h FROM HistoriqueApprov h WHERE h.approvisionnementSessionId = :rapportId AND h.deleteAt IS NULL")
    List<HistoriqueApprov> findAllByApprovisionnementSessionIdAndDeleteAtIsNull(@Param("rapportId") String rapportId);
    
    /**
     * LEFT JOIN FETCH loads equipement in the same query, so callers avoid one extra load per row,
     * and rows without equipement are still returned. DISTINCT drops duplicate roots the fetch
     * join can produce. Both date bounds are inclusive.
     */
    @Query("SELECT DISTINCT h FROM HistoriqueApprov h LEFT JOIN FETCH h.equipement WHERE h.structureId = :structureId AND h.deleteAt IS NULL AND h.createAt >= :startDate AND h.createAt <= :endDate ORDER BY h.createAt ASC")
    List<HistoriqueApprov> findAllByStructureAndPeriodWithEquipement(
        @Param("structureId") String structureId,
        @Param("startDate") OffsetDateTime startDate,
        @Param("endDate") OffsetDateTime endDate);

    /** FEFO : lots les plus proches de la péremption en premier, puis les plus anciens (sans date en dernier). */
    @Query("SELECT h FROM HistoriqueApprov h WHERE h.equipementId = :equipementId AND h.structureId = :structureId AND h.deleteAt IS NULL ORDER BY CASE WHEN h.perimeAt IS NULL THEN 1 ELSE 0 END ASC, h.perimeAt ASC NULLS LAST, h.createAt ASC")
    List<HistoriqueApprov> findForStockAllocationOrderByFefo(
            @Param("equipementId") String equipementId,
            @Param("structureId") String structureId);

    /**
     * Keeps only lots with perimeAt set, newest createAt first. A Pageable of size 1 limits the
     * list to the latest such lot, and the list is empty when none is dated.
     */
    @Query("SELECT h FROM HistoriqueApprov h WHERE h.equipementId = :equipementId AND h.structureId = :structureId AND h.deleteAt IS NULL AND h.perimeAt IS NOT NULL ORDER BY h.createAt DESC")
    List<HistoriqueApprov> findLatestDatedLotForEquipement(
            @Param("equipementId") String equipementId,
            @Param("structureId") String structureId,
            Pageable pageable);

}
