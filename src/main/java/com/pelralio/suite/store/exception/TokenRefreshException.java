package com.pelralio.suite.store.exception;

/** Jeton de rafraîchissement invalide ou expiré (traité en 403 par GlobalExceptionHandler). */
public class TokenRefreshException extends RuntimeException {

    public TokenRefreshException(String token, String message) {
        super("Token [" + token + "] : " + message);
    }
}
