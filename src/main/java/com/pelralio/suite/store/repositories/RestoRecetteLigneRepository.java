/*
 * Reads the active recipe lines of a dish, sorted by ordre, and soft-deletes them in bulk by
 * stamping deleteAt and updateAt with a given instant.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoRecetteLigne;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Both queries key on platId alone, with no tenant columns. The bulk update returns how many lines
 * it changed and clears the persistence context afterwards.
 */
@Repository
public interface RestoRecetteLigneRepository extends JpaRepository<RestoRecetteLigne, String> {

    /** Lignes actives d'une recette, ordonnées par {@code ordre}. */
    List<RestoRecetteLigne> findByPlatIdAndDeleteAtIsNullOrderByOrdreAsc(String platId);

    /** Soft-delete massif des lignes actives d'une recette. */
    @Modifying(clearAutomatically = true)
    @Query("UPDATE RestoRecetteLigne r SET r.deleteAt = :now, r.updateAt = :now "
            + "WHERE r.platId = :platId AND r.deleteAt IS NULL")
    int softDeleteByPlatId(@Param("platId") String platId,
                           @Param("now") OffsetDateTime now);
}
