package com.pelralio.suite.store.exceptions;

import com.pelralio.suite.store.dto.PanierKitchenStateResponse;

/**
 * Exception de conflit cuisine sur un panier, portant un code et l'état associé.
 */
public class PanierKitchenConflictException extends RuntimeException {
    
    private final String code;
    private final PanierKitchenStateResponse state;
    
    /**
     * The code and state are stored as given. Null is accepted for either, so callers reading them
     * must allow for it.
     */
    public PanierKitchenConflictException(String message, String code, PanierKitchenStateResponse state) {
        super(message);
        this.code = code;
        this.state = state;
    }
    
    public String getCode() {
        return code;
    }
    
    public PanierKitchenStateResponse getState() {
        return state;
    }
}
