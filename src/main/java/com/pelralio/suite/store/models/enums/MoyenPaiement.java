/*
 * Three means of payment, cash, card and mobile, with no attached data.
 */
package com.pelralio.suite.store.models.enums;

public enum MoyenPaiement {
    ESPECES,
        CARTE,
        MOBILE
}
