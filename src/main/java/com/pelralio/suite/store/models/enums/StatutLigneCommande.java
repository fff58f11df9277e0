package com.pelralio.suite.store.models.enums;

/**
 * Statut d'une ligne de commande resto.
 */
public enum StatutLigneCommande {
    /**
     * Status of a single order line.
     */
    EN_ATTENTE,
    EN_PREPARATION,
    PRETE,
    SERVIE,
    ANNULEE
}
