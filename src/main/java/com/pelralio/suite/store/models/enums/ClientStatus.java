/*
 * CRM contact status with a display label; toString is not overridden, so it returns the constant
 * name.
 */
package com.pelralio.suite.store.models.enums;

/**
 * Statut d'un contact dans le CRM.
 */
public enum ClientStatus {
    PROSPECT("Prospect"),
    CLIENT("Client");

    private final String displayName;

    ClientStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }

    /**
     * Matching ignores case, so "prospect" gives PROSPECT; null, empty or unknown text defaults to
     * CLIENT.
     */
    public static ClientStatus fromJson(String json) {
        if (json == null || json.isEmpty()) return CLIENT;
        for (ClientStatus s : ClientStatus.values()) {
            if (s.name().equalsIgnoreCase(json)) return s;
        }
        return CLIENT;
    }
}
