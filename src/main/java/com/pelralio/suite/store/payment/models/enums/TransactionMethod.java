/*
 * Lists the means a payment can use, from card to crypto, plus OTHER.
 */
package com.pelralio.suite.store.payment.models.enums;

/**
 * Mode du paiement
 */
public enum TransactionMethod {
    CARD,
    MOBILE_MONEY,
    BANK_TRANSFER,
    CASH,
    WALLET,
    CRYPTO,
    OTHER
}
