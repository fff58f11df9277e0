package com.pelralio.suite.store.models.enums;

/** Catégorie majeure d'un ticket SAV ; les sous-catégories sont dans {@link TicketSubcategory}. */
public enum TicketCategory {
    /**
     * Changing a display name is harmless. Renaming a constant changes its name() and the text
     * valueOf() accepts.
     */
    SUPPORT_TECHNIQUE("Support technique"),
    ASSISTANCE_METIER("Assistance métier"),
    FORMATION("Formation"),
    COMMERCIAL_ABONNEMENT("Commercial & abonnement"),
    MATERIEL("Matériel & périphériques");

    private final String displayName;

    TicketCategory(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
}
