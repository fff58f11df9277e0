/*
 * Bundles one kitchen print or cancel result: the cart, request and print config ids, the per-line
 * deltas and the resulting kitchen state. alreadyProcessed is a primitive boolean, so it is false
 * unless set.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Result of a print/cancel; stored as JSON for idempotent replays (alreadyProcessed=true). */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PanierKitchenActionResponse {
    private String panierId;
    private String clientRequestId;
    private String printConfigId;
    private String operation;
    private boolean alreadyProcessed;
    private List<PanierKitchenDelta> deltas;
    private PanierKitchenStateResponse state;
}
