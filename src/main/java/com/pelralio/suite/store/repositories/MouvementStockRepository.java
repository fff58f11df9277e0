/*
 * Reads, totals and pages the stock movements of equipment within a structure. Every query except
 * the physical delete skips soft-deleted rows. sumMouvementsSinceDate nets movements created after
 * a given instant into one signed quantity. The paged filters share one optional, inclusive date
 * range on createAt, where a null bound leaves that side open. List finders come in pairs: derived
 * methods return rows unordered, and @Query variants return the same rows newest first.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MouvementStockRepository extends JpaRepository<MouvementStock, String> {
    /**
     * Derived delete: Spring Data loads the matching movements and removes each one physically,
     * soft-deleted ones included. It needs an active transaction.
     */
    void deleteByEquipementId(String equipementId);
    /**
     * Unordered; findAllActiveByEquipementId returns the same rows sorted by createAt, newest
     * first.
     */
    List<MouvementStock> findByEquipementIdAndDeleteAtIsNull(String equipementId);
    /**
     * Unordered; findAllActiveByStructureId returns the same rows newest first.
     */
    List<MouvementStock> findByStructureIdAndDeleteAtIsNull(String structureId);
    /**
     * Returns empty for a soft-deleted movement, even if the id exists.
     */
    Optional<MouvementStock> findByIdAndDeleteAtIsNull(String id);
    
    /**
     * Sorted by createAt descending, so the latest movement comes first.
     */
    @Query("SELECT m FROM MouvementStock m WHERE m.equipementId = :equipementId AND m.deleteAt IS NULL ORDER BY m.createAt DESC")
    List<MouvementStock> findAllActiveByEquipementId(@Param("equipementId") String equipementId);
    
    @Query("SELECT m FROM MouvementStock m WHERE m.structureId = :structureId AND m.deleteAt IS NULL ORDER BY m.createAt DESC")
    List<MouvementStock> findAllActiveByStructureId(@Param("structureId") String structureId);
    
    /**
     * Only REBON movements with raison "resume" match. The rows are sorted newest first and
     * limited to one, so only the latest matching movement is returned.
     */
    @Query("SELECT m FROM MouvementStock m WHERE " +
           "m.equipementId = :equipementId AND " +
           "m.structureId = :structureId AND " +
           "m.employerId = :employerId AND " +
           "m.mouvementType = 'REBON' AND " +
           "m.mouvementRaisonType = 'resume' AND " +
           "m.deleteAt IS NULL " +
           "ORDER BY m.createAt DESC " +
           "LIMIT 1")
    Optional<MouvementStock> findLastRebonByEquipementAndEmployerAndStructure(
            @Param("equipementId") String equipementId,
            @Param("structureId") String structureId,
            @Param("employerId") String employerId);
    
    /**
     * Nets movements made strictly after sinceDate. AJOUT and REBON add quantite, RETRAIT
     * subtracts it, and any other type adds 0. For example, AJOUT 10, RETRAIT 3 and REBON 2 give
     * 9.0. A movement stamped exactly at sinceDate is left out. With no matching rows, COALESCE
     * returns 0 instead of null.
     */
    @Query("SELECT COALESCE(SUM(CASE " +
           "WHEN m.mouvementType = 'AJOUT' THEN m.quantite " +
           "WHEN m.mouvementType = 'RETRAIT' THEN -m.quantite " +
           "WHEN m.mouvementType = 'REBON' THEN m.quantite " +
           "ELSE 0 END), 0) " +
           "FROM MouvementStock m WHERE " +
           "m.equipementId = :equipementId AND " +
           "m.structureId = :structureId AND " +
           "m.deleteAt IS NULL AND " +
           "m.createAt > :sinceDate")
    Double sumMouvementsSinceDate(
            @Param("equipementId") String equipementId,
            @Param("structureId") String structureId,
            @Param("sinceDate") OffsetDateTime sinceDate);

    /**
     * Somme des quantités des mouvements RETRAIT liés à une ligne d'historique d'approvisionnement.
     */
    @Query("SELECT COALESCE(SUM(m.quantite), 0) FROM MouvementStock m WHERE " +
            "m.deleteAt IS NULL AND m.mouvementType = 'RETRAIT' AND m.historiqueApprovId = :historiqueApprovId")
    Double sumRetraitQuantiteByHistoriqueApprovId(@Param("historiqueApprovId") String historiqueApprovId);

    /**
     * Scopes the id lookup to the structure, so the id of a movement from another structure yields
     * empty.
     */
    @Query("SELECT m FROM MouvementStock m WHERE m.id = :id AND m.structureId = :structureId AND m.deleteAt IS NULL")
    Optional<MouvementStock> findByIdAndStructureIdAndDeleteAtIsNull(@Param("id") String id, @Param("structureId") String structureId);
    
    /**
     * Movements of one equipment in one structure, newest first.
     */
    @Query("SELECT m FROM MouvementStock m WHERE m.equipementId = :equipementId AND m.structureId = :structureId AND m.deleteAt IS NULL ORDER BY m.createAt DESC")
    List<MouvementStock> findAllActiveByEquipementIdAndStructureId(@Param("equipementId") String equipementId, @Param("structureId") String structureId);

    /**
     * Paged movements of one raison type in a structure. The cast types the possibly null date
     * parameter for the IS NULL test. A null bound switches off that side of the range, and both
     * bounds are inclusive. For example, a null startDate with endDate E returns every matching
     * movement created up to and including E.
     */
    @Query("SELECT m FROM MouvementStock m WHERE " +
            "m.structureId = :structureId AND " +
            "m.mouvementRaisonType = :mouvementRaisonType AND " +
            "m.deleteAt IS NULL AND " +
            "(cast(:startDate as offsetdatetime) IS NULL OR m.createAt >= :startDate) AND " +
            "(cast(:endDate as offsetdatetime) IS NULL OR m.createAt <= :endDate)")
    Page<MouvementStock> findByMouvementRaisonType(@Param("structureId") String structureId,
                                                    @Param("mouvementRaisonType") MouvementStockRaisonType mouvementRaisonType,
                                                    @Param("startDate") OffsetDateTime startDate,
                                                    @Param("endDate") OffsetDateTime endDate,
                                                    Pageable pageable);

    /**
     * Filtre par liste de types de raison, avec recherche sur le lot, la référence et le motif.
     */
    @Deprecated
    @Query("SELECT m FROM MouvementStock m WHERE " +
            "m.structureId = :structureId AND " +
            "m.deleteAt IS NULL AND " +
            "m.mouvementRaisonType IN :mouvementRaisonTypes AND " +
            "(:filter IS NULL OR :filter = '' OR " +
            "LOWER(m.numeroDeLot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "LOWER(m.reference) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "LOWER(m.motif) LIKE LOWER(CONCAT('%', :filter, '%'))) AND " +
            "(cast(:startDate as offsetdatetime) IS NULL OR m.createAt >= :startDate) AND " +
            "(cast(:endDate as offsetdatetime) IS NULL OR m.createAt <= :endDate)")
    Page<MouvementStock> findByMouvementRaisonTypeList(@Param("structureId") String structureId,
                                                        @Param("mouvementRaisonTypes") List<MouvementStockRaisonType> mouvementRaisonTypes,
                                                        @Param("filter") String filter,
                                                        @Param("startDate") OffsetDateTime startDate,
                                                        @Param("endDate") OffsetDateTime endDate,
                                                        Pageable pageable);

    /**
     * Same structure and date-range rules as findByMouvementRaisonType, filtered on the movement
     * type instead.
     */
    @Query("SELECT m FROM MouvementStock m WHERE " +
            "m.structureId = :structureId AND " +
            "m.mouvementType = :mouvementType AND " +
            "m.deleteAt IS NULL AND " +
            "(cast(:startDate as offsetdatetime) IS NULL OR m.createAt >= :startDate) AND " +
            "(cast(:endDate as offsetdatetime) IS NULL OR m.createAt <= :endDate)")
    Page<MouvementStock> findByMouvementType(@Param("structureId") String structureId,
                                             @Param("mouvementType") MouvementStockType mouvementType,
                                             @Param("startDate") OffsetDateTime startDate,
                                             @Param("endDate") OffsetDateTime endDate,
                                             Pageable pageable);

    /**
     * Both the movement type and the raison type must match, under the same optional inclusive
     * date range.
     */
    @Query("SELECT m FROM MouvementStock m WHERE " +
            "m.structureId = :structureId AND " +
            "m.mouvementType = :mouvementType AND " +
            "m.mouvementRaisonType = :mouvementRaisonType AND " +
            "m.deleteAt IS NULL AND " +
            "(cast(:startDate as offsetdatetime) IS NULL OR m.createAt >= :startDate) AND " +
            "(cast(:endDate as offsetdatetime) IS NULL OR m.createAt <= :endDate)")
    Page<MouvementStock> findByMouvementTypeAndMouvementRaisonType(@Param("structureId") String structureId,
                                                                    @Param("mouvementType") MouvementStockType mouvementType,
                                                                    @Param("mouvementRaisonType") MouvementStockRaisonType mouvementRaisonType,
                                                                    @Param("startDate") OffsetDateTime startDate,
                                                                    @Param("endDate") OffsetDateTime endDate,
                                                                    Pageable pageable);

    /**
     * All live movements of the structure within the optional range. Ordering comes only from
     * pageable.
     */
    @Query("SELECT m FROM MouvementStock m WHERE " +
            "m.structureId = :structureId AND " +
            "m.deleteAt IS NULL AND " +
            "(cast(:startDate as offsetdatetime) IS NULL OR m.createAt >= :startDate) AND " +
            "(cast(:endDate as offsetdatetime) IS NULL OR m.createAt <= :endDate)")
    Page<MouvementStock> findByStructureId(@Param("structureId") String structureId,
                                           @Param("startDate") OffsetDateTime startDate,
                                           @Param("endDate") OffsetDateTime endDate,
                                           Pageable pageable);
}
