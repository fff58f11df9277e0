/*
 * Three ways a dish quantity is handled: COMPOSITION, DEFINI and SANS_SUIVI.
 */
package com.pelralio.suite.store.models.enums;

public enum PlatQteMode {
    COMPOSITION,
    DEFINI,
    SANS_SUIVI
}
