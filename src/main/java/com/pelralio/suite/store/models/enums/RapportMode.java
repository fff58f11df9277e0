/*
 * Report modes with a lower-case display string that toString also returns; fromJson maps text
 * back to a constant.
 */
package com.pelralio.suite.store.models.enums;

public enum RapportMode {
    MODE_COMPLET("mode_complet"),
    MODE_REDUIT("mode_reduit"),
    MODE_COMPLET_AVEC_IMPRESSION_INVENTAIRE("mode_complet_avec_impression_inventaire"),
    MODE_REDUIT_AVEC_IMPRESSION_INVENTAIRE("mode_reduit_avec_impression_inventaire");

    private final String displayName;

    RapportMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * fromJson compares against name(), exactly and case-sensitively, so "MODE_REDUIT" matches but
     * "mode_reduit", the display string, falls back to MODE_COMPLET, as do null and empty input.
     */
    public static RapportMode fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return MODE_COMPLET;
        }

        for (RapportMode g : RapportMode.values()) {
            if (g.name().equals(json)) {
                return g;
            }
        }
        return MODE_COMPLET;
    }
}
