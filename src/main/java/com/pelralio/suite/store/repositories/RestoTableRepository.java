/*
 * Queries restaurant tables, mostly within a structureId and apiObjetId pair and only among rows
 * whose deleteAt is null. Besides lookups by id, batch of ids, zone, name, status, parent table
 * and active flag, it offers a PESSIMISTIC_WRITE read that locks the table row until the calling
 * transaction ends, and a count of a zone's tables. Some finders narrow by structureId alone or by
 * status alone, so they span more than one apiObjetId or structure.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.enums.StatutTable;

import jakarta.persistence.LockModeType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Accès aux tables de restauration. Les requêtes multi-tenant filtrent toujours
 * par {@code structureId} et {@code apiObjetId}.
 */
@Repository
public interface RestoTableRepository extends JpaRepository<RestoTable, String>,
        JpaSpecificationExecutor<RestoTable> {

    /**
     * Plain read without a lock. Empty for unknown, foreign or soft-deleted tables.
     */
    Optional<RestoTable> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String id, String structureId, String apiObjetId);

    /**
     * Collection overload of the batch lookup. Ids not found or outside the tenant are left out
     * silently, so the result can be shorter than the input.
     */
    List<RestoTable> findByIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            Collection<String> ids, String structureId, String apiObjetId);

    /** Lecture de la table avec verrou pessimiste en écriture. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("SELECT t FROM RestoTable t WHERE t.id = :id AND t.structureId = :structureId "
            + "AND t.apiObjetId = :apiObjetId AND t.deleteAt IS NULL")
    Optional<RestoTable> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullForUpdate(
            @Param("id") String id,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);

    /**
     * Matches the status across every structure and apiObjetId, since no tenant column is in the
     * query.
     */
    List<RestoTable> findByStatutAndDeleteAtIsNull(StatutTable statut);

    /** Tables actives d'une zone. */
    @Query("SELECT t FROM RestoTable t WHERE t.zoneId = :zoneId "
            + "AND t.structureId = :structureId AND t.apiObjetId = :apiObjetId "
            + "AND t.deleteAt IS NULL")
    List<RestoTable> findByZoneIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            @Param("zoneId") String zoneId,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);

    /**
     * The name match ignores case and is limited to one zone, so two zones may each hold a table
     * of the same name. Several matches in one zone make the Optional query fail.
     */
    Optional<RestoTable> findByNomIgnoreCaseAndZoneIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String nom, String zoneId, String structureId, String apiObjetId);

    /**
     * Compte les tables actives d'une zone.
     */
    @Query("SELECT COUNT(t) FROM RestoTable t WHERE t.zoneId = :zoneId "
            + "AND t.structureId = :structureId AND t.apiObjetId = :apiObjetId "
            + "AND t.deleteAt IS NULL")
    long countByZoneIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            @Param("zoneId") String zoneId,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);

    /**
     * Returns only actif tables of a structure, for any apiObjetId, sorted by name.
     */
    List<RestoTable> findByStructureIdAndActifTrueAndDeleteAtIsNullOrderByNomAsc(
            String structureId);

    /**
     * Ignores apiObjetId and matches the id within the structure only.
     */
    Optional<RestoTable> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * List overload of the Collection lookup. Java picks this one for a List argument, and both
     * run the same derived query.
     */
    List<RestoTable> findByIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            List<String> ids, String structureId, String apiObjetId);

    /** Tables filles actives d'une table parente. */
    @Query("SELECT t FROM RestoTable t WHERE t.tableParenteId = :parentId "
            + "AND t.structureId = :structureId AND t.apiObjetId = :apiObjetId "
            + "AND t.deleteAt IS NULL")
    List<RestoTable> findByTableParenteIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            @Param("parentId") String parentId,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);
}
