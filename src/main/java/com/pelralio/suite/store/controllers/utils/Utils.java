package com.pelralio.suite.store.controllers.utils;

/**
 * Conversions de noms de champs de tri entre snake_case (colonnes SQL) et camelCase (propriétés JPA).
 */
public final class Utils {

    private Utils() {
    }

    /** "create_at" becomes "createAt"; a name already in camelCase is returned unchanged. */
    public static String snakeToCamel(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        StringBuilder sb = new StringBuilder(input.length());
        // Consecutive underscores just set the flag again, and a trailing one sets it with nothing
        // left to capitalise. For example, "a__b" becomes "aB" and "ab_" becomes "ab".
        boolean upperNext = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '_') {
                // A leading underscore is dropped, since it cannot start a camelCase word.
                upperNext = sb.length() > 0;
            } else if (upperNext) {
                sb.append(Character.toUpperCase(c));
                upperNext = false;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** "createAt" becomes "create_at"; each capital starts a new part ("codeNPIU" -> "code_n_p_i_u"). */
    public static String camelToSnakeCase(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        StringBuilder sb = new StringBuilder(input.length() + 8);
        // The first character is lowercased without a leading underscore, so "CreateAt" becomes
        // "create_at". Digits are not uppercase, so "line2Id" becomes "line2_id".
        sb.append(Character.toLowerCase(input.charAt(0)));
        for (int i = 1; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
