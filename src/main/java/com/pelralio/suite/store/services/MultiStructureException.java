package com.pelralio.suite.store.services;

import org.springframework.http.HttpStatus;

/**
 * Refus d'accès ou sélection invalide lors d'une opération sur une ou plusieurs structures,
 * porteur du statut HTTP à renvoyer.
 */
public class MultiStructureException extends RuntimeException {

    /**
     * The status to answer with, chosen by the thrower rather than fixed by the exception type.
     */
    private final HttpStatus status;

    public MultiStructureException(HttpStatus status, String message) {
        super(message);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
