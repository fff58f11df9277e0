/*
 * Age groups with display labels; toString returns the label, so printing BEBE shows "Bebe".
 */
package com.pelralio.suite.store.models.enums;

/**
 * Types de clients par âge pour la restauration.
 */
public enum ClientAge {
    ENFANT("Enfant"),
    BEBE("Bebe"),
    ADULTE("Adulte"),
    ADOLESCENT("Adolescent");

    private final String displayName;

    ClientAge(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }

    @Override
    public String toString() { return displayName; }

    /**
     * The match is exact and case-sensitive on the constant name; null, empty or unmatched text
     * such as "enfant" falls back to ENFANT.
     */
    public static ClientAge fromJson(String json) {
        if (json == null || json.isEmpty()) return ENFANT;
        for (ClientAge age : ClientAge.values()) {
            if (age.name().equals(json)) return age;
        }
        return ENFANT;
    }
}
