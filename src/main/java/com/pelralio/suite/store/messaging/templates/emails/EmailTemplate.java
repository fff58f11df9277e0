/*
 * Contract for emails that supply an HTML body and a subject.
 */
package com.pelralio.suite.store.messaging.templates.emails;

public interface EmailTemplate {


    String buildBody();

    String buildSubjet();
}
