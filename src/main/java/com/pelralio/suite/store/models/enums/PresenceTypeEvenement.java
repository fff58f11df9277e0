/*
 * Four attendance event kinds: arrival, departure, break start and break end.
 */
package com.pelralio.suite.store.models.enums;

public enum PresenceTypeEvenement {
    ARRIVEE,
    DEPART,
    DEBUT_PAUSE,
    FIN_PAUSE
}
