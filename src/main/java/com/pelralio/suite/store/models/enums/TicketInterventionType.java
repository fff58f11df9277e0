/*
 * Ways a support ticket can be handled, each with a full display name and a shorter label.
 */
package com.pelralio.suite.store.models.enums;

/**
 * Moyen d'intervention prévu pour traiter le ticket.
 */
public enum TicketInterventionType {
    /**
     * Short labels such as Sur site or Tél. are abbreviated forms of the display names; both are
     * set once in the constructor and exposed by the two getters.
     */
    PRESENCE_SUR_PLACE("Présence technicien sur site", "Sur site"),
    ANYDESK("Assistance AnyDesk (prise de contrôle)", "AnyDesk"),
    GUIDE_SUPPORT("Guide support (vidéos / procédures)", "Guide"),
    DEVELOPPEUR("Développeur (correctif / nouvelle version)", "Dev"),
    TELEPHONE("Assistance téléphonique", "Tél.");

    private final String displayName;
    private final String shortLabel;

    TicketInterventionType(String displayName, String shortLabel) {
        this.displayName = displayName;
        this.shortLabel = shortLabel;
    }

    public String getDisplayName() { return displayName; }
    public String getShortLabel() { return shortLabel; }
}
