/*
 * Reports the outcome of sending one message on a named channel; two factories build either a
 * success carrying the message id or a failure carrying error details, both stamped with the
 * current time.
 */
package com.pelralio.suite.store.messaging.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Réponse standard après envoi d'un message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessagingResponse {

    private boolean success;
    private String message;
    private String messageId;
    private String recipient;
    private String channel;
    /**
     * The factories set this to OffsetDateTime.now() when the response is built, so for errors it
     * marks the attempt.
     */
    private OffsetDateTime sentAt;
    private String errorDetails;

    public static MessagingResponse success(String channel, String recipient, String messageId) {
        return MessagingResponse.builder()
                .success(true)
                .channel(channel)
                .recipient(recipient)
                .messageId(messageId)
                .sentAt(OffsetDateTime.now())
                .message("Message envoyé avec succès")
                .build();
    }

    /**
     * Leaves messageId null; the caller's text goes to errorDetails while message holds a fixed
     * label.
     */
    public static MessagingResponse error(String channel, String recipient, String errorMessage) {
        return MessagingResponse.builder()
                .success(false)
                .channel(channel)
                .recipient(recipient)
                .sentAt(OffsetDateTime.now())
                .message("Erreur lors de l'envoi")
                .errorDetails(errorMessage)
                .build();
    }
}
