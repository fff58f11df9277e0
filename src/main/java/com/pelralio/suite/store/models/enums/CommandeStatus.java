package com.pelralio.suite.store.models.enums;

/**
 * Statuts possibles d'une commande
 */
public enum CommandeStatus {
    /**
     * Order states. Note the spelling ANNULER, not ANNULE as in BondLivraisonStatus.
     */
    EN_COURS,
    EN_ATTENTE,
    LIVRE,
    TERMINE,
    ANNULER
}
