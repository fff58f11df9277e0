/*
 * Carries one task notification sent as a WhatsApp template, tagged with its structure, task and
 * notification type; Lombok supplies accessors, a builder and both constructors.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;
import com.pelralio.suite.store.models.enums.TacheNotificationType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OutboxTacheWhatsAppPayload {
    private String                   structureId;
    private String                   tacheId;
    private TacheNotificationType    notificationType;
    private WhatsAppTemplateRequest  request;
}
