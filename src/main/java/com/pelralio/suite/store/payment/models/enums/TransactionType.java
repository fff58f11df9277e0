package com.pelralio.suite.store.payment.models.enums;

/**
 * Type du flux
 */
public enum TransactionType {
    /**
     * Direction of the money flow; REFUND is kept apart from CASH_OUT.
     */
    CASH_IN,
    CASH_OUT,
    REFUND
}
