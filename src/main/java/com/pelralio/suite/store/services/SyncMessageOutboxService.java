/*
 * Declares an outbox for outgoing messages: the enqueue methods deposit an e-mail PDF request or
 * one of three kinds of WhatsApp message, and processPendingMessages is the separate call that
 * works through what is waiting.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.OutboxTacheWhatsAppPayload;
import com.pelralio.suite.store.dto.SendPdfStatsRequest;

import java.time.OffsetDateTime;

public interface SyncMessageOutboxService {

    void enqueueEmailPdf(SendPdfStatsRequest request);

    void enqueueWhatsAppSummary(String to, String message,
                                java.time.OffsetDateTime rangeStart,
                                java.time.OffsetDateTime rangeEnd);

    void enqueueWhatsAppPeremption(String to, String message);

    /**
     * Dépose un message WhatsApp sortant de notification de tâche.
     */
    void enqueueWhatsAppTacheNotification(OutboxTacheWhatsAppPayload payload);

    void processPendingMessages();
}
