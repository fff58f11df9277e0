/*
 * Pages through a structure's supplier reports that are not soft-deleted, using a text filter on
 * the author and optional creation-date bounds, and loads one active report by id.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RapportFournisseur;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RapportFournisseurRepository extends JpaRepository<RapportFournisseur, String> {

    /**
     * An empty filter keeps every row, and any other value must appear in faitPar, ignoring case.
     * A null date leaves that bound open, while a given date is compared inclusively against
     * createAt.
     */
    @Query("SELECT r FROM RapportFournisseur r WHERE " +
            "r.structureId = :structureId " +
            "AND r.deleteAt IS NULL " +
            "AND (:filter = '' OR LOWER(r.faitPar) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
            "AND (cast(:startDate as offsetdatetime) IS NULL OR r.createAt >= :startDate) " +
            "AND (cast(:endDate as offsetdatetime) IS NULL OR r.createAt <= :endDate)")
    Page<RapportFournisseur> findAllRapportFournisseurs(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable
    );

    Optional<RapportFournisseur> findByIdAndDeleteAtIsNull(String id);
}
