/*
 * Product suggestion states, each with a French display label and a tone key used for styling.
 */
package com.pelralio.suite.store.models.enums;

public enum ProductSuggestionStatus {
    RECU("Reçue", "muted"),
    VALIDEE("Validée", "accent"),
    EN_COURS("En cours", "warn"),
    TRAITEE("Traitée", "ok"),
    REFUSEE("Refusée", "danger");

    private final String displayName;
    private final String tone; // CSS-friendly key: muted | accent | warn | ok | danger

    ProductSuggestionStatus(String displayName, String tone) {
        this.displayName = displayName;
        this.tone = tone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTone() {
        return tone;
    }

    /**
     * Only TRAITEE and REFUSEE are terminal; RECU, VALIDEE and EN_COURS all return false.
     */
    public boolean isTerminal() {
        return this == TRAITEE || this == REFUSEE;
    }
}
