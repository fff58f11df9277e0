package com.pelralio.suite.store.models.enums;

/**
 * One enum covers categories for every module, so filtering by type keeps product, dish and CRM
 * categories apart.
 */
public enum CategoryType {
    PRODUIT,
    SERVICE,
    UNITE,
    DEPENSE,
    DEPARTEMENT,
    CARACTERISTIQUE,
    // Secteur restauration (catégories de plats)
    PLAT,
    BOISSON,
    // CRM / Relations clients — catégories d'allergies et de préférences
    ALLERGIE,
    PREFERENCE
}
