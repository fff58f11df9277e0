/*
 * Reads a structure's sales reports that are not soft-deleted. It offers a page with optional date
 * bounds, a page within a required inclusive date range, one report by id, and a user's open cash
 * sessions with the oldest opening first. A session counts as open while its closing date is null.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RapportVente;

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
public interface RapportVenteRepository extends JpaRepository<RapportVente, String>, JpaSpecificationExecutor<RapportVente> {

	/**
	 * Narrowing uses only the structure and the two dates. A null date removes that bound, and
	 * with both null the page holds all active sales reports of the structure.
	 */
	@Query("SELECT r FROM RapportVente r WHERE " +
	        "r.structureId = :structureId " +
	        "AND r.deleteAt IS NULL " +
	        "AND (cast(:startDate as offsetdatetime)  IS NULL OR r.createAt >= cast(:startDate as offsetdatetime) ) " +
	        "AND (cast(:endDate as offsetdatetime) IS NULL OR r.createAt <= cast(:endDate as offsetdatetime) )")
	Page<RapportVente> findAllRapportVentes(
	        @Param("structureId") String structureId,
	        @Param("filter") String filter,
	        @Param("startDate") OffsetDateTime startDate,
	        @Param("endDate") OffsetDateTime endDate,
	        Pageable pageable);

    /**
     * Both bounds are required and included by BETWEEN, so a report created exactly at endDate is
     * returned. The structure id comes after the dates.
     */
    @Query("SELECT r FROM RapportVente r WHERE " +
                 "r.structureId = :structureId " +
                 "AND r.deleteAt IS NULL " +
                 "AND r.createAt BETWEEN cast(:startDate as offsetdatetime)  AND cast(:endDate as offsetdatetime) ")
    Page<RapportVente> findAllRapportVentesByCreateDateBetween(
    		@Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            @Param("structureId") String structureId,
            Pageable pageable);

    /**
     * Returns empty for an id whose report is soft-deleted.
     */
    Optional<RapportVente> findByIdAndDeleteAtIsNull(String id);

    /**
     * Trouve les caisses encore ouvertes d'un utilisateur dans une structure,
     * les plus anciennes d'abord.
     */
    @Query("SELECT r FROM RapportVente r WHERE " +
            "r.userId = :userId " +
            "AND r.structureId = :structureId " +
            "AND r.deleteAt IS NULL " +
            "AND r.dateFermetureCaisse IS NULL " +
            "ORDER BY r.dateOuvertureCaisse ASC")
    List<RapportVente> findRapportsVenteOuvertsByUserId(
            @Param("userId") String userId,
            @Param("structureId") String structureId);
}
