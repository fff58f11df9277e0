/*
 * Contract for a template: its parameter model, its name and its language code.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

public interface WhatsAppTemplateInter {

    WhatsAppTemplateModel getTemplate();
    String getTemplateName();
    String getTemplateLanguageCode();


}
