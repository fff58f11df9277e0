/*
 * Two kitchen operations on a restaurant order: PRINT and CANCEL.
 */
package com.pelralio.suite.store.models.enums;

public enum RestoKitchenOperation {
    PRINT,
    CANCEL
}
