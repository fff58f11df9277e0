package com.pelralio.suite.store.models.enums;

/**
 * Classe comptable (actif, passif, charge, produit, hors bilan).
 */
public enum ClasseComptable {
    /**
     * Each class carries a French label for display. The constant name stays the stable
     * identifier.
     */
    ACTIF("Actif"),
    PASSIF("Passif"),
    CHARGE("Charge"),
    PRODUIT("Produit"),
    HORS_BILAN("Hors bilan");

    private final String label;

    ClasseComptable(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
