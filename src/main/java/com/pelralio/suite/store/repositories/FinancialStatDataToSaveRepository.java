/*
 * Reads saved financial statistics rows for one structure. Callers can get the rows created within
 * a date window, oldest first or newest first, the number of rows not soft-deleted, or the most
 * recent N rows not soft-deleted.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.FinancialStatsDataToSave;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FinancialStatDataToSaveRepository  extends JpaRepository<FinancialStatsDataToSave, String> {



    /**
     * BETWEEN includes both bounds. This query does not test deleteAt, so rows with deleteAt set
     * are returned along with the others.
     */
    @Query("""
    SELECT f
    FROM FinancialStatsDataToSave f
    WHERE f.structureId = :structureId
         AND f.createAt BETWEEN :startDate AND :endDate
    ORDER BY f.createAt ASC
""")
    List<FinancialStatsDataToSave> findByPeriodAsc(
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            @Param("structureId") String structureId
    );


    /**
     * Uses the same filter as findByPeriodAsc, but puts the newest rows first.
     */
    @Query("""
    SELECT f
    FROM FinancialStatsDataToSave f
    WHERE f.structureId = :structureId
         AND f.createAt BETWEEN :startDate AND :endDate
    ORDER BY f.createAt DESC
""")
    List<FinancialStatsDataToSave> findByPeriod(
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            @Param("structureId") String structureId
    );

    /**
     * A row counts only while deleteAt is null. A structure with no rows gives 0.
     */
    @Query("""
    SELECT COUNT(f)
    FROM FinancialStatsDataToSave f
    WHERE f.structureId = :structureId
      AND f.deleteAt IS NULL
""")
    long countActiveByStructureId(@Param("structureId") String structureId);

    /**
     * Native SQL against the financial_stats_data table, so LIMIT can cap the result. For example,
     * n = 3 returns the three newest rows that are not deleted, and n = 0 returns an empty list.
     */
    @Query(value = """
    SELECT *
    FROM financial_stats_data
    WHERE structure_id = :structureId
      AND delete_at IS NULL
    ORDER BY create_at DESC
    LIMIT :n
""", nativeQuery = true)
    List<FinancialStatsDataToSave> findLastN(@Param("structureId") String structureId, @Param("n") int n);





}
