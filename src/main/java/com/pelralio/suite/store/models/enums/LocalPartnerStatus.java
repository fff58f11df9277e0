/*
 * Five states a local partner record can hold; the enum enforces no transition order.
 */
package com.pelralio.suite.store.models.enums;

public enum LocalPartnerStatus {
    PENDING_REVIEW,
    APPROVED_PENDING_ACTIVATION,
    ACTIVE,
    SUSPENDED,
    REJECTED
}
