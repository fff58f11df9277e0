package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Result of a kitchen print/cancel; stored as JSON for idempotent replays (alreadyProcessed=true). */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoKitchenActionResponse {
    private String commandeId;
    private String bonId;
    private String typeBon;
    /**
     * Idempotency key from the request; a replay with the same key gets this stored body back.
     */
    private String clientRequestId;
    private String printConfigId;
    /**
     * True only on a replay of a stored result.
     */
    private boolean alreadyProcessed;
    private List<RestoKitchenDelta> deltas;
    private RestoKitchenStateResponse state;
}
