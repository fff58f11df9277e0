/*
 * Four states of a partner commission, from due through withdrawal, payment or cancellation.
 */
package com.pelralio.suite.store.models.enums;

public enum PartnerCommissionStatus {
    DUE,
    WITHDRAWAL_PENDING,
    PAID,
    CANCELLED
}
