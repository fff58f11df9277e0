/*
 * Lists payment modes, each with a lowercase, unaccented display label that getDisplayName returns
 * instead of the constant name.
 */
package com.pelralio.suite.store.models.enums;

public enum TypePayment {
    PAYMENT_IMMEDIAT("payment immediat"),
    ACHAT_A_CREDIT("achat a credit"),
    PAYMENT_AVEC_ACCOMPTE("payment avec accompte");

    private final String displayName;

    TypePayment(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

}
