/*
 * Records WhatsApp delivery events and keeps each campaign run's counters in step with its
 * deliveries. Status callbacks and button clicks update the affected delivery rows and save them.
 * When the delivery's run id is not blank, they then call recount. recount reloads the run and all
 * of its deliveries, and applyCounts rebuilds every counter from scratch, so the counts follow the
 * stored delivery statuses.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.models.CrmCampaignRun;
import com.pelralio.suite.store.models.CrmWhatsAppDelivery;
import com.pelralio.suite.store.repositories.CrmCampaignRunRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppDeliveryRepository;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Mise à jour des livraisons (statuts, clics) et recalcul des compteurs
 * agrégés d'un lancement.
 */
@Service
@RequiredArgsConstructor
public class CrmCampaignStatsService {

    private final CrmWhatsAppDeliveryRepository deliveryRepository;
    private final CrmCampaignRunRepository runRepository;

    /**
     * Horodate la livraison selon le statut normalisé (DELIVERED/READ)
     * et recompte le lancement lié.
     */
    @Transactional
    public void onDeliveryStatus(final CrmWhatsAppDelivery delivery, final String mapped) {
        if (delivery == null) {
            return;
        }
        final OffsetDateTime now = OffsetDateTime.now();
        // Timestamps are set only once, so a repeated DELIVERED callback keeps the first instant.
        if ("DELIVERED".equals(mapped) && delivery.getDeliveredAt() == null) {
            delivery.setDeliveredAt(now);
        }
        // A READ implies delivery: a read that arrives before any delivered callback sets both
        // instants to now.
        if ("READ".equals(mapped)) {
            if (delivery.getReadAt() == null) {
                delivery.setReadAt(now);
            }
            if (delivery.getDeliveredAt() == null) {
                delivery.setDeliveredAt(now);
            }
        }
        deliveryRepository.save(delivery);
        // A delivery without a run id is saved but changes no counters.
        if (delivery.getRunId() != null && !delivery.getRunId().isBlank()) {
            recount(delivery.getRunId());
        }
    }

    /**
     * Enregistre un clic sur un bouton d'un message : chaque livraison non
     * encore cliquée conserve l'instant et le libellé du bouton, puis le
     * lancement est recompté.
     */
    @Transactional
    public void onClick(final String providerMessageId, final String buttonLabel) {
        if (providerMessageId == null || providerMessageId.isBlank()) {
            return;
        }
        // Several deliveries can share one provider message id. Each one not yet clicked is
        // stamped and its run recounted, so only the first click per delivery is kept.
        for (CrmWhatsAppDelivery delivery : deliveryRepository.findAllByProviderMessageId(providerMessageId)) {
            if (delivery.getClickedAt() != null) {
                continue;
            }
            delivery.setClickedAt(OffsetDateTime.now());
            final String label = buttonLabel == null ? "" : buttonLabel.trim();
            // The label is trimmed and capped at 255 characters, and a null label is stored as an
            // empty string.
            delivery.setClickedButton(label.length() > 255 ? label.substring(0, 255) : label);
            deliveryRepository.save(delivery);
            if (delivery.getRunId() != null && !delivery.getRunId().isBlank()) {
                recount(delivery.getRunId());
            }
        }
    }

    /**
     * Recalcule les compteurs d'un lancement existant, quel que soit son statut.
     */
    @Transactional
    public void recount(final String runId) {
        final CrmCampaignRun run = runRepository.findById(runId).orElse(null);
        if (run == null) {
            return;
        }
        // Counters are recomputed from the full delivery list rather than incremented, so a
        // replayed event does not inflate them.
        applyCounts(run, deliveryRepository.findByRunIdOrderByCreateAtAsc(runId));
        runRepository.save(run);
    }

    /** Répartit les livraisons en compteurs cumulatifs de progression. */
    public void applyCounts(final CrmCampaignRun run, final List<CrmWhatsAppDelivery> deliveries) {
        int accepted = 0;
        int sent = 0;
        int delivered = 0;
        int read = 0;
        int failed = 0;
        int skipped = 0;
        int clicks = 0;
        int pending = 0;
        for (CrmWhatsAppDelivery d : deliveries) {
            final String status = d.getStatus() == null ? "" : d.getStatus();
            // Counters are cumulative. A run with one SENT, one DELIVERED and one READ delivery
            // gives accepted 3, sent 3, delivered 2 and read 1.
            switch (status) {
                case "SENT" -> {
                    accepted++;
                    sent++;
                }
                case "DELIVERED" -> {
                    accepted++;
                    sent++;
                    delivered++;
                }
                case "READ" -> {
                    accepted++;
                    sent++;
                    delivered++;
                    read++;
                }
                case "FAILED" -> failed++;
                case "SKIPPED" -> skipped++;
                // Any other status, including a null one read as empty, counts as pending.
                default -> pending++;
            }
            if (d.getClickedAt() != null) {
                clicks++;
            }
        }
        // targeted equals accepted plus failed plus skipped plus pending; clicks are counted
        // separately.
        run.setTargeted(deliveries.size());
        run.setAccepted(accepted);
        run.setSent(sent);
        run.setDelivered(delivered);
        run.setReadCount(read);
        run.setFailed(failed);
        run.setSkipped(skipped);
        run.setClicks(clicks);
        run.setPending(pending);
    }
}
