/*
 * Subscription modes, each with a numeric code and a French label.
 */
package com.pelralio.suite.store.models.enums;

public enum SubscriptionMode {
    FREE(0, "Mode Gratuit"),
    TRIAL(1, "Essai Gratuit"),
    DIRECT_PAYMENT(2, "Paiement Direct");

    private final int code;
    private final String label;

    SubscriptionMode(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * fromCode scans values() for a matching code, so 2 gives DIRECT_PAYMENT; an unknown code such
     * as 3 throws IllegalArgumentException rather than returning a default.
     */
    public static SubscriptionMode fromCode(int code) {
        for (SubscriptionMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown subscription mode: " + code);
    }
}
