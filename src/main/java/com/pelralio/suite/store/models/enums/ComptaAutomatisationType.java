/*
 * Accounting automation kinds, each carrying a display label read through getDisplayName; toString
 * is not overridden, so it still returns the constant name, such as TVA_COLLECTEE.
 */
package com.pelralio.suite.store.models.enums;

/**
 * Types d'automatisations comptables disponibles
 */
public enum ComptaAutomatisationType {
    CAISSE_PRINCIPALE("Caisse principale"),
    CLIENT_CREANCE("Créances clients"),
    FOURNISSEUR_DETTE("Dettes fournisseurs"),
    TVA_COLLECTEE("TVA collectée"),
    TVA_DEDUCTIBLE("TVA déductible"),
    DEPENSE_TYPE("Type de dépense");

    private final String displayName;

    ComptaAutomatisationType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
