/*
 * Holds the state of one kitchen line: its cart line, equipment, print config and category, plus
 * requested, printed and served quantities as primitive doubles that default to 0.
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
public class PanierKitchenLigneState {
    private String id;
    private String pannierLineId;
    private String equipementId;
    private String printConfigId;
    private String categoryId;
    private String articleName;
    private double quantiteDemandee;
    private double quantiteImprimee;
    private double quantiteServie;
    private String ligneStatut;
}
