/*
 * Looks up DepartementStructureid link rows by user, departement or apiObjetId, and finds the one
 * row tying a user, structure and departement together.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.DepartementStructureid;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DepartementStructureidRepository extends JpaRepository<DepartementStructureid, String> {
    List<DepartementStructureid> findByUserId(String userId);

    List<DepartementStructureid> findByDepartementId(String departementId);

    List<DepartementStructureid> findByApiObjetId(String apiObjetId);

    /**
     * Returns Optional, so the user, structure and departement triple must match at most one row;
     * a second match makes the query throw.
     */
    @Query("SELECT d FROM DepartementStructureid d WHERE d.userId = :userId AND d.structureId = :structureId AND d.departementId = :departementId")
    Optional<DepartementStructureid> findByUserIdAndStructureIdAndDepartementId(
        @Param("userId") String userId,
        @Param("structureId") String structureId,
        @Param("departementId") String departementId
    );
}
