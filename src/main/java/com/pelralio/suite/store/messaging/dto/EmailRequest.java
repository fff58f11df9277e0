/*
 * Holds one outgoing email: recipient, subject, body, an HTML flag and an optional byte
 * attachment.
 */
package com.pelralio.suite.store.messaging.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Demande d'envoi d'email.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmailRequest {

    private String to;
    private String subject;
    private String body;
    /**
     * Lombok names the accessors isHtml() and setHtml(), dropping the prefix.
     */
    private boolean isHtml;

    // Optional attachment
    private byte[] attachment;
    private String attachmentName;
    private String attachmentContentType;
}
