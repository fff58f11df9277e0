/*
 * Direction of a stock movement, adding, removing or accumulating, each with a French display
 * label.
 */
package com.pelralio.suite.store.models.enums;

public enum MouvementStockType {
    AJOUT("Ajout de stock"),
    RETRAIT("Diminution de stock"),
    REBON("Accumulation");

    private final String displayName;

    MouvementStockType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
