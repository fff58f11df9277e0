/*
 * Three plain client categories with no labels or parsing helpers.
 */
package com.pelralio.suite.store.models.enums;

public enum ClientType {
    REVENDEUR,
    PARTICULIER,
    ENTREPRISE
}
