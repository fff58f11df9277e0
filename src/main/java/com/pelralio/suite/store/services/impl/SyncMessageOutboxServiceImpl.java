/*
 * Queues outgoing email and WhatsApp messages as database rows and sends them later. Each enqueue
 * method builds the complete message now, through the report, summary or expiry services or from
 * the caller's payload, and store saves it as JSON in a PENDING row tagged with its type.
 * alreadyQueued prevents a second closure summary or expiry alert for the same sales report.
 * processPendingMessages first marks expired rows, then sends one batch oldest first, dispatching
 * on the type in send, and records success, a retryable failure or a final error on each row.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.OutboxFinancialEmailPayload;
import com.pelralio.suite.store.dto.OutboxTacheWhatsAppPayload;
import com.pelralio.suite.store.dto.SendPdfStatsRequest;
import com.pelralio.suite.store.messaging.core.EmailService;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.dto.EmailRequest;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;
import com.pelralio.suite.store.models.SyncMessageOutbox;
import com.pelralio.suite.store.repositories.SyncMessageOutboxRepository;
import com.pelralio.suite.store.services.RapportVenteService;
import com.pelralio.suite.store.services.SyncMessageOutboxService;
import com.pelralio.suite.store.services.TacheNotificationCompletionService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Outbox of the shop (local) server: messages are stored as PENDING rows with a JSON payload and
 * sent by processPendingMessages, which SyncMessageOutboxConnectivityScheduler runs while the
 * Internet is reachable. Only exists where that scheduler runs; elsewhere callers send directly.
 */
@Slf4j
@Service
@Profile({"local", "localdev"})
public class SyncMessageOutboxServiceImpl implements SyncMessageOutboxService {

    // Status values stored as text in each row; only PENDING rows are picked up for sending.
    static final String STATUS_PENDING = "PENDING";
    static final String STATUS_SENT = "ENVOYE";
    static final String STATUS_ERROR = "ERREUR";
    static final String STATUS_OLD = "VIEUX";

    // Message types stored in each row; send dispatches on exactly these four values.
    static final String TYPE_EMAIL_PDF = "EMAIL_PDF";
    static final String TYPE_WHATSAPP_SUMMARY = "WHATSAPP_SYNTHESE";
    static final String TYPE_WHATSAPP_PEREMPTION = "WHATSAPP_PEREMPTION";
    static final String TYPE_WHATSAPP_TACHE = "WHATSAPP_TACHE";

    private final SyncMessageOutboxRepository repository;
    private final ObjectMapper objectMapper;
    private final EmailService emailService;
    private final WhatsAppService whatsAppService;
    private final TacheNotificationCompletionService tacheNotificationCompletionService;
    // Providers: these services (directly or not) inject the outbox themselves.
    private final ObjectProvider<RapportVenteService> rapportVenteService;
    // Resolved at each call instead of at construction; getObject fails when no bean exists,
    // getIfAvailable returns null.
    private final ObjectProvider<DailyFinancialSummaryService> dailyFinancialSummaryService;
    private final ObjectProvider<PeremptionAlertService> peremptionAlertService;
    // Hours after creation during which a pending row may still be sent.
    private final int maxAgeHours;
    private final int maxAttempts;
    private final int batchSize;

    public SyncMessageOutboxServiceImpl(
            SyncMessageOutboxRepository repository,
            ObjectMapper objectMapper,
            EmailService emailService,
            WhatsAppService whatsAppService,
            TacheNotificationCompletionService tacheNotificationCompletionService,
            ObjectProvider<RapportVenteService> rapportVenteService,
            ObjectProvider<DailyFinancialSummaryService> dailyFinancialSummaryService,
            ObjectProvider<PeremptionAlertService> peremptionAlertService,
            @Value("${app.outbox.max-age-hours:72}") int maxAgeHours,
            @Value("${app.outbox.max-attempts:5}") int maxAttempts,
            @Value("${app.outbox.batch-size:50}") int batchSize) {
        this.repository = repository;
        this.objectMapper = objectMapper;
        this.emailService = emailService;
        this.whatsAppService = whatsAppService;
        this.tacheNotificationCompletionService = tacheNotificationCompletionService;
        this.rapportVenteService = rapportVenteService;
        this.dailyFinancialSummaryService = dailyFinancialSummaryService;
        this.peremptionAlertService = peremptionAlertService;
        this.maxAgeHours = maxAgeHours;
        // Clamped to at least 1, so a configured 0 still allows one attempt and PageRequest.of,
        // which rejects a size below 1, always gets a valid batch size.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.batchSize = Math.max(1, batchSize);
    }

    /**
     * Validates the request and resolves recipients, subject and body now (same rules as the
     * direct send), so errors reach the caller; the mail itself leaves later.
     */
    @Override
    public void enqueueEmailPdf(SendPdfStatsRequest request) {
        // Preparation errors reach the caller and nothing is stored.
        OutboxFinancialEmailPayload payload = rapportVenteService.getObject().prepareOutboxFinancialEmailPayload(request);
        // No alreadyQueued check here, so each call queues a new mail row.
        store(TYPE_EMAIL_PDF, payload.getRapportVenteId(), payload);
    }

    /**
     * Called after a cash-register closure with (structureId, rapportVenteId, opening, closing):
     * the WhatsApp closure summary is built now from local data and queued.
     */
    @Override
    public void enqueueWhatsAppSummary(String structureId, String rapportVenteId,
                                       OffsetDateTime rangeStart, OffsetDateTime rangeEnd) {
        // A report that already has a PENDING or ENVOYE summary is not queued again.
        if (alreadyQueued(rapportVenteId, TYPE_WHATSAPP_SUMMARY)) {
            return;
        }
        // Uses getObject, so a missing summary service makes this call throw, unlike the expiry
        // alert below.
        Optional<WhatsAppTemplateRequest> request = dailyFinancialSummaryService.getObject()
                .buildWhatsAppClosureRequest(structureId, rapportVenteId, rangeStart, rangeEnd);
        if (request.isEmpty()) {
            log.info("Outbox: aucune synthèse WhatsApp à envoyer structure={}", structureId);
            return;
        }
        store(TYPE_WHATSAPP_SUMMARY, rapportVenteId, request.get());
    }

    /** Called after a closure with (structureId, rapportVenteId): queues the expiry alert. */
    @Override
    public void enqueueWhatsAppPeremption(String structureId, String rapportVenteId) {
        if (alreadyQueued(rapportVenteId, TYPE_WHATSAPP_PEREMPTION)) {
            return;
        }
        // When no expiry service exists, the call is handled as having nothing to send.
        PeremptionAlertService alerts = peremptionAlertService.getIfAvailable();
        Optional<WhatsAppTemplateRequest> request = alerts == null
                ? Optional.empty()
                : alerts.buildClosurePeremptionWhatsAppRequest(structureId);
        if (request.isEmpty()) {
            log.debug("Outbox: aucune alerte péremption à envoyer structure={}", structureId);
            return;
        }
        store(TYPE_WHATSAPP_PEREMPTION, rapportVenteId, request.get());
    }

    @Override
    public void enqueueWhatsAppTacheNotification(OutboxTacheWhatsAppPayload payload) {
        // The whole payload, task id and notification type included, is stored so the send can
        // mark the task afterwards.
        if (payload == null || payload.getRequest() == null) {
            throw new IllegalArgumentException("La requête WhatsApp de la tâche est requise");
        }
        // Stored without a report id, so task notifications are never deduplicated.
        store(TYPE_WHATSAPP_TACHE, null, payload);
    }

    /**
     * Marks pending rows older than the maximum age VIEUX, then sends the remaining pending rows
     * oldest first, one batch per call. A failed send stays PENDING with its attempt count and
     * error, and becomes ERREUR after the maximum number of attempts.
     */
    @Override
    public void processPendingMessages() {
        // With the default 72 hours, a run at noon sends only rows created since noon three days
        // before.
        OffsetDateTime cutoff = OffsetDateTime.now().minusHours(maxAgeHours);
        // Stale rows are marked first, and the batch query below keeps the same cutoff, so no row
        // is both expired and sent in one run.
        int stale = repository.markStalePendingAsVieux(STATUS_OLD, STATUS_PENDING, cutoff);
        if (stale > 0) {
            log.info("Outbox: {} message(s) trop ancien(s) marqué(s) {}", stale, STATUS_OLD);
        }
        // Only the first page of batchSize rows is read; remaining rows wait for later calls.
        List<SyncMessageOutbox> batch = repository.findByStatusAndCreatedAtGreaterThanEqualOrderByCreatedAtAsc(
                STATUS_PENDING, cutoff, PageRequest.of(0, batchSize));
        for (SyncMessageOutbox message : batch) {
            String error;
            try {
                error = send(message);
            } catch (JsonProcessingException | IllegalArgumentException ex) {
                // Unreadable payload or unknown type: retrying cannot help.
                message.setStatus(STATUS_ERROR);
                // This path does not increment attempts, so the row shows the count of earlier
                // retryable failures only.
                message.setLastError(ex.getMessage());
                repository.save(message);
                log.error("Outbox: message {} ({}) illisible: {}", message.getId(), message.getMessageType(), ex.getMessage());
                continue;
            } catch (RuntimeException ex) {
                // Any other runtime failure counts as retryable; the message is recorded, or the
                // class name when the message is null.
                error = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            }
            if (error == null) {
                message.setStatus(STATUS_SENT);
                message.setSentAt(OffsetDateTime.now());
                message.setLastError(null);
            } else {
                // A null count starts at 0; with the default of 5, failures 1 to 4 leave the row
                // PENDING for the next run and the fifth sets ERREUR.
                int attempts = (message.getAttempts() == null ? 0 : message.getAttempts()) + 1;
                message.setAttempts(attempts);
                message.setLastError(error);
                if (attempts >= maxAttempts) {
                    message.setStatus(STATUS_ERROR);
                }
                log.warn("Outbox: échec envoi {} ({}) tentative {}: {}", message.getId(), message.getMessageType(), attempts, error);
            }
            // Also saves a payload rewritten by sendEmail, so a retry reaches only the recipients
            // that failed.
            repository.save(message);
        }
    }

    /** Sends one message; returns null when it went out, otherwise the error to record. */
    private String send(SyncMessageOutbox message) throws JsonProcessingException {
        // A null type becomes "", reaches the default branch and marks the row ERREUR without
        // retry.
        String type = message.getMessageType() == null ? "" : message.getMessageType();
        switch (type) {
            case TYPE_EMAIL_PDF:
                return sendEmail(message);
            case TYPE_WHATSAPP_SUMMARY:
            case TYPE_WHATSAPP_PEREMPTION:
                // Summary and expiry rows share one payload format, the WhatsAppTemplateRequest
                // that store serialized.
                return errorOf(whatsAppService.sendTemplatedMessage(
                        objectMapper.readValue(message.getPayload(), WhatsAppTemplateRequest.class)));
            case TYPE_WHATSAPP_TACHE:
                OutboxTacheWhatsAppPayload tache = objectMapper.readValue(message.getPayload(), OutboxTacheWhatsAppPayload.class);
                String error = errorOf(whatsAppService.sendTemplatedMessage(tache.getRequest()));
                if (error == null) {
                    try {
                        tacheNotificationCompletionService.markNotificationSent(tache.getTacheId(), tache.getNotificationType());
                    } catch (RuntimeException ex) {
                        // The message is out: a failed bookkeeping must not make it be sent again.
                        log.error("Outbox: notification tâche {} envoyée mais non comptabilisée", tache.getTacheId(), ex);
                    }
                }
                return error;
            default:
                // Caught by processPendingMessages as unreadable, so the row goes straight to
                // ERREUR.
                throw new IllegalArgumentException("Type de message outbox inconnu: " + type);
        }
    }

    /**
     * One mail per recipient, as the direct send does. Recipients already served are removed from
     * the stored payload, so a retry only goes to those that failed.
     */
    private String sendEmail(SyncMessageOutbox message) throws JsonProcessingException {
        OutboxFinancialEmailPayload payload = objectMapper.readValue(message.getPayload(), OutboxFinancialEmailPayload.class);
        List<String> failed = new ArrayList<>();
        String lastError = null;
        // A null recipient list sends nothing and returns null, so the row is marked sent.
        for (String recipient : payload.getRecipients() == null ? List.<String>of() : payload.getRecipients()) {
            String error;
            try {
                error = errorOf(emailService.sendEmail(EmailRequest.builder()
                        .to(recipient)
                        .isHtml(true)
                        .subject(payload.getSubject())
                        .body(payload.getHtmlBody())
                        .attachment(payload.getPdf())
                        .attachmentName(payload.getAttachmentName())
                        .attachmentContentType("application/pdf")
                        .build()));
            } catch (RuntimeException ex) {
                // One recipient's failure does not stop the loop; the next recipients are still
                // tried.
                error = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            }
            if (error != null) {
                failed.add(recipient);
                // Only the last failure is kept as the row's error, prefixed with its recipient.
                lastError = recipient + ": " + error;
            }
        }
        // Rewrites the payload only when some but not all recipients failed: with 3 recipients and
        // 1 failure, the stored list shrinks to that one; with all 3 failing, it stays unchanged.
        if (!failed.isEmpty() && payload.getRecipients() != null && failed.size() < payload.getRecipients().size()) {
            payload.setRecipients(failed);
            message.setPayload(objectMapper.writeValueAsString(payload));
        }
        return lastError;
    }

    // A null response or a refused send with no details gives "envoi refusé", so any failure
    // yields a non-null error.
    private static String errorOf(MessagingResponse response) {
        if (response != null && response.isSuccess()) {
            return null;
        }
        String details = response == null ? null : response.getErrorDetails();
        return details == null || details.isBlank() ? "envoi refusé" : details;
    }

    /** Closure jobs run again on every later edit of a closed report: queue them once per report. */
    private boolean alreadyQueued(String rapportVenteId, String type) {
        // A null or blank report id never counts as queued; ERREUR and VIEUX rows do not block a
        // new enqueue.
        return rapportVenteId != null && !rapportVenteId.isBlank()
                && repository.existsByRapportVenteIdAndMessageTypeAndStatusIn(
                        rapportVenteId, type, List.of(STATUS_PENDING, STATUS_SENT));
    }

    private void store(String type, String rapportVenteId, Object payload) {
        // Every row starts PENDING with 0 attempts; a blank report id is stored as null.
        SyncMessageOutbox message = new SyncMessageOutbox();
        message.setMessageType(type);
        message.setStatus(STATUS_PENDING);
        message.setRapportVenteId(rapportVenteId == null || rapportVenteId.isBlank() ? null : rapportVenteId);
        message.setAttempts(0);
        try {
            message.setPayload(objectMapper.writeValueAsString(payload));
        } catch (JsonProcessingException e) {
            // Serialization failure throws before any save, so no row is created.
            throw new IllegalStateException("Message outbox non sérialisable: " + e.getOriginalMessage(), e);
        }
        repository.save(message);
        log.info("Outbox: message {} mis en file (rapportVente={})", type, rapportVenteId);
    }
}
