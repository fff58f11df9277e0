package com.pelralio.suite.store.migration;

import java.io.Serializable;

/** Source JDBC saisie dans l'admin de migration, gardée en session HTTP. */
public record MigrationSourceSessionConfig(String jdbcUrl, String username, String password) implements Serializable {

    /** Une URL JDBC suffit (l'utilisateur peut être vide, comme l'accepte le test de connexion). */
    public boolean isComplete() {
        // A whitespace-only URL counts as missing. Username and password are never checked, so
        // either may be null or empty.
        return jdbcUrl != null && !jdbcUrl.isBlank();
    }
}
