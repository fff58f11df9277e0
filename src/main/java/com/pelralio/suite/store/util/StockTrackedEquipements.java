/*
 * Decides whether an equipment's own stock quantity is tracked. SANS_SUIVI turns tracking off for
 * every type, PRODUIT and BOISSON are otherwise tracked, PLAT is tracked only in DEFINI or null
 * mode, and other types are not tracked.
 */
package com.pelralio.suite.store.util;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.PlatQteMode;

public final class StockTrackedEquipements {

    private StockTrackedEquipements() {
    }

    public static boolean isTracked(Equipement equipement) {
        return equipement != null && equipement.getEquipementType() != null
                && isTracked(equipement.getEquipementType(), equipement.getPlatQteMode());
    }

    public static boolean isTracked(EquipementType type, PlatQteMode platQteMode) {
        if (type == null || platQteMode == PlatQteMode.SANS_SUIVI) return false;
        return switch (type) {
            case PRODUIT, BOISSON -> true;
            // A PLAT in COMPOSITION mode is untracked here, while decrementsIngredients returns
            // true for that case.
            case PLAT -> platQteMode == null || platQteMode == PlatQteMode.DEFINI;
            default -> false;
        };
    }

    public static boolean decrementsIngredients(EquipementType type, PlatQteMode platQteMode) {
        return type == EquipementType.PLAT && platQteMode == PlatQteMode.COMPOSITION;
    }
}
