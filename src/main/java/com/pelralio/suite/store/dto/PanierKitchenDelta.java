package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Quantity printed or cancelled on one kitchen line by an action. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PanierKitchenDelta {
    private String id;
    /**
     * The JSON key comes from this field name, so renaming the field changes what clients read.
     */
    private String pannierLineId;
    private String equipementId;
    private String printConfigId;
    private String categoryId;
    private String articleName;
    /**
     * The quantity of this action alone, not the line's running total.
     */
    private double quantite;
}
