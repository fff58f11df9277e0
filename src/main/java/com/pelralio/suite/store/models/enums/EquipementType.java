/*
 * Pairs each equipment type with a display label returned by getDisplayName, and the label does
 * not always match the constant name.
 */
package com.pelralio.suite.store.models.enums;

/**
 * Type réel de l'équipement.
 */
public enum EquipementType {
    PRODUIT("Produit"),
    SERVICE("Service"),
    FORFAITS("Forfaits"),
    COMPLEMENTS("COMPLMENTS"),
    /**
     * SERVICE_DIRECT displays as Ephemere, so searching by label and searching by name() give
     * different strings.
     */
    SERVICE_DIRECT("Ephemere"),
    DEVIS_SERVICE_DIRECT("Devis_Ephemere"),
    PLAT("Plat"),
    BOISSON("Boisson"),
    COCKTAIL("Cocktail"),
    ACCOMPAGNEMENT("Accompagnement"),
    SUPPLEMENT("Supplement"),
    EMBALLAGE("Emballage");

    private final String displayName;

    EquipementType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
