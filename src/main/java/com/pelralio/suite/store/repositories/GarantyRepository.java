/*
 * Reads Garanty rows that are not soft-deleted. It can find one by id, list all of a structure,
 * page them with a text filter or a creation-date window, and resolve one by exact titre,
 * structure and apiObjetId.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Garanty;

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
public interface GarantyRepository extends JpaRepository<Garanty, String>, JpaSpecificationExecutor<Garanty> {


    /**
     * Returns empty when the id exists but the row is soft-deleted.
     */
    Optional<Garanty> findByIdAndDeleteAtIsNull(String id);
    /**
     * Returns the unpaged list of active rows for the structure.
     */
    @Query("SELECT g FROM Garanty g WHERE g.structureId = :structureId AND g.deleteAt IS NULL")
    List<Garanty> findActiveByStructureId(@Param("structureId") String structureId);

    /**
     * A null or empty filter returns every active row. Otherwise titre or description must contain
     * the filter, ignoring case; for example "an" matches titre "Annual".
     */
    @Query("SELECT g FROM Garanty g WHERE g.structureId = :structureId AND g.deleteAt IS NULL AND (:filter IS NULL OR :filter = '' OR LOWER(g.titre) LIKE LOWER(CONCAT('%', :filter, '%')) OR LOWER(g.description) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Garanty> findAllByStructureIdAndDeleteAtIsNull(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            Pageable pageable
    );

    /**
     * This variant has no text filter. The only condition beyond structure and deletion is the
     * inclusive createAt window.
     */
    @Query("SELECT g FROM Garanty g WHERE g.structureId = :structureId AND g.deleteAt IS NULL AND g.createAt BETWEEN :startDate AND :endDate")
    Page<Garanty> findAllByStructureIdAndCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable
    );

    /**
     * Matches titre exactly. More than one active match makes Spring Data throw rather than return
     * an Optional.
     */
    @Query("SELECT g FROM Garanty g WHERE g.titre = :titre AND g.structureId = :structureId AND g.apiObjetId = :apiObjetId AND g.deleteAt IS NULL")
    Optional<Garanty> findByTitreAndStructureIdAndApiObjetId(
            @Param("titre") String titre,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId
    );

}
