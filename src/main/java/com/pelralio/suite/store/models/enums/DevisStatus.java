package com.pelralio.suite.store.models.enums;

public enum DevisStatus {
    PAYE, // devis entierement paye
    NON_PAYE, // devis non paye
    /**
     * Paid in part as an advance.
     */
    AVANCE, // devis paye par avance
    REJETE // devis rejete
}
