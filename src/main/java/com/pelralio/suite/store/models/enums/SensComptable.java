/*
 * Accounting direction of an entry: DEBIT or CREDIT.
 */
package com.pelralio.suite.store.models.enums;

public enum SensComptable {
    DEBIT,
    CREDIT
}
