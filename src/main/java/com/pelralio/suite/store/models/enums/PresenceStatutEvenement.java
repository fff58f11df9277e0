/*
 * Whether an attendance event is valid or cancelled; two values only.
 */
package com.pelralio.suite.store.models.enums;

public enum PresenceStatutEvenement {
    VALIDE,
    ANNULE
}
