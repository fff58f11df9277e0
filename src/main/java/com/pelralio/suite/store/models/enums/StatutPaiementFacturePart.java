/*
 * Payment state of an invoice part: unpaid or paid.
 */
package com.pelralio.suite.store.models.enums;

public enum StatutPaiementFacturePart {
    NON_PAYE, PAYE
}
