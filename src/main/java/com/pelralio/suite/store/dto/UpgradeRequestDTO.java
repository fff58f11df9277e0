/*
 * Groups an abonnement id with the step2, step3 and metadata sections that RegisterPayloadRequest
 * defines.
 */
package com.pelralio.suite.store.dto;

import lombok.Data;

@Data
public class UpgradeRequestDTO {
    private String abonnementId;
    private RegisterPayloadRequest.Step2Data step2Data;
    private RegisterPayloadRequest.MetaData metadata;
    private RegisterPayloadRequest.Step3Data step3Data;
}
