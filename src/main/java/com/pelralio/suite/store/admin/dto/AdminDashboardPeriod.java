/*
 * Dashboard period choices, each pairing a lowercase request parameter with a French display
 * label. Both lookups trim and lowercase the raw text, then match the parameter exactly. fromParam
 * falls back to THIS_MONTH for blank or unknown input, while findByParam returns an empty Optional
 * so the caller can see that nothing matched.
 */
package com.pelralio.suite.store.admin.dto;

import java.util.Arrays;
import java.util.Optional;

public enum AdminDashboardPeriod {
    LAST_30_MONTHS("last_30_months", "30 derniers mois"),
    THIS_YEAR("this_year", "Cette année"),
    THIS_MONTH("this_month", "Ce mois"),
    THIS_WEEK("this_week", "Cette semaine"),
    TODAY("today", "Aujourd'hui"),
    YESTERDAY("yesterday", "Hier"),
    LAST_WEEK("last_week", "Semaine passée");

    private final String param;
    private final String label;

    AdminDashboardPeriod(String param, String label) {
        this.param = param;
        this.label = label;
    }

    public String getParam() {
        return param;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Example: " This_Year " becomes "this_year" and gives THIS_YEAR, while "weekly", "" or null
     * give THIS_MONTH.
     */
    public static AdminDashboardPeriod fromParam(String raw) {
        if (raw == null || raw.isBlank()) {
            return THIS_MONTH;
        }
        String normalized = raw.trim().toLowerCase();
        return Arrays.stream(values())
                .filter(p -> p.param.equals(normalized))
                .findFirst()
                .orElse(THIS_MONTH);
    }

    /**
     * Gives no default, so a blank or unrecognised value comes back as Optional.empty().
     */
    public static Optional<AdminDashboardPeriod> findByParam(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String normalized = raw.trim().toLowerCase();
        return Arrays.stream(values())
                .filter(p -> p.param.equals(normalized))
                .findFirst();
    }
}
