package com.pelralio.suite.store.models.enums;

/**
 * Priorité de relance pour une cotisation impayée.
 */
public enum FollowUpPriority {
    /**
     * Order HIGH, MEDIUM, LOW follows ordinal.
     */
    HIGH,
    MEDIUM,
    LOW
}
