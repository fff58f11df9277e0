package com.pelralio.suite.store.models.enums;

public enum ModeSelection {
    /**
     * UNIQUE allows one option per category.
     */
    UNIQUE, // une option peut etre selectionner par categorie
    MULTIPLE // plusieurs option peuvent etre selectionne par categorie
}
