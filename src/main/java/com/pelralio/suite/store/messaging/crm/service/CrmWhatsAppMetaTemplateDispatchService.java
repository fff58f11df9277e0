/*
 * Sends one WhatsApp template to each recipient of a campaign in the background, with at most
 * PARALLELISM sends running at once, and keeps the delivery, message and campaign rows in step.
 * start hands the job to run on a virtual-thread executor, and run submits one task per recipient
 * after taking a semaphore permit. It then waits for the tasks and calls finish. Each task moves
 * its delivery from QUEUED to SENDING in a short transaction, calls the Graph service outside any
 * transaction (retrying on rate limits), and stores the outcome in a second transaction. finish
 * tallies the delivery statuses into the campaign, and progress pushes over SSE are throttled per
 * campaign through lastSseAt.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.models.CrmWhatsAppCampaign;
import com.pelralio.suite.store.models.CrmWhatsAppDelivery;
import com.pelralio.suite.store.models.CrmWhatsAppMessage;
import com.pelralio.suite.store.models.StructureWhatsAppAccount;
import com.pelralio.suite.store.repositories.CrmWhatsAppCampaignRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppDeliveryRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppMessageRepository;

import jakarta.annotation.PreDestroy;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Envoi Meta (Cloud API) en parallèle borné — l'appel HTTP est hors transaction. */
@Service
@Slf4j
public class CrmWhatsAppMetaTemplateDispatchService {

    /** Parallélisme max. */
    static final int PARALLELISM = 20;

    private final WhatsAppMessageTemplateGraphService graphService;
    private final CrmWhatsAppService crmWhatsAppService;
    private final CrmWhatsAppCampaignRepository campaignRepository;
    private final CrmWhatsAppDeliveryRepository deliveryRepository;
    private final CrmWhatsAppMessageRepository messageRepository;
    private final CrmWhatsAppSseHub sseHub;
    /**
     * claim, persist, markFailed and finish each open their own transaction through this template,
     * so a row change commits as soon as its callback returns.
     */
    private final TransactionTemplate tx;

    /**
     * The coordinating run and every send task share this executor, so a coordinator blocked on
     * the semaphore or on Future.get holds only a virtual thread.
     */
    private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * run takes a permit before it submits each send, and the send task gives the permit back in
     * its finally block. This caps concurrent Graph calls at PARALLELISM.
     */
    private final Semaphore inFlight = new Semaphore(PARALLELISM);
    /**
     * Maps a campaign id to the epoch milliseconds of its last progress push. touchSse reads and
     * writes it, and finish removes the entry.
     */
    private final ConcurrentHashMap<String, Long> lastSseAt = new ConcurrentHashMap<>();

    public CrmWhatsAppMetaTemplateDispatchService(
            WhatsAppMessageTemplateGraphService graphService,
            CrmWhatsAppService crmWhatsAppService,
            CrmWhatsAppCampaignRepository campaignRepository,
            CrmWhatsAppDeliveryRepository deliveryRepository,
            CrmWhatsAppMessageRepository messageRepository,
            CrmWhatsAppSseHub sseHub,
            PlatformTransactionManager transactionManager) {
        this.graphService = graphService;
        this.crmWhatsAppService = crmWhatsAppService;
        this.campaignRepository = campaignRepository;
        this.deliveryRepository = deliveryRepository;
        this.messageRepository = messageRepository;
        this.sseHub = sseHub;
        this.tx = new TransactionTemplate(transactionManager);
    }

    @PreDestroy
    public void shutdown() {
        // ExecutorService.close shuts the executor down and blocks until the tasks already
        // submitted have finished, so bean destruction waits for running campaigns.
        workers.close();
    }

    /** Lance la diffusion Meta en arrière-plan. */
    public void start(DispatchJob job) {
        // Returns at once with no Future, so callers learn the outcome only from row statuses, SSE
        // pushes and logs.
        workers.submit(() -> run(job));
    }

    private void run(DispatchJob job) {
        log.info("[WHATSAPP_META] diffusion {} destinataire(s), campagne {}",
                job.recipients().size(), job.campaignId());

        List<Future<?>> futures = new ArrayList<>();
        try {
            for (RecipientWork work : job.recipients()) {
                // With 50 recipients, the 21st acquire blocks until one of the first 20 tasks
                // releases its permit. If the wait is interrupted, the remaining recipients are
                // never submitted and stay QUEUED, and finish then marks them FAILED.
                inFlight.acquire();
                try {
                    futures.add(workers.submit(() -> {
                        try {
                            sendOne(job, work);
                        } catch (Exception e) {
                            log.error("[WHATSAPP_META] destinataire {} : {}", work.phone(), e.getMessage(), e);
                            // markFailed leaves rows that are already SENT, FAILED or SKIPPED
                            // alone. Without that check, an exception raised after persist
                            // committed could overwrite a SENT row.
                            markFailed(work.deliveryId(), e.getMessage());
                        } finally {
                            inFlight.release();
                        }
                    }));
                } catch (RuntimeException e) {
                    // If submit itself throws, the task never runs and cannot release its permit,
                    // so the permit is returned here before the exception moves on to the finally
                    // block.
                    inFlight.release();
                    throw e;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("[WHATSAPP_META] diffusion {} interrompue", job.campaignId());
        } finally {
            // Each task catches its own exceptions, so an ExecutionException here is only logged.
            // In the normal path this loop lets every send settle before finish counts the rows.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    log.warn("[WHATSAPP_META] tâche diffusion: {}", ex.getMessage());
                }
            }
            try {
                // finish runs whether the loop ended normally, was interrupted or failed on
                // submit. Its errors are logged rather than thrown because nothing awaits run.
                finish(job);
            } catch (Exception e) {
                log.error("[WHATSAPP_META] clôture campagne {}: {}", job.campaignId(), e.getMessage(), e);
            }
        }
    }

    /**
     * Returns without sending when the delivery row is missing or no longer QUEUED. Exceptions
     * from the Graph call become failure results, so persist always records an outcome and the row
     * leaves SENDING. Exceptions from persist itself propagate to the task in run, which calls
     * markFailed.
     */
    public void sendOne(DispatchJob job, RecipientWork work) {
        if (!claim(work.deliveryId())) {
            return;
        }
        WhatsAppMessageTemplateGraphService.MessagingGraphResult graphResult;
        try {
            graphResult = sendWithRetry(job, work);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Restores the interrupt flag and records the send as failed with a fixed message
            // instead of leaving the row in SENDING.
            graphResult = failure("Envoi interrompu");
        } catch (Exception e) {
            graphResult = failure(e.getMessage());
        }
        persist(job, work, graphResult);
        touchSse(job);
    }

    public void finish(DispatchJob job) {
        // Returns false when the campaign is missing or already COMPLETED, PARTIAL or FAILED, so a
        // second finish for the same campaign changes nothing and pushes nothing.
        Boolean publish = tx.execute(status -> {
            CrmWhatsAppCampaign campaign = campaignRepository.findById(job.campaignId()).orElse(null);
            if (campaign == null || isTerminal(campaign.getStatus())) {
                return false;
            }
            int ok = 0;
            int fail = 0;
            int skipped = 0;
            for (CrmWhatsAppDelivery delivery : deliveryRepository.findByCampaignIdOrderByCreateAtAsc(job.campaignId())) {
                // A null status becomes an empty string, which reaches the default branch and
                // counts as a failure.
                switch (delivery.getStatus() == null ? "" : delivery.getStatus()) {
                    case "SENT" -> ok++;
                    case "FAILED" -> fail++;
                    case "SKIPPED" -> skipped++;
                    // Rows still QUEUED or SENDING were never settled (interrupted or never
                    // claimed). They are saved as FAILED, and any existing error text is kept.
                    case "QUEUED", "SENDING" -> {
                        delivery.setStatus("FAILED");
                        if (delivery.getErrorMessage() == null || delivery.getErrorMessage().isBlank()) {
                            delivery.setErrorMessage("Envoi interrompu");
                        }
                        deliveryRepository.save(delivery);
                        fail++;
                    }
                    default -> fail++;
                }
            }
            campaign.setSentOk(ok);
            campaign.setSentFail(fail);
            campaign.setSentSkipped(skipped);
            campaign.setCompletedAt(OffsetDateTime.now());
            // ok=8, fail=2, skipped=0 gives PARTIAL; ok=0, fail=0, skipped=3 gives FAILED; a
            // campaign with no delivery rows counts 0/0/0 and becomes COMPLETED.
            if (fail == 0 && skipped == 0) {
                campaign.setStatus("COMPLETED");
            } else if (ok > 0) {
                campaign.setStatus("PARTIAL");
            } else {
                campaign.setStatus("FAILED");
            }
            campaignRepository.save(campaign);
            log.info("[WHATSAPP_META] campagne {} {} ok={} fail={} skipped={}",
                    campaign.getId(), campaign.getStatus(), ok, fail, skipped);
            return true;
        });
        // The throttle entry is dropped whatever the outcome, and the final push runs after the
        // transaction commits, so listeners reload committed totals without the 1500 ms throttle.
        lastSseAt.remove(job.campaignId());
        if (Boolean.TRUE.equals(publish)) {
            sseHub.publish(job.structureId(), "out", null);
        }
    }

    /**
     * The change to SENDING commits before the HTTP call. A delivery whose task dies mid-send
     * therefore stays SENDING, and finish later turns it into FAILED.
     */
    private boolean claim(String deliveryId) {
        Boolean claimed = tx.execute(status -> {
            CrmWhatsAppDelivery delivery = deliveryRepository.findById(deliveryId).orElse(null);
            if (delivery == null || !"QUEUED".equals(delivery.getStatus())) {
                return false;
            }
            delivery.setStatus("SENDING");
            deliveryRepository.save(delivery);
            return true;
        });
        return Boolean.TRUE.equals(claimed);
    }

    /**
     * If the delivery row has disappeared, nothing is saved, not even the message. Otherwise an
     * outbound TEMPLATE message is stored for both success and failure, and crmWhatsAppService
     * attaches it to the phone's thread and tags the peer.
     */
    private void persist(
            DispatchJob job,
            RecipientWork work,
            WhatsAppMessageTemplateGraphService.MessagingGraphResult graphResult) {
        tx.executeWithoutResult(status -> {
            CrmWhatsAppDelivery delivery = deliveryRepository.findById(work.deliveryId()).orElse(null);
            if (delivery == null) {
                return;
            }

            CrmWhatsAppMessage message = new CrmWhatsAppMessage();
            message.setStructureId(job.structureId());
            message.setCampaignId(job.campaignId());
            message.setDirection("OUT");
            message.setBody(work.renderedBody());
            message.setMessageType("TEMPLATE");
            crmWhatsAppService.attachOutboundToThread(message, work.phone());
            crmWhatsAppService.tagOutboundPeer(message, job.peerType(), work.clientId());

            if (graphResult.success()) {
                message.setStatus("SENT");
                message.setProviderMessageId(graphResult.messageId());
                delivery.setStatus("SENT");
                delivery.setProviderMessageId(graphResult.messageId());
                delivery.setErrorMessage(null);
            } else {
                // A null or blank provider error is replaced by a fixed default text, so failed
                // rows always carry a message.
                String err = graphResult.error() != null && !graphResult.error().isBlank()
                        ? graphResult.error()
                        : "Échec d'envoi du modèle Meta.";
                message.setStatus("FAILED");
                message.setErrorMessage(err);
                delivery.setStatus("FAILED");
                delivery.setErrorMessage(err);
            }

            messageRepository.save(message);
            deliveryRepository.save(delivery);
        });
    }

    private void markFailed(String deliveryId, String error) {
        tx.executeWithoutResult(status -> {
            CrmWhatsAppDelivery delivery = deliveryRepository.findById(deliveryId).orElse(null);
            if (delivery == null) {
                return;
            }
            String state = delivery.getStatus();
            if (!"SENT".equals(state)
                    && !"FAILED".equals(state)
                    && !"SKIPPED".equals(state)) {
                delivery.setStatus("FAILED");
                delivery.setErrorMessage(error != null && !error.isBlank() ? error : "Échec d'envoi du modèle Meta.");
                deliveryRepository.save(delivery);
            }
        });
    }

    /**
     * Makes up to four attempts and sleeps 1000 << (attempt - 1) ms before attempts 2 to 4, that
     * is 1 s, 2 s and 4 s, so at most 7 s in total. It returns at once on success or on an error
     * that is not a rate limit. After four rate-limited failures it returns the last one, and
     * exceptions from sendTemplate propagate to sendOne.
     */
    private WhatsAppMessageTemplateGraphService.MessagingGraphResult sendWithRetry(
            DispatchJob job, RecipientWork work) throws InterruptedException {
        WhatsAppMessageTemplateGraphService.MessagingGraphResult last =
                failure("Échec d'envoi du modèle Meta.");
        for (int attempt = 0; attempt < 4; attempt++) {
            if (attempt > 0) {
                Thread.sleep(1000L << (attempt - 1));
            }
            last = graphService.sendTemplate(
                    job.account(), work.phone(), job.templateName(), job.language(), work.components());
            if (last.success()) {
                return last;
            }
            if (!rateLimited(last.error())) {
                return last;
            }
            log.info("[WHATSAPP_META] limite Meta, nouvel essai {} pour {}", attempt + 1, work.phone());
        }
        return last;
    }

    /**
     * Pushes at most once per campaign every 1500 ms. For sends ending at 0, 800 and 1600 ms, the
     * pushes happen at 0 and 1600 ms.
     */
    private void touchSse(DispatchJob job) {
        long now = System.currentTimeMillis();
        Long prev = lastSseAt.get(job.campaignId());
        if (prev != null && now - prev < 1500) {
            return;
        }
        lastSseAt.put(job.campaignId(), now);
        sseHub.publish(job.structureId(), "out", null);
    }

    /**
     * Matches a case-insensitive substring of the error against three fixed numeric codes or the
     * phrase "rate limit". A null or blank error is never treated as a rate limit, so it is not
     * retried.
     */
    private static boolean rateLimited(String error) {
        if (error == null || error.isBlank()) {
            return false;
        }
        String lower = error.toLowerCase(Locale.ROOT);
        return lower.contains("130429")
                || lower.contains("80007")
                || lower.contains("131056")
                || lower.contains("rate limit");
    }

    private static boolean isTerminal(String status) {
        return "COMPLETED".equals(status)
                || "PARTIAL".equals(status)
                || "FAILED".equals(status);
    }

    /**
     * Builds an unsuccessful result with an empty message id and the given error text. The last
     * two record fields are left null.
     */
    private static WhatsAppMessageTemplateGraphService.MessagingGraphResult failure(String error) {
        return new WhatsAppMessageTemplateGraphService.MessagingGraphResult(
                false, "", error, null, null);
    }

    /**
     * Campaign-wide values shared by every send. The account, template name and language go to
     * each sendTemplate call, while structureId routes message rows and SSE pushes.
     */
    public record DispatchJob(
            String campaignId,
            String structureId,
            String peerType,
            String templateName,
            String language,
            StructureWhatsAppAccount account,
            List<RecipientWork> recipients) {
    }

    /**
     * One entry per recipient. deliveryId is the row that is claimed and updated, renderedBody
     * becomes the stored message body, and components are passed to the Graph call.
     */
    public record RecipientWork(
            String deliveryId,
            String clientId,
            String phone,
            String renderedBody,
            List<Map<String, Object>> components) {
    }
}
