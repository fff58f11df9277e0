/*
 * Pages through a structure's promo-code reports that are not soft-deleted, either filtered by
 * author text with optional date bounds or within a required inclusive date range, and loads one
 * active report by id.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RapportCodePromo;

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
public interface RapportCodePromoRepository extends JpaRepository<RapportCodePromo, String>, JpaSpecificationExecutor<RapportCodePromo> {

    /**
     * A null or empty filter keeps every row; otherwise faitPar must contain it, ignoring case, so
     * "adm" matches "Admin caisse". A null startDate or endDate leaves that side of the range
     * open.
     */
    @Query("SELECT r FROM RapportCodePromo r WHERE " +
            "r.structureId = :structureId " +
            "AND r.deleteAt IS NULL " +
            "AND (:filter IS NULL OR :filter = '' OR LOWER(r.faitPar) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
            "AND (cast(:startDate as offsetdatetime)  IS NULL OR r.createAt >= cast(:startDate as offsetdatetime) ) " +
            "AND (cast(:endDate as offsetdatetime) IS NULL OR r.createAt <= cast(:endDate as offsetdatetime) )")
    Page<RapportCodePromo> findAllRapportCodePromos(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * Both bounds are required and inclusive. Parameters come dates first, then the structure id,
     * unlike the filtered search.
     */
    @Query("SELECT r FROM RapportCodePromo r WHERE " +
            "r.structureId = :structureId " +
            "AND r.deleteAt IS NULL " +
            "AND r.createAt BETWEEN cast(:startDate as offsetdatetime)  AND cast(:endDate as offsetdatetime) ")
    Page<RapportCodePromo> findAllRapportCodePromosByCreateDateBetween(
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            @Param("structureId") String structureId,
            Pageable pageable);

    /**
     * A report that exists but is soft-deleted gives an empty Optional.
     */
    Optional<RapportCodePromo> findByIdAndDeleteAtIsNull(String id);
}
