/*
 * Mutable form for a client message template: name, description, active flag and the content for
 * each channel (email subject and HTML body, in-app title, subtitle and content, WhatsApp and
 * plain text). Lombok @Data generates its accessors, and fromEntity fills a form from a stored
 * template.
 */
package com.pelralio.suite.store.admin.dto;

import com.pelralio.suite.store.models.AdminClientMessageTemplate;

import lombok.Data;

@Data
public class AdminClientMessageTemplateForm {

    private String id;

    private String name;

    private String description;

    /**
     * A new empty form starts active, and fromEntity overwrites this with the entity's flag.
     */
    private boolean active = true;

    private String emailSubject;

    private String emailBodyHtml;

    private String inAppTitle;

    private String inAppSubtitle;

    private String inAppContent;

    private String whatsappBody;

    private String textBody;

    /**
     * Copies each field unchanged, so e must be non-null because its getters are called directly.
     */
    public static AdminClientMessageTemplateForm fromEntity(AdminClientMessageTemplate e) {
        AdminClientMessageTemplateForm f = new AdminClientMessageTemplateForm();
        f.setId(e.getId());
        f.setName(e.getName());
        f.setDescription(e.getDescription());
        f.setActive(e.isActive());
        f.setEmailSubject(e.getEmailSubject());
        f.setEmailBodyHtml(e.getEmailBodyHtml());
        f.setInAppTitle(e.getInAppTitle());
        f.setInAppSubtitle(e.getInAppSubtitle());
        f.setInAppContent(e.getInAppContent());
        f.setWhatsappBody(e.getWhatsappBody());
        f.setTextBody(e.getTextBody());
        return f;
    }
}
