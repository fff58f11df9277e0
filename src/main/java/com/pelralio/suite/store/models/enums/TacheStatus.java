/*
 * Task statuses whose display text, also returned by toString, replaces underscores with spaces.
 */
package com.pelralio.suite.store.models.enums;

public enum TacheStatus {
    A_VENIR("A VENIR"),
    EN_COURS("EN COURS"),
    TERMINE("TERMINE"),
    ABANDONNE("ABANDONNE");

    private final String displayName;

    TacheStatus(String displayName) {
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
     * fromJson matches name() exactly, so "A_VENIR" works but the toString output "A VENIR" does
     * not; null, empty or unknown text gives A_VENIR.
     */
    public static TacheStatus fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return TacheStatus.A_VENIR;
        }

        for (TacheStatus g : TacheStatus.values()) {
            if (g.name().equals(json)) {
                return g;
            }
        }
        return TacheStatus.A_VENIR;
    }

    
}
