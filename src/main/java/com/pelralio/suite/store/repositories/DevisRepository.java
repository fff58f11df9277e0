/*
 * Spring Data JPA repository for DevisClient quotes with String ids. Most finders return the
 * quotes of one structure whose deleteAt is unset. One search instead covers quotes whose deleteAt
 * is set.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.DevisClient;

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
public interface DevisRepository extends JpaRepository<DevisClient, String>, JpaSpecificationExecutor<DevisClient> {
    /**
     * Empty when the id is missing or the quote's deleteAt is set.
     */
    Optional<DevisClient> findByIdAndDeleteAtIsNull(String id);

    @Query("SELECT d FROM DevisClient d WHERE d.structureId = :structureId AND d.deleteAt IS NULL")
    Page<DevisClient> findAllByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId, Pageable pageable);

    /**
     * createAt window with BETWEEN, both bounds inclusive.
     */
    @Query("SELECT dc FROM DevisClient dc WHERE dc.structureId = :structureId AND dc.deleteAt IS NULL AND dc.createAt BETWEEN :startDate AND :endDate")
    Page<DevisClient> findAllByStructureIdAndCreateDateBetween(@Param("structureId") String structureId, @Param("startDate") OffsetDateTime startDate, @Param("endDate") OffsetDateTime endDate, Pageable pageable);

    @Query("SELECT dc FROM DevisClient dc WHERE dc.clientId = :clientId AND dc.structureId = :structureId AND dc.deleteAt IS NULL")
    Page<DevisClient> findAllByClientIdAndStructureIdAndDeleteAtIsNull(@Param("clientId") String clientId, @Param("structureId") String structureId, Pageable pageable);

    /**
     * Unlike the other finders, this one returns only quotes whose deleteAt is set. A null or
     * empty filter disables the label test; otherwise a case-insensitive substring match on label
     * applies. If either date is null the date test is skipped entirely, so a window open on one
     * side sets no date limit at all. The casts give the possibly null parameters an explicit type
     * for the IS NULL tests.
     */
    @Query("SELECT dc FROM DevisClient dc WHERE " +
            "dc.structureId = :structureId AND " +
            "(COALESCE(:filter, '') = '' OR LOWER(dc.label) LIKE LOWER(CONCAT('%', CAST(:filter AS string), '%')))  " +
            "AND dc.deleteAt IS NOT NULL " +
            "AND (cast(:startDate as offsetdatetime) IS NULL OR cast(:endDate as offsetdatetime) IS NULL OR dc.createAt BETWEEN :startDate AND :endDate)")
    Page<DevisClient> findAllByStructureIdAndDeleteAtIsNotNullAndCreateAtBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            @Param("filter") String filter,
            Pageable pageable);
}
