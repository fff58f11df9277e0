package com.pelralio.suite.store.models.enums;

/**
 * Statut global d'une commande resto.
 */
public enum StatutCommandeResto {
    /**
     * Status of the whole order.
     */
    OUVERTE,
    ENVOYEE,
    EN_PREPARATION,
    PRETE,
    SERVIE,
    ENCAISSEE,
    CLOTUREE,
    ANNULEE
}
