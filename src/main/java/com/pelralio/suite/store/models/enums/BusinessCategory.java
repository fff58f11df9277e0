package com.pelralio.suite.store.models.enums;

/** Grande famille d'activité d'un type de business. */
public enum BusinessCategory {
    /**
     * Sante is spelt without an accent; name() and valueOf() use this exact spelling.
     */
    Restauration,
    Commerce,
    Sante,
    Services,
    Autre
}
