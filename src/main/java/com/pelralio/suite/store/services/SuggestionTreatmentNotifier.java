package com.pelralio.suite.store.services;

import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.models.ProductSuggestion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Envoie un message WhatsApp au numéro configuré pour signaler le traitement
 * d'une {@link ProductSuggestion}.
 *
 * Le message contient le code public de la suggestion et son rapport. Les
 * échecs d'envoi sont journalisés et signalés par un retour {@code false}.
 */
@Service
public class SuggestionTreatmentNotifier {

    private static final Logger log = LoggerFactory.getLogger(SuggestionTreatmentNotifier.class);

    /** Longueur maximale du rapport repris dans le corps du message. */
    private static final int MAX_REPORT_CHARS = 3000;

    /**
     * The phone number is trimmed once at construction; an empty value turns every notification
     * off.
     */
    private final WhatsAppService whatsAppService;
    private final String phone;

    public SuggestionTreatmentNotifier(WhatsAppService whatsAppService,
                                       @Value("${suggestions.notify.whatsapp:237600000000}") String phone) {
        this.whatsAppService = whatsAppService;
        this.phone = phone == null ? "" : phone.trim();
    }

    /**
     * Notifie le traitement de la suggestion passée.
     * No-op si la suggestion est absente ou si aucun numéro de notification n'est configuré.
     *
     * @param suggestion la suggestion traitée
     * @return true si WhatsApp a accepté l'envoi, false en cas d'échec ou si non configuré
     */
    public boolean notifyTreated(ProductSuggestion suggestion) {
        if (suggestion == null || phone.isEmpty()) {
            return false;
        }
        String code = suggestion.getPublicCode() == null ? "" : suggestion.getPublicCode();
        String report = suggestion.getReport() == null ? "" : suggestion.getReport().trim();
        // Reports longer than 3000 characters are cut at 3000 and end with an ellipsis, keeping
        // the message bounded.
        if (report.length() > MAX_REPORT_CHARS) {
            report = report.substring(0, MAX_REPORT_CHARS) + "…";
        }
        String body = "Suggestion " + code + " — Traitée\n" + report;
        try {
            MessagingResponse response = whatsAppService.sendFreeTextMessage(phone, body);
            // A null response counts as a failure, like one that is not a success.
            if (response != null && response.isSuccess()) {
                return true;
            }
            String detail = response == null ? "réponse vide" : response.getErrorDetails();
            log.warn("WhatsApp suggestion {} non envoyé : {}", code, detail);
            return false;
        } catch (RuntimeException ex) {
            log.warn("WhatsApp suggestion {} non envoyé : {}", code, ex.getMessage());
            return false;
        }
    }
}
