package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Quantity printed or cancelled on one order line by a kitchen action. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoKitchenDelta {
    private String ligneId;
    private String platId;
    private String categorieId;
    private String libellePlat;
    /**
     * Quantity touched by this one action, not the line's total quantity.
     */
    private double quantite;
    private String optionsChoisies;
    private String note;
    private String allergiesJson;
}
