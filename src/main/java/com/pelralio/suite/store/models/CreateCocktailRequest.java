/*
 * Groups a cocktail Equipement with its shot lines and an Equipement list in one Lombok request
 * object.
 */
package com.pelralio.suite.store.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CreateCocktailRequest {
    private Equipement cocktail;
    private List<CocktailShotLine> shots;
    private List<Equipement> equipements;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class CocktailShotLine {
        /**
         * Each line names a shot by id; its quantity is a boxed Double, so it may be null.
         */
        private String shotId;
        private Double qteSelectionne;
    }
}
