package com.pelralio.suite.store.sync;

import java.util.Map;

/**
 * {@code user_account.password} : ne doit jamais être écrasé localement par un mot de passe vide.
 */
public final class SyncPasswordColumnGuard {

    private SyncPasswordColumnGuard() {
    }

    public static boolean isUserAccountTable(String tableName) {
        return tableName != null && "user_account".equalsIgnoreCase(tableName.trim());
    }

    public static boolean isPasswordColumn(String columnName) {
        return columnName != null && "password".equalsIgnoreCase(columnName.trim());
    }

    public static boolean isBlank(Object value) {
        // Non-string values are never blank, only null or whitespace strings.
        return value == null || (value instanceof String s && s.isBlank());
    }

    /** Retire la colonne {@code password} du payload si vide (table user_account). */
    public static void omitBlankPassword(String tableName, Map<String, Object> rowData) {
        // Only the user_account table is touched; the map is edited in place through the iterator
        // to avoid concurrent modification.
        if (!isUserAccountTable(tableName) || rowData == null || rowData.isEmpty()) {
            return;
        }
        var it = rowData.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // Key match is case-insensitive and trimmed, so "PASSWORD " is removed too.
            if (isPasswordColumn(entry.getKey()) && isBlank(entry.getValue())) {
                it.remove();
            }
        }
    }

    /**
     * @return true si la colonne doit être ignorée dans le binding JDBC
     */
    public static boolean skipColumn(String tableName, String columnName, Object value, boolean update, boolean neverOnUpdate) {
        if (!isUserAccountTable(tableName) || !isPasswordColumn(columnName)) {
            return false;
        }
        // On insert a blank password is skipped; a non-blank one is bound.
        if (!update) {
            return isBlank(value);
        }
        // On update neverOnUpdate skips the password even when a value is present.
        if (neverOnUpdate) {
            return true;
        }
        return isBlank(value);
    }
}
