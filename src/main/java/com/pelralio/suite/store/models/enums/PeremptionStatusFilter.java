/*
 * Expiry filter values parsed from a request parameter, with TOUS as the default.
 */
package com.pelralio.suite.store.models.enums;

public enum PeremptionStatusFilter {
    PERIME,
    EN_COURS,
    BIEN,
    TOUS;

    public static PeremptionStatusFilter fromParam(String value) {
        if (value == null || value.trim().isEmpty()) {
            return TOUS;
        }
        // Trimming and upper-casing make " perime " map to PERIME; any other unknown text yields
        // TOUS instead of throwing.
        try {
            return PeremptionStatusFilter.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return TOUS;
        }
    }
}
