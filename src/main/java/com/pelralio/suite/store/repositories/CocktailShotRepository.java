/*
 * Loads the non-deleted shots of one cocktail or of several cocktails at once.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CocktailShot;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CocktailShotRepository extends JpaRepository<CocktailShot, String> {
    /**
     * Returns an empty list when the cocktail has no live shots.
     */
    List<CocktailShot> findByCocktailIdAndDeleteAtIsNull(String cocktailId);

    /**
     * The rows are not ordered or grouped, so callers rely on each row's cocktailId to tell which
     * cocktail it belongs to.
     */
    @Query("SELECT cs FROM CocktailShot cs WHERE cs.cocktailId IN :ids AND cs.deleteAt IS NULL")
    List<CocktailShot> findByCocktailIdInAndDeleteAtIsNull(@Param("ids") List<String> ids);
}
