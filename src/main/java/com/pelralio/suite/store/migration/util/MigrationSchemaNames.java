/*
 * Normalizes a configured PostgreSQL schema name, using public when none is given and rejecting
 * anything outside a simple lowercase identifier.
 */
package com.pelralio.suite.store.migration.util;

import java.util.Locale;

public final class MigrationSchemaNames {

    private MigrationSchemaNames() {
    }

    /**
     * Valide un nom de schéma SQL simple (minuscules, chiffres, underscore).
     */
    public static String normalizePostgresSchema(String raw) {
        if (raw == null || raw.isBlank()) {
            return "public";
        }
        String s = raw.trim().toLowerCase(Locale.ROOT);
        // After trimming and lowercasing, " Sales_2 " becomes sales_2 and passes, while my-schema
        // or 9x throws.
        if (!s.matches("[a-z_][a-z0-9_]*")) {
            throw new IllegalArgumentException("migration.source-postgres-schema invalide (lettres minuscules, chiffres, _) : " + raw);
        }
        return s;
    }

    /**
     * Gives the same result as normalizePostgresSchema for every input, since both map null or
     * blank to public.
     */
    public static String resolveSourceSchemaForMetadata(String configured) {
        if (configured == null || configured.isBlank()) {
            return "public";
        }
        return normalizePostgresSchema(configured);
    }
}
