package com.pelralio.suite.store.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cancel of quantities sent to the kitchen for one print config; cancelQuantities (keyed by line
 * id) takes precedence over whole-line cancel of ligneIds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoKitchenCancelRequest {
    private String clientRequestId;
    private String printConfigId;
    private String auteurUserAccountId;
    /**
     * Lines cancelled whole; used only when cancelQuantities does not apply.
     */
    private List<String> ligneIds;
    /**
     * Quantities per line id; when present they take precedence over ligneIds.
     */
    private Map<String, Double> cancelQuantities;
}
