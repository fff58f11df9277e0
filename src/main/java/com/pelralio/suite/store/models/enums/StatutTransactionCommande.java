/*
 * Order transaction states: recorded, converted or cancelled.
 */
package com.pelralio.suite.store.models.enums;

public enum StatutTransactionCommande {
    ENREGISTREE,
        CONVERTIE,
        ANNULEE
}
