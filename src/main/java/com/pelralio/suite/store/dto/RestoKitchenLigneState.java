/*
 * Kitchen view of one order line: ordered, sent and served quantities, a hold flag, a line status
 * and details, with a breakdown per print config.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoKitchenLigneState {
    private String ligneId;
    private String platId;
    private String categorieId;
    private String libellePlat;
    private double quantite;
    private double quantiteEnvoyee;
    private double quantiteServie;
    private boolean hold;
    private String statutLigne;
    private String optionsChoisies;
    private String note;
    private String allergiesJson;
    /**
     * Each entry holds the sent, pending and cancelable quantities for one print config.
     */
    private List<RestoKitchenConfigLigneState> parConfig;
}
