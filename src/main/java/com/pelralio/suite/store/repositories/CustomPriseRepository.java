/*
 * Queries the custom price tiers (CustomPrise) attached to an equipement, always excluding
 * soft-deleted rows whose deleteAt is set. Results come paged, as a full list, filtered by an
 * exact qteMin, or by id.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CustomPrise;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomPriseRepository extends JpaRepository<CustomPrise, String> {

    /**
     * Same filter as the list query below, but returned one page at a time through the Pageable
     * argument.
     */
    @Query("SELECT cp FROM CustomPrise cp WHERE cp.equipementId = :equipementId AND cp.deleteAt IS NULL")
    Page<CustomPrise> findAllByEquipementIdAndDeleteAtIsNull(@Param("equipementId") String equipementId,
                                                             Pageable pageable);

    @Query("SELECT cp FROM CustomPrise cp WHERE cp.equipementId = :equipementId AND cp.deleteAt IS NULL")
    List<CustomPrise> getAllCustomPrisesByEquipementIdAndDeleteAtIsNull(@Param("equipementId") String equipementId);

    /**
     * Matches qteMin by equality with the given quantity, not as a lower bound: a qte of 5.0
     * returns only tiers whose qteMin is exactly 5.0.
     */
    @Query("SELECT cp FROM CustomPrise cp WHERE cp.equipementId = :equipementId AND cp.qteMin = :qte AND cp.deleteAt IS NULL")
    List<CustomPrise> returCustomPrisesByQte(@Param("equipementId") String equipementId, @Param("qte") Double qte);

    Optional<CustomPrise> findByIdAndDeleteAtIsNull(String id);

    /**
     * Bulk-load the non-deleted custom prices of many equipements in one
     * query instead of N.
     */
    @Query("SELECT cp FROM CustomPrise cp WHERE cp.equipementId IN :ids AND cp.deleteAt IS NULL")
    List<CustomPrise> findByEquipementIdInAndDeleteAtIsNull(@Param("ids") List<String> ids);
}
