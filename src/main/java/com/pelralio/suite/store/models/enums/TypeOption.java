package com.pelralio.suite.store.models.enums;

/**
 * Kinds of option that can be attached to a dish; the comments give sample values.
 */
public enum TypeOption {
    CUISSON,     // Cru, Au bleu, Saignant, À point, Bien cuit, Flambé
    SUPPLEMENT,  // Supplément fromage, Supplément bacon
    COMPLEMENT,  // Extra sauce, Extra dessert
    EXCLUSION,   // Sans tomates, Sans sel
    VARIANTE     // Version piment fort, Version sans lactose
}
