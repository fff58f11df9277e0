/*
 * Component kinds a template model can hold; the shown templates use only HEADER and BODY.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

public enum TemplateComponentType {
    HEADER,
    BODY,
    FOOTER,
    BUTTONS
}
