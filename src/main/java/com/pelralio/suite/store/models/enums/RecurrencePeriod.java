/*
 * Recurrence periods, none, yearly, monthly or daily, each with a French display label from
 * getDisplayName.
 */
package com.pelralio.suite.store.models.enums;

public enum RecurrencePeriod {
    AUCUNE("Aucune récurrence"),
    ANNUELLE("Récurrence annuelle"),
    MENSUELLE("Récurrence mensuelle"),
    JOURNALIERE("Récurrence journalière");

    private final String displayName;

    RecurrencePeriod(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
