package com.pelralio.suite.store.migration.util;

import java.util.Locale;

/**
 * This class has only static helpers; the private constructor prevents instances.
 */
public final class MigrationEnums {

    private MigrationEnums() {
    }

    /**
     * Lit le texte d'une colonne enum source (nom de constante, comme stocké par EnumType.STRING).
     * Correspondance exacte, puis sans tenir compte de la casse ; sinon {@code fallback} (peut être null).
     */
    public static <E extends Enum<E>> E parse(Class<E> type, String raw, E fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        // Surrounding spaces are trimmed first so they cannot defeat the exact match.
        String s = raw.trim();
        try {
            return Enum.valueOf(type, s);
        } catch (IllegalArgumentException ignored) {
            // essai insensible à la casse ci-dessous
        }
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is, for example
        // under Turkish dotted and dotless i rules.
        String lower = s.toLowerCase(Locale.ROOT);
        for (E e : type.getEnumConstants()) {
            if (e.name().toLowerCase(Locale.ROOT).equals(lower)) {
                return e;
            }
        }
        return fallback;
    }
}
