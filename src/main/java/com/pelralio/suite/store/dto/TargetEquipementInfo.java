/*
 * Holds one equipment's target-side data (identifiers, quantity, lot and prices), built through
 * Lombok's builder or either constructor.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TargetEquipementInfo {
    private String equipementId;
    private String equipementName;
    /**
     * Boxed Double, so it stays null when never set.
     */
    private Double quantite;
    private String sourceId;
    private String structureId;

    private String numeroDeLot;
    private Double prixAchat;
    private Double prixVente;
}
