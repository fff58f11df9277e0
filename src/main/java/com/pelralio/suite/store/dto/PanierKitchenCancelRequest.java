package com.pelralio.suite.store.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cancel of printed quantities. A blank printConfigId means every config; cancelQuantities (keyed
 * by kitchen line, cart line or equipement id) takes precedence over whole-line cancel of ligneIds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PanierKitchenCancelRequest {
    private String clientRequestId;
    private String printConfigId;
    private List<String> ligneIds;
    /**
     * Values are Double, so fractional quantities such as 0.5 can be cancelled.
     */
    private Map<String, Double> cancelQuantities;
}
