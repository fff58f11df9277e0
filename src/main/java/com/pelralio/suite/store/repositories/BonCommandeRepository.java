/*
 * Reads orders for one structure through paged JPQL queries, each of which drops soft-deleted rows
 * by requiring deleteAt to be null. The native query uses PostgreSQL jsonb functions to find
 * orders whose equipements JSON array still holds items but which have no row in
 * bon_commande_equipement. It returns their ids oldest first, capped by the given limit, so those
 * orders can be matched against the per-order lines of BonCommandeEquipementRepository.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.BonCommande;
import com.pelralio.suite.store.models.enums.CommandeStatus;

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
public interface BonCommandeRepository extends JpaRepository<BonCommande, String> {

    /**
     * A null or empty filter returns every live order of the structure. Otherwise the filter is a
     * case-insensitive substring match on tableName or panierId, so filter "t1" matches tableName
     * "Table T12".
     */
    @Query("SELECT c FROM BonCommande c WHERE c.structureId = :structureId " +
           "AND (c.deleteAt IS NULL) " +
           "AND (:filter IS NULL OR :filter = '' OR " +
           "LOWER(c.tableName) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
           "LOWER(c.panierId) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<BonCommande> findAllByStructureIdWithFilter(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            Pageable pageable);

    /**
     * Matches the status exactly within the structure; paging and sorting come from the Pageable.
     */
    @Query("SELECT c FROM BonCommande c WHERE c.structureId = :structureId AND c.commandeStatus = :status " +
           "AND (c.deleteAt IS NULL)")
    Page<BonCommande> findAllByStatusAndStructureId(
            @Param("status") CommandeStatus status,
            @Param("structureId") String structureId, Pageable pageable);

    /**
     * BETWEEN includes both bounds, so an order created exactly at endDate is returned.
     */
    @Query("SELECT c FROM BonCommande c WHERE c.structureId = :structureId " +
           "AND c.createAt BETWEEN :startDate AND :endDate " +
           "AND (c.deleteAt IS NULL)")
    Page<BonCommande> findAllByCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * Matches panierId exactly within the structure, so the same cart id in another structure is
     * ignored.
     */
    @Query("SELECT c FROM BonCommande c WHERE c.structureId = :structureId AND c.panierId = :panierId " +
           "AND (c.deleteAt IS NULL)")
    Page<BonCommande> findAllByPanierId(
            @Param("structureId") String structureId,
            @Param("panierId") String panierId,
            Pageable pageable);

    /**
     * Redeclared without a deleteAt condition, so unlike the queries above it also returns
     * soft-deleted orders.
     */
    @Override
    Optional<BonCommande> findById(String id);

    /**
     * Commandes ayant une liste JSON non vide
     * mais aucune ligne dans {@code bon_commande_equipement}.
     */
    @Query(
            value =
                    "SELECT b.id FROM bon_commande b "
                    + "WHERE jsonb_typeof(b.equipements) = 'array' "
                    + "AND jsonb_array_length(b.equipements) > 0 "
                    + "AND NOT EXISTS (SELECT 1 FROM bon_commande_equipement e WHERE e.bon_commande_id = b.id) "
                    + "ORDER BY b.create_at LIMIT :limit",
            nativeQuery = true)
    List<String> findIdsSansLignesNormalisees(@Param("limit") int limit);
}
