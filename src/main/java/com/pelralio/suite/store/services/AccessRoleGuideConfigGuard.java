package com.pelralio.suite.store.services;

/**
 * La table {@code access_role} ne doit pas reperdre {@code guide_config} : omission, {@code NULL}
 * ou blanc côté client doivent être traités comme « inchangé ».
 */
public final class AccessRoleGuideConfigGuard {

    private AccessRoleGuideConfigGuard() {
    }

    /**
     * À fusionner avant insert/update DAO : la valeur entrante vide est remplacée par la valeur déjà en base.
     */
    public static String merge(String existingDbValue, String incomingFromClient) {
        // A blank string counts as absent, just like null, so "  " keeps the stored value. If the
        // stored value is also null, the result is null.
        if (incomingFromClient != null && !incomingFromClient.isBlank()) {
            return incomingFromClient;
        }
        return existingDbValue;
    }

    /**
     * Indique si l’écriture UPDATE de {@code guide_config} NULL / blanc sur {@code access_role} doit être ignorée.
     */
    public static boolean skipNullGuideConfigOnUpdate(String tableName, String columnName, Object value, boolean update) {
        // Only updates are filtered; on insert a null guide_config passes through.
        if (!update || tableName == null || columnName == null) {
            return false;
        }
        // Names are trimmed and compared ignoring case, so "ACCESS_ROLE " matches.
        if (!"access_role".equalsIgnoreCase(tableName.trim())) {
            return false;
        }
        if (!"guide_config".equalsIgnoreCase(columnName.trim())) {
            return false;
        }
        if (value == null) {
            return true;
        }
        // A non-null value that is not a String is never skipped.
        return value instanceof String s && s.isBlank();
    }
}
