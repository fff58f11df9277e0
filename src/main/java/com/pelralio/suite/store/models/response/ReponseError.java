/*
 * Builds an error body for the store's HTTP responses from a status, an optional message, a code
 * and details. The constructor takes the given message or a French default tied to the status. It
 * then lets ClientErrorMessages turn either the details or that message into the client text,
 * passes the details through its filter, stamps the current time in milliseconds and logs the raw
 * technical text at warn level. The two shorter constructors both delegate to the four-argument
 * one, so every instance takes this path.
 */
package com.pelralio.suite.store.models.response;

import com.pelralio.suite.store.exception.ClientErrorMessages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Classe pour représenter la réponse d'erreur sur Store
 * Génère automatiquement les messages d'erreur clients via ClientErrorMessages.
 */
public class ReponseError {
    private static final Logger logger = LoggerFactory.getLogger(ReponseError.class);

    private int statusCode;
    private String status;
    private String message;
    private String code;
    private String details;
    private long timestamp;

    public ReponseError(HttpStatus httpStatus) {
        this(httpStatus, null, null, null);
    }

    public ReponseError(HttpStatus httpStatus, String message) {
        this(httpStatus, message, null, null);
    }

    /**
     * httpStatus must not be null, because value() and name() are called on it straight away.
     */
    public ReponseError(HttpStatus httpStatus, String message, String code, String details) {
        this.statusCode = httpStatus.value();
        this.status = httpStatus.name();

        // A null or blank message falls back to the status default; for example, NOT_FOUND with a
        // message of spaces gets the NOT_FOUND default text.
        String rawMessage = (message != null && !message.isBlank())
                ? message
                : getDefaultMessage(httpStatus);

        // The unmapped message is kept only for the log, while the stored message is the
        // client-facing mapping.
        this.message = messageForClient(rawMessage, details);
        this.code = code;
        this.details = ClientErrorMessages.safeDetails(details);
        this.timestamp = System.currentTimeMillis();

        // This must stay after the field assignments, because logError reads statusCode and code
        // from the instance.
        logError(rawMessage, details);
    }

    private static String messageForClient(String rawMessage, String details) {
        // Details override the message only when they are technical and ClientErrorMessages maps
        // them to a non-generic text; otherwise the message is mapped instead.
        if (details != null && ClientErrorMessages.isTechnical(details)) {
            String mapped = ClientErrorMessages.forClient(details);
            if (!ClientErrorMessages.isGeneric(mapped)) {
                return mapped;
            }
        }
        return ClientErrorMessages.forClient(rawMessage);
    }

    private void logError(String rawMessage, String rawDetails) {
        if (logger.isWarnEnabled()) {
            // The log uses the unfiltered details when present, otherwise the raw message, so it
            // holds the text before any client-side mapping.
            String technical = rawDetails != null && !rawDetails.isBlank()
                    ? rawDetails
                    : rawMessage;
            logger.warn("[ReponseError] {} {} - {}", statusCode, code != null ? code : "", technical);
        }
    }

    private String getDefaultMessage(HttpStatus status) {
        return switch (status) {
            case BAD_REQUEST -> "Requête invalide. Vérifiez les données envoyées.";
            case UNAUTHORIZED -> "Authentification requise. Veuillez vous reconnecter.";
            case FORBIDDEN -> "Accès refusé. Vous n'avez pas les permissions nécessaires.";
            case NOT_FOUND -> "Ressource introuvable. L'élément demandé n'existe pas.";
            case METHOD_NOT_ALLOWED -> "Méthode non autorisée pour cette ressource.";
            case CONFLICT -> "Conflit de données. L'opération entre en conflit avec l'état actuel.";
            case UNSUPPORTED_MEDIA_TYPE -> "Type de contenu non supporté.";
            case PAYMENT_REQUIRED -> "Paiement ou licence requise. Veuillez activer votre compte.";
            case INTERNAL_SERVER_ERROR -> "Erreur interne du serveur. Veuillez réessayer ou contacter le support.";
            case SERVICE_UNAVAILABLE -> "Service temporairement indisponible. Veuillez réessayer plus tard.";
            // A status without its own case, such as TOO_MANY_REQUESTS, gets this generic text.
            default -> "Une erreur s'est produite. Veuillez réessayer.";
        };
    }

    public int getStatusCode() { return statusCode; }
    public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getDetails() { return details; }
    public void setDetails(String details) { this.details = details; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    @Override
    public String toString() {
        return "ReponseError{" +
                "statusCode=" + statusCode +
                ", status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", code='" + code + '\'' +
                ", details='" + details + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
