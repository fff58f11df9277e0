package com.pelralio.suite.store.models.enums;

/** Cycle de vie d'un ticket SAV. FERME peut être rouvert, REJETE est terminal. */
public enum TicketStatus {
    /**
     * Declaration order sets ordinal() and compareTo(); inserting a constant shifts both.
     */
    NOUVEAU("Nouveau"),
    ASSIGNE("Assigné"),
    EN_COURS("En cours"),
    EN_ATTENTE_CLIENT("En attente client"),
    RESOLU("Résolu"),
    FERME("Fermé"),
    REJETE("Rejeté");

    private final String displayName;

    TicketStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
}
