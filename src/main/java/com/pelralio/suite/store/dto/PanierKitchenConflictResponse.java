package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 409 body: the error fields plus the current kitchen state so the client can re-sync. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PanierKitchenConflictResponse {
    private int statusCode;
    private String status;
    private String message;
    private String code;
    /**
     * Lets the client replace its local kitchen state without making another request.
     */
    private PanierKitchenStateResponse state;
}
