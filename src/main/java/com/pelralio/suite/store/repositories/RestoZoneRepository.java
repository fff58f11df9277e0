/*
 * Looks up restaurant zones of a tenant, skipping soft-deleted rows: by id, by case-insensitive
 * name, as a page, as a name-sorted list, or across a whole structure.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoZone;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Accès aux zones de restauration.
 * Les requêtes multi-tenant filtrent par {@code structureId} et
 * {@code apiObjetId} et excluent les soft-deleted.
 */
@Repository
public interface RestoZoneRepository extends JpaRepository<RestoZone, String>,
        JpaSpecificationExecutor<RestoZone> {

    /**
     * Empty when the zone is unknown, belongs to another tenant or has deleteAt set.
     */
    Optional<RestoZone> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String id, String structureId, String apiObjetId);

    /**
     * Page des zones actives d'une structure.
     */
    @Query("SELECT z FROM RestoZone z WHERE z.structureId = :structureId "
            + "AND z.apiObjetId = :apiObjetId AND z.deleteAt IS NULL")
    Page<RestoZone> findByStructureIdAndApiObjetIdAndDeleteAtIsNull(
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId,
            Pageable pageable);

    /**
     * Unpaged variant of the paged query, sorted by nom ascending in the JPQL itself.
     */
    @Query("SELECT z FROM RestoZone z WHERE z.structureId = :structureId "
            + "AND z.apiObjetId = :apiObjetId AND z.deleteAt IS NULL "
            + "ORDER BY z.nom ASC")
    List<RestoZone> findAllByStructureIdAndApiObjetIdAndDeleteAtIsNull(
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);

    /**
     * Structure-wide: returns zones of every apiObjetId, in no set order.
     */
    List<RestoZone> findByStructureIdAndDeleteAtIsNull(String structureId);

    /**
     * The match ignores case, so Terrasse and terrasse find the same zone. More than one active
     * match makes the query fail.
     */
    Optional<RestoZone> findByNomIgnoreCaseAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String nom, String structureId, String apiObjetId);
}
