/*
 * Reads a structure's prospect qualifications that are not soft-deleted, ranked by ascending
 * priority, either as one full list or as a single page.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ProspectQualification;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProspectQualificationRepository extends JpaRepository<ProspectQualification, String> {

    /**
     * Rows with a non-null deleteAt are left out, and lower priority values come first, so
     * priority 1 is listed before priority 2.
     */
    @Query("SELECT q FROM ProspectQualification q WHERE q.structureId = :structureId AND q.deleteAt IS NULL ORDER BY q.priority ASC")
    List<ProspectQualification> findAllByStructureId(@Param("structureId") String structureId);

    /**
     * Uses the same filter and order as findAllByStructureId, and the Pageable only cuts that
     * ordered result into pages.
     */
    @Query("SELECT q FROM ProspectQualification q WHERE q.structureId = :structureId AND q.deleteAt IS NULL ORDER BY q.priority ASC")
    Page<ProspectQualification> findAllByStructureIdPaged(@Param("structureId") String structureId, Pageable pageable);
}
