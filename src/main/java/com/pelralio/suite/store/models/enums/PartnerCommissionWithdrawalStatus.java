/*
 * Four states of a partner's commission withdrawal request: pending, approved, rejected,
 * cancelled.
 */
package com.pelralio.suite.store.models.enums;

public enum PartnerCommissionWithdrawalStatus {
    PENDING,
    APPROVED,
    REJECTED,
    CANCELLED
}
