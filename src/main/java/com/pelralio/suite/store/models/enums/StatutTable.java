package com.pelralio.suite.store.models.enums;

/**
 * Statut opérationnel d'une table de service.
 */
public enum StatutTable {
    /**
     * Operational table state.
     */
    LIBRE,
    OCCUPEE,
    EN_PREPARATION,
    PRETE_A_PAYER,
    RESERVEE,
    EN_MAINTENANCE
}
