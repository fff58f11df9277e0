/*
 * Serves supply reports of a structure while hiding soft-deleted rows, and reads the structure's
 * VAT rate through a native query on the structure table. The native search always needs the
 * structure id. Every other filter is switched off when null, and the text, supplier and user
 * filters are also off when empty. The text filter looks for a lower-cased substring in titre,
 * fait_par or fournisseur, so "lait" finds a title "Achat LAIT". Its countQuery repeats the same
 * WHERE without ORDER BY, so a change to one filter must be made in both or page totals drift from
 * page contents.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RapportApprovisionnement;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * JpaSpecificationExecutor lets callers run criteria queries beyond the named methods. The native
 * search joins strings with || and casts to TIMESTAMPTZ, so it only runs on a database that
 * accepts that syntax. COALESCE(s.tva, 0) in the VAT lookup only applies when a structure row with
 * that id exists.
 */
@Repository
public interface RapportApprovisionnementRepository extends JpaRepository<RapportApprovisionnement, String>, JpaSpecificationExecutor<RapportApprovisionnement> {

    // Native query pour gérer les filtres optionnels et la pagination
    @Query(
            value = "SELECT r.* FROM rapport_approvisionnement r " +
            "WHERE r.structure_id = :structureId " +
            "AND r.delete_at IS NULL " +
            "AND (COALESCE(:filter, '') = '' OR LOWER(CAST(r.titre AS TEXT)) LIKE LOWER('%' || COALESCE(:filter, '') || '%') " +
            "OR LOWER(CAST(r.fait_par AS TEXT)) LIKE LOWER('%' || COALESCE(:filter, '') || '%') " +
            "OR LOWER(CAST(r.fournisseur AS TEXT)) LIKE LOWER('%' || COALESCE(:filter, '') || '%')) " +
            "AND (COALESCE(:fournisseurId, '') = '' OR r.fournisseur_id = :fournisseurId) " +
            "AND (COALESCE(:filterUserId, '') = '' OR r.user_id = :filterUserId) " +
            "AND (cast(:startDate as TIMESTAMPTZ) IS NULL OR r.create_at >= cast(:startDate as TIMESTAMPTZ)) " +
            "AND (cast(:endDate as TIMESTAMPTZ) IS NULL OR r.create_at <= cast(:endDate as TIMESTAMPTZ)) " +
            "ORDER BY r.create_at DESC",
            countQuery = "SELECT COUNT(*) FROM rapport_approvisionnement r " +
            "WHERE r.structure_id = :structureId " +
            "AND r.delete_at IS NULL " +
            "AND (COALESCE(:filter, '') = '' OR LOWER(CAST(r.titre AS TEXT)) LIKE LOWER('%' || COALESCE(:filter, '') || '%') " +
            "OR LOWER(CAST(r.fait_par AS TEXT)) LIKE LOWER('%' || COALESCE(:filter, '') || '%') " +
            "OR LOWER(CAST(r.fournisseur AS TEXT)) LIKE LOWER('%' || COALESCE(:filter, '') || '%')) " +
            "AND (COALESCE(:fournisseurId, '') = '' OR r.fournisseur_id = :fournisseurId) " +
            "AND (COALESCE(:filterUserId, '') = '' OR r.user_id = :filterUserId) " +
            "AND (cast(:startDate as TIMESTAMPTZ) IS NULL OR r.create_at >= cast(:startDate as TIMESTAMPTZ)) " +
            "AND (cast(:endDate as TIMESTAMPTZ) IS NULL OR r.create_at <= cast(:endDate as TIMESTAMPTZ))",
            nativeQuery = true
    )
    Page<RapportApprovisionnement> findAllRapportApprovisionnements(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            @Param("fournisseurId") String fournisseurId,
            @Param("filterUserId") String filterUserId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable
    );
    
    /**
     * Both bounds are required and BETWEEN includes them, so a report created exactly at endDate
     * is kept. The structure id is the third argument here, after the dates, unlike the native
     * search.
     */
    @Query("SELECT r FROM RapportApprovisionnement r WHERE " +
            "r.structureId = :structureId " +
            "AND r.deleteAt IS NULL " +
            "AND r.createAt BETWEEN cast(:startDate as offsetdatetime) AND cast(:endDate as offsetdatetime)")
     Page<RapportApprovisionnement> findAllRapportApprovisionnementsByCreateDateBetween(
             @Param("startDate") OffsetDateTime startDate,
             @Param("endDate") OffsetDateTime endDate,
             @Param("structureId") String structureId,
             Pageable pageable);

    /**
     * Récupère la TVA de la structure (0 si non renseignée).
     */
    @Query(value = "SELECT COALESCE(s.tva, 0) FROM structure s WHERE s.id = :structureId LIMIT 1", nativeQuery = true)
    Double findStructureTva(@Param("structureId") String structureId);

    /**
     * An id whose report has deleteAt set gives an empty Optional.
     */
    Optional<RapportApprovisionnement> findByIdAndDeleteAtIsNull(String id);

    /**
     * Looks up by supplier payment across all structures. With an Optional result, more than one
     * active match makes Spring Data throw instead of choosing one.
     */
    Optional<RapportApprovisionnement> findByPaiementFournisseurIdAndDeleteAtIsNull(String paiementFournisseurId);
}
