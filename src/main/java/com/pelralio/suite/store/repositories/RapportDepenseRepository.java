/*
 * Pages through a structure's expense reports that are not soft-deleted, either with optional date
 * bounds or within a required inclusive date range, and loads one active report by id.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RapportDepense;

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
public interface RapportDepenseRepository extends JpaRepository<RapportDepense, String>, JpaSpecificationExecutor<RapportDepense> {

    /**
     * Only the structure and the dates narrow the result. A null startDate or endDate leaves that
     * side open, so passing both as null returns every active expense report of the structure.
     */
    @Query("SELECT r FROM RapportDepense r WHERE " +
            "r.structureId = :structureId " +
            "AND r.deleteAt IS NULL " +
            "AND (cast(:startDate as offsetdatetime)  IS NULL OR r.createAt >= cast(:startDate as offsetdatetime) ) " +
            "AND (cast(:endDate as offsetdatetime) IS NULL OR r.createAt <= cast(:endDate as offsetdatetime) )")
    Page<RapportDepense> findAllRapportDepenses(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * Both dates are required here and BETWEEN includes each bound. The structure id is the third
     * argument.
     */
    @Query("SELECT r FROM RapportDepense r WHERE " +
            "r.structureId = :structureId " +
            "AND r.deleteAt IS NULL " +
            "AND r.createAt BETWEEN cast(:startDate as offsetdatetime)  AND cast(:endDate as offsetdatetime) ")
    Page<RapportDepense> findAllRapportDepensesByCreateDateBetween(
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            @Param("structureId") String structureId,
            Pageable pageable);

    /**
     * Soft-deleted expense reports count as not found.
     */
    Optional<RapportDepense> findByIdAndDeleteAtIsNull(String id);
}
