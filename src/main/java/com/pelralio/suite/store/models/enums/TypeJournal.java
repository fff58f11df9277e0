/*
 * Lists accounting journal types, each with a French display label returned by getDisplayName;
 * GENERAL's label differs from its constant name.
 */
package com.pelralio.suite.store.models.enums;

/**
 * Types de journaux comptables.
 */
public enum TypeJournal {
    ACHAT("Achats"),
    VENTE("Ventes"),
    TRESORERIE("Trésorerie"),
    GENERAL("Opérations diverses"),
    SITUATION("Situation");

    private final String displayName;

    TypeJournal(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
