/*
 * Lombok-generated data holder that pairs each of four account plan ids with a label string.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ComptaAutomatisationHydratedDto {

    /**
     * The all-args constructor takes these fields in declaration order, so reordering them
     * silently changes its parameters.
     */
    private String id;
    private String structureId;
    private String type;
    private String label;

    private String compteChargePlanId;
    private String compteChargePlanLabel;
    private String compteRevenuPlanId;
    private String compteRevenuPlanLabel;
    private String compteStockPlanId;
    private String compteStockPlanLabel;
    private String compteAchatPlanId;
    private String compteAchatPlanLabel;

    private String categoryType;
}
