package com.pelralio.suite.store.models.enums;

/**
 * Type d'un bon de commande restaurant.
 */
public enum TypeBonCommandeResto {
    /** Création initiale. */
    CREATION,
    /** Ajout ultérieur. */
    AJOUT,
    /** Annulation. */
    ANNULATION
}
