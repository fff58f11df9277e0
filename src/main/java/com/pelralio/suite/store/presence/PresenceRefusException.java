package com.pelralio.suite.store.presence;

/**
 * Refus métier d'une opération de présence ; le code (ex. MOIS_CLOS, SERVICE_OUVERT) est renvoyé
 * au client avec le message.
 */
public class PresenceRefusException extends RuntimeException {

    /**
     * Stable code the client can match on, kept apart from the human-readable message.
     */
    private final String code;

    public PresenceRefusException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
