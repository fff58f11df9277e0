package com.pelralio.suite.store.models.enums;

/**
 * Priorité d'un ticket (CRITIQUE / HAUTE / MOYENNE / FAIBLE) et délai
 * d’intervention attendu (SLA).
 */
public enum TicketPriority {
    /**
     * The SLA hint is display text only; no delay is computed from it.
     */
    CRITIQUE("Critique", "Immédiat"),
    HAUTE("Haute", "< 2 h"),
    MOYENNE("Moyenne", "< 24 h"),
    FAIBLE("Faible", "Planifié");

    private final String displayName;
    private final String slaHint;

    TicketPriority(String displayName, String slaHint) {
        this.displayName = displayName;
        this.slaHint = slaHint;
    }

    public String getDisplayName() { return displayName; }
    public String getSlaHint() { return slaHint; }
}
