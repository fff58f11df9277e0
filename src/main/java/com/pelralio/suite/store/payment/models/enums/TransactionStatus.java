/*
 * Enumerates the six states a payment can take.
 */
package com.pelralio.suite.store.payment.models.enums;

/**
 * Etat du paiement
 */
public enum TransactionStatus {
    PENDING,
    SUCCESS,
    FAILED,
    CANCELLED,
    REFUNDED,
    EXPIRED
}
