/*
 * Names three kitchen operations on a cart: PRINT, CANCEL and SYNC.
 */
package com.pelralio.suite.store.models.enums;

public enum PanierKitchenOperation {
    PRINT,
    CANCEL,
    SYNC
}
