/*
 * Finds active shots, meaning rows with a null deleteAt, by one drink, a batch of drinks, id or
 * structure. None of the queries filter by apiObjetId.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Shot;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ShotRepository extends JpaRepository<Shot, String> {

    List<Shot> findByBoissonIdAndDeleteAtIsNull(String boissonId);

    /**
     * Batch form of the single-drink lookup, so many boissonIds need one query instead of one
     * each.
     */
    @Query("SELECT s FROM Shot s WHERE s.boissonId IN :boissonIds AND s.deleteAt IS NULL")
    List<Shot> findByBoissonIdInAndDeleteAtIsNull(@Param("boissonIds") Collection<String> boissonIds);

    /**
     * Id lookup with no tenant filter. A soft-deleted shot gives an empty Optional.
     */
    Optional<Shot> findByIdAndDeleteAtIsNull(String id);

    @Query("SELECT s FROM Shot s WHERE s.structureId = :structureId AND s.deleteAt IS NULL")
    List<Shot> findActiveByStructureId(@Param("structureId") String structureId);

}
