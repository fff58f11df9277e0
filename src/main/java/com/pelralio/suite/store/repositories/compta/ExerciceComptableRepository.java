/*
 * Manages accounting exercises (fiscal periods) per structure and ignores soft-deleted rows.
 * Besides lookups by status and by a date inside the period, two overlap checks let callers refuse
 * a period that would intersect an existing one.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ExerciceComptable;

import java.time.LocalDate;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ExerciceComptableRepository extends JpaRepository<ExerciceComptable, String> {

    /**
     * Newest exercise first, by start date.
     */
    Page<ExerciceComptable> findAllByStructureIdAndDeleteAtIsNullOrderByDateDebutDesc(
            String structureId, Pageable pageable);

    /**
     * Returns an Optional, so it expects at most one live exercise with this status per structure.
     */
    Optional<ExerciceComptable> findByStructureIdAndStatutAndDeleteAtIsNull(String structureId, String statut);

    boolean existsByStructureIdAndStatutAndDeleteAtIsNull(String structureId, String statut);

    /**
     * Both bounds are inclusive, so the first and last days belong to the exercise. A single
     * result is expected; the overlap checks below are what keep periods from sharing a date.
     */
    @Query("""
            SELECT e FROM ExerciceComptable e WHERE e.structureId = :structureId AND e.deleteAt IS NULL
            AND e.dateDebut <= :date AND e.dateFin >= :date
            """)
    Optional<ExerciceComptable> findByStructureIdAndDateContaining(
            @Param("structureId") String structureId, @Param("date") LocalDate date);

    /**
     * Two inclusive ranges intersect when each starts on or before the other's end. A new period
     * starting on the day an existing one ends therefore counts as an overlap.
     */
    @Query("""
            SELECT COUNT(e) > 0 FROM ExerciceComptable e WHERE e.structureId = :structureId AND e.deleteAt IS NULL
            AND e.dateDebut <= :dateFin AND e.dateFin >= :dateDebut
            """)
    boolean existsOverlap(@Param("structureId") String structureId,
                          @Param("dateDebut") LocalDate dateDebut,
                          @Param("dateFin") LocalDate dateFin);

    /**
     * Same test for updates: the edited exercise's own id is skipped, so it is not compared
     * against its current dates.
     */
    @Query("""
            SELECT COUNT(e) > 0 FROM ExerciceComptable e WHERE e.structureId = :structureId AND e.deleteAt IS NULL
            AND e.id <> :excludeId AND e.dateDebut <= :dateFin AND e.dateFin >= :dateDebut
            """)
    boolean existsOverlapExcluding(@Param("structureId") String structureId,
                                   @Param("dateDebut") LocalDate dateDebut,
                                   @Param("dateFin") LocalDate dateFin,
                                   @Param("excludeId") String excludeId);
}
