/*
 * Audience sex options with display labels, which toString returns in place of the constant name.
 */
package com.pelralio.suite.store.models.enums;

/**
 * Sexe du public de la table.
 */
public enum ClientSexe {
    HOMME("Homme"),
    FEMME("Femme"),
    MIXTE("Mixte");

    private final String displayName;

    ClientSexe(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }

    @Override
    public String toString() { return displayName; }

    /**
     * The name match is exact and case-sensitive; null, empty or unknown input such as "femme"
     * yields MIXTE.
     */
    public static ClientSexe fromJson(String json) {
        if (json == null || json.isEmpty()) return MIXTE;
        for (ClientSexe sexe : ClientSexe.values()) {
            if (sexe.name().equals(json)) return sexe;
        }
        return MIXTE;
    }
}
