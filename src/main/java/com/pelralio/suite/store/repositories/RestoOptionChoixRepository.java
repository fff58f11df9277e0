/*
 * Reads the active choices of an option group and soft-deletes all of them in one bulk JPQL
 * update.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoOptionChoix;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RestoOptionChoixRepository extends JpaRepository<RestoOptionChoix, String> {

    /**
     * Filters by group only, with no tenant columns. Choices are sorted by ordre.
     */
    List<RestoOptionChoix> findByGroupeOptionIdAndDeleteAtIsNullOrderByOrdreAsc(String groupeOptionId);

    /**
     * Returns the number of rows changed. clearAutomatically empties the persistence context
     * afterwards, so choices loaded earlier are not read back stale. As a modifying query, it
     * needs a running transaction.
     */
    @Modifying(clearAutomatically = true)
    @Query("UPDATE RestoOptionChoix c SET c.deleteAt = :now, c.updateAt = :now, c.actif = false "
            + "WHERE c.groupeOptionId = :groupeId AND c.deleteAt IS NULL")
    int softDeleteByGroupeOptionId(@Param("groupeId") String groupeOptionId,
                                  @Param("now") OffsetDateTime now);
}
