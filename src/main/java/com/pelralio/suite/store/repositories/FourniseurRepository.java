/*
 * Reads Fourniseur rows that are not soft-deleted. It can find one row by id, list all rows of a
 * structure, or return paged lists filtered by free text and, optionally, by a creation-date
 * window. It can also resolve one row by exact name, structure and apiObjetId.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Fourniseur;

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
public interface FourniseurRepository extends JpaRepository<Fourniseur, String>, JpaSpecificationExecutor<Fourniseur> {

    Optional<Fourniseur> findByIdAndDeleteAtIsNull(String id);

    /**
     * Returns every active row at once, with no paging.
     */
    @Query("SELECT f FROM Fourniseur f WHERE f.structureId = :structureId AND f.deleteAt IS NULL")
    List<Fourniseur> findAllActiveByStructureId(@Param("structureId") String structureId);


    /**
     * A null or empty filter disables text matching. Otherwise a row matches when nom, phone or
     * adresse contains the filter, ignoring case; for example "ab" matches nom "Cabinet". A null
     * column makes its LIKE unknown, so only the other columns can match that row.
     */
    @Query("SELECT f FROM Fourniseur f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND (:filter IS NULL OR :filter = '' OR LOWER(f.nom) LIKE LOWER(CONCAT('%', :filter, '%')) OR LOWER(f.phone) LIKE LOWER(CONCAT('%', :filter, '%')) OR LOWER(f.adresse) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Fourniseur> findAllByStructureIdAndDeleteAtIsNull(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            Pageable pageable
    );


    /**
     * Applies the same text filter as the paged query above and also requires createAt between
     * both inclusive bounds.
     */
    @Query("SELECT f FROM Fourniseur f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND f.createAt BETWEEN :startDate AND :endDate AND (:filter IS NULL OR :filter = '' OR LOWER(f.nom) LIKE LOWER(CONCAT('%', :filter, '%')) OR LOWER(f.phone) LIKE LOWER(CONCAT('%', :filter, '%')) OR LOWER(f.adresse) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Fourniseur> findAllByStructureIdAndCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            @Param("filter") String filter,
            Pageable pageable
    );


    /**
     * Compares nom exactly, with no lowercasing. If several active rows match, Spring Data throws
     * instead of picking one.
     */
    @Query("SELECT f FROM Fourniseur f WHERE f.nom = :name AND f.structureId = :structureId AND f.apiObjetId = :apiObjetId AND f.deleteAt IS NULL")
    Optional<Fourniseur> findByNameAndStructureIdAndApiObjetId(
            @Param("name") String name,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId
    );

}
