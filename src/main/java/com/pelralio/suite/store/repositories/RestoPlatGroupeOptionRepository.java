/*
 * Manages the links between a dish and its option groups: it reads the active links of a dish
 * sorted by ordre and soft-deletes them all at once.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoPlatGroupeOption;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Neither query filters by structureId or apiObjetId. The soft delete stamps deleteAt and updateAt
 * with the given instant, leaves other columns untouched, returns the affected row count and
 * clears the persistence context afterwards.
 */
@Repository
public interface RestoPlatGroupeOptionRepository extends JpaRepository<RestoPlatGroupeOption, String> {

    /** Liaisons actives d'un plat, ordonnées par champ {@code ordre}. */
    List<RestoPlatGroupeOption> findByPlatIdAndDeleteAtIsNullOrderByOrdreAsc(String platId);

    /**
     * Soft-delete des liaisons actives d'un plat.
     */
    @Modifying(clearAutomatically = true)
    @Query("UPDATE RestoPlatGroupeOption l SET l.deleteAt = :now, l.updateAt = :now "
            + "WHERE l.platId = :platId AND l.deleteAt IS NULL")
    int softDeleteByPlatId(@Param("platId") String platId,
                           @Param("now") OffsetDateTime now);
}
