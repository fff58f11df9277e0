/*
 * Request body that pairs an abonnement id with the step2 section of RegisterPayloadRequest.
 */
package com.pelralio.suite.store.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpgradeSubscriptionRequest {
    /**
     * The JsonProperty names are written out explicitly, so the JSON keys stay the same even if
     * the fields are renamed.
     */
    @JsonProperty("abonnementId")
    private String abonnementId;
    
    @JsonProperty("step2Data")
    private RegisterPayloadRequest.Step2Data step2Data;
}
