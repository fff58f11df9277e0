package com.pelralio.suite.store.models.enums;

/**
 * Variante d'une ligne individuelle d'un bon.
 */
public enum TypeBonLigneResto {
    /** Ligne standard. */
    NORMAL,
    /** Ligne d'annulation. */
    ANNULATION
}
