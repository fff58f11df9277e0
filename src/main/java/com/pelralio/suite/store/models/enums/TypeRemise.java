package com.pelralio.suite.store.models.enums;

/**
 * Format d'une remise : montant fixe ou pourcentage.
 */
public enum TypeRemise {
    /**
     * MONTANT is a fixed amount, and POURCENTAGE a rate applied to the base.
     */
    MONTANT,
    POURCENTAGE
}
