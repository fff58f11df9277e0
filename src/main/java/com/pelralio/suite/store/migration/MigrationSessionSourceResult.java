/*
 * Reports whether applying a session source worked; success carries an empty message, and failure
 * replaces a null message with a default text.
 */
package com.pelralio.suite.store.migration;

/** Résultat d’application d’une source de session. */
public record MigrationSessionSourceResult(boolean ok, String message) {

    public static MigrationSessionSourceResult success() {
        return new MigrationSessionSourceResult(true, "");
    }

    public static MigrationSessionSourceResult failure(String message) {
        return new MigrationSessionSourceResult(false, message != null ? message : "Erreur inconnue");
    }
}
