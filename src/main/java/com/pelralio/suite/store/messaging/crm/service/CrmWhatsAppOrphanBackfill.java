/*
 * Logs a single debug line when the application is ready and does nothing else.
 */
package com.pelralio.suite.store.messaging.crm.service;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Backfill désactivé (threadKey = contact:waId) : ne fait que journaliser une fois au démarrage.
 */
@Component
@Slf4j
public class CrmWhatsAppOrphanBackfill {

    private final AtomicBoolean ran = new AtomicBoolean(false);

    @Order(50)
    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        // compareAndSet lets only the first ready event through, so any repeated ready event logs
        // nothing.
        if (!ran.compareAndSet(false, true)) {
            return;
        }
        log.debug("CRM WhatsApp orphan backfill désactivé (threadKey=contact:waId)");
    }
}
