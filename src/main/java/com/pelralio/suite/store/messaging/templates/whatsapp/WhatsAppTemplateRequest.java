/*
 * Carries a recipient, template name, language code and template model; extractBodyParameters
 * reads all but the recipient, and Lombok supplies accessors and a builder.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder

public class WhatsAppTemplateRequest {
    private String to;
    private String templateName;
    private String languageCode;
    private WhatsAppTemplateModel whatsAppTemplate;

}
