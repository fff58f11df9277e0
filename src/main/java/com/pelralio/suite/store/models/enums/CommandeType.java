package com.pelralio.suite.store.models.enums;

/**
 * Types de commande (fournisseurs ou client)
 */
public enum CommandeType {
    /**
     * The constant is spelled FOURNISEURS. Anything matching by name must use this exact spelling.
     */
    FOURNISEURS,
    CLIENT
}
