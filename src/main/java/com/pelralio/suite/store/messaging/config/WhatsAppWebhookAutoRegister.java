/*
 * Exposes the webhook path constant and two static helpers that pass their argument straight to
 * WhatsAppWebhookRegistrationService and return its result unchanged.
 */
package com.pelralio.suite.store.messaging.config;

import com.pelralio.suite.store.messaging.crm.service.WhatsAppWebhookRegistrationService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class WhatsAppWebhookAutoRegister {

    public static final String WEBHOOK_PATH = "/messages/whatsapp/webhook";

    public static boolean isPublicHttps(String url) {
        return WhatsAppWebhookRegistrationService.isPublicHttps(url);
    }

    public static String sanitizeGraphLog(String raw) {
        return WhatsAppWebhookRegistrationService.sanitizeGraphLog(raw);
    }
}
