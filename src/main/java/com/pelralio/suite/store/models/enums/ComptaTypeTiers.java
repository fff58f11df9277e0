package com.pelralio.suite.store.models.enums;

/**
 * Types de tiers disponibles dans le module de comptabilité générale.
 */
public enum ComptaTypeTiers {

    /**
     * The French label is for display. Code should compare the constants themselves.
     */
    CLIENT("Client"),
    FOURNISSEUR("Fournisseur"),
    SALARIE("Salarié"),
    AUTRE("Autre");

    private final String label;

    ComptaTypeTiers(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
