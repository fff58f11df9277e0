package com.pelralio.suite.store.exception;

import org.springframework.http.HttpStatus;

/** Réponse en erreur du serveur distant, relayée telle quelle (statut et corps) au client. */
public class RemoteApiException extends RuntimeException {

    private final HttpStatus status;
    private final transient Object body;

    public RemoteApiException(HttpStatus status, Object body) {
        super("Erreur du serveur distant (" + status.value() + ")");
        this.status = status;
        this.body = body;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public Object getBody() {
        return body;
    }
}
