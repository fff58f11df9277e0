package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** clientRequestId makes the print idempotent: a replay returns the stored result. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PanierKitchenPrintRequest {
    /**
     * Reusing a value returns the earlier result instead of printing again.
     */
    private String clientRequestId;
    private String printConfigId;
}
