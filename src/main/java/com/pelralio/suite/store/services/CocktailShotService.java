/*
 * Covers a cocktail's shot lines: reading them by cocktail id, replacing the whole composition
 * from request lines tied to a structure and user, and soft deletion by cocktail id.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.CocktailShot;
import com.pelralio.suite.store.models.CreateCocktailRequest;

import java.util.List;

public interface CocktailShotService {

    List<CocktailShot> findByCocktailId(final String cocktailId);

    void replaceCocktailComposition(
            final String cocktailId,
            final String structureId,
            final String userId,
            final List<CreateCocktailRequest.CocktailShotLine> lines);

    void softDeleteByCocktailId(final String cocktailId);
}
