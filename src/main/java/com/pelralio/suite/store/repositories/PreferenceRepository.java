/*
 * Reads preferences that are not soft-deleted: by id or id set, by structure and creation period,
 * or by name within a structure and API object, plus specification queries. The active list is
 * ranked by priority, then by name.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Preference;

import java.time.OffsetDateTime;
import java.util.Collection;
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
public interface PreferenceRepository extends JpaRepository<Preference, String>, JpaSpecificationExecutor<Preference> {
    Optional<Preference> findByIdAndDeleteAtIsNull(String id);
    List<Preference> findByIdInAndDeleteAtIsNull(Collection<String> ids);
    boolean existsByIdAndDeleteAtIsNull(String id);

    /**
     * Both dates are inclusive, and pages contain only the structure's live preferences.
     */
    @Query("SELECT p FROM Preference p WHERE p.structureId = :structureId AND p.deleteAt IS NULL AND p.createAt BETWEEN :startDate AND :endDate")
    Page<Preference> findAllByStructureIdAndCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * Because the result is an Optional, a second live match on name, structure and API object
     * makes the query throw.
     */
    @Query("SELECT p FROM Preference p WHERE p.nom = :nom AND p.structureId = :structureId AND p.apiObjetId = :apiObjetId AND p.deleteAt IS NULL")
    Optional<Preference> findByNomAndStructureIdAndApiObjetId(
            @Param("nom") String nom,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);

    /**
     * A null actif counts as active. Rows are sorted by priority ascending with ties broken by
     * nom, so priorities 2, 1, 1 with names B, C, A come back as A, C, B.
     */
    @Query("SELECT p FROM Preference p WHERE p.structureId = :structureId AND p.deleteAt IS NULL AND (p.actif IS NULL OR p.actif = true) ORDER BY p.priority ASC, p.nom ASC")
    List<Preference> findAllActiveByStructureId(@Param("structureId") String structureId);
}
