/*
 * Whether an attendance event came from a clock-in or a correction.
 */
package com.pelralio.suite.store.models.enums;

public enum PresenceOrigineEvenement {
    POINTAGE,
    CORRECTION
}
