/*
 * Unchecked exception that carries, beside its message, a string code and a
 * RestoKitchenStateResponse, both stored as given and read back through getters, so whoever
 * catches it can return the code and that state together.
 */
package com.pelralio.suite.store.exceptions;

import com.pelralio.suite.store.dto.RestoKitchenStateResponse;

/**
 * Exception de conflit cuisine côté restaurant, portant un code et l'état associé.
 */
public class RestoKitchenConflictException extends RuntimeException {
    
    private final String code;
    private final RestoKitchenStateResponse state;
    
    public RestoKitchenConflictException(String message, String code, RestoKitchenStateResponse state) {
        super(message);
        this.code = code;
        this.state = state;
    }
    
    public String getCode() {
        return code;
    }
    
    public RestoKitchenStateResponse getState() {
        return state;
    }
}
