/*
 * Classifies exceptions meaning the HTTP client has gone or the response can no longer be written.
 * Each method walks a throwable's cause chain and matches on type, simple class name or lowercased
 * message text.
 */
package com.pelralio.suite.store.exception;

import java.io.IOException;

import org.apache.catalina.connector.ClientAbortException;

/**
 * Détection des déconnexions côté client.
 */
public final class ClientConnectionExceptions {

    private ClientConnectionExceptions() {
    }

    public static boolean isBrokenPipe(Throwable e) {
        // Stops at the first matching link in the chain, and a null argument yields false.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof ClientAbortException) {
                return true;
            }
            // Message matching applies only to IOException links; any other type matches only if
            // it is Tomcat's ClientAbortException.
            if (cause instanceof IOException io && isBrokenPipeMessage(io.getMessage())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Réponse HTTP déjà envoyée / requête async inutilisable (pas de nouveau corps possible).
     */
    public static boolean isAsyncResponseGone(Throwable e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            // Names are compared as strings, so the check needs no import of those classes and
            // ignores their package.
            String name = cause.getClass().getSimpleName();
            if ("AsyncRequestNotUsableException".equals(name)
                    || "AsyncRequestTimeoutException".equals(name)) {
                return true;
            }
            String msg = cause.getMessage();
            if (msg != null) {
                // Any cause type counts here when its message contains one of the phrases,
                // compared case-insensitively.
                String m = msg.toLowerCase();
                if (m.contains("response not usable")
                        || m.contains("async request")
                        || m.contains("not usable after response errors")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null or blank messages give false. Matching is by lowercased substring and covers English
     * and French wording, with and without accents; for example, 'Connection reset by peer'
     * lowercases to contain 'connection reset'.
     */
    public static boolean isBrokenPipeMessage(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String m = message.toLowerCase();
        return m.contains("broken pipe")
                || m.contains("connection reset by peer")
                || m.contains("connection reset")
                || m.contains("software caused connection abort")
                || m.contains("connexion établie")
                || m.contains("connexion etablie")
                || m.contains("abandonnée")
                || m.contains("abandonnee")
                || m.contains("an established connection was aborted");
    }
}
