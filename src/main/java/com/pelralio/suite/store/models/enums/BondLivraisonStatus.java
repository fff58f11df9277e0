/*
 * Plain set of five status constants, from CREE to ANNULE, carrying no data.
 */
package com.pelralio.suite.store.models.enums;

public enum BondLivraisonStatus {
    CREE,
    EN_ATTENTE,
    LIVRE,
    PARTIELLEMENT_LIVRE,
    ANNULE
}
