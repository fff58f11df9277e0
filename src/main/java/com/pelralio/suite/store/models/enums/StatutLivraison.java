/*
 * Three delivery progress states: waiting, in progress, delivered.
 */
package com.pelralio.suite.store.models.enums;

public enum StatutLivraison {
    EN_ATTENTE,
        EN_COURS,
        LIVREE
}
