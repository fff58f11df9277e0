/*
 * Two attendance check-in methods, PIN code or badge, with no data.
 */
package com.pelralio.suite.store.models.enums;

public enum PresenceMethode {
    PIN,
    BADGE
}
