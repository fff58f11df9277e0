package com.pelralio.suite.store.messaging.core;

import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;

/**
 * Interface du service d'envoi de messages WhatsApp via l'API Cloud
 * ("WhatsApp Cloud API" de Meta).
 */
public interface WhatsAppService {

    /**
     * Envoie un message templaté (HSM), seul autorisé hors fenêtre de conversation.
     *
     * @param request le message templaté à envoyer
     * @return réponse de l'envoi
     */
    MessagingResponse sendTemplatedMessage(WhatsAppTemplateRequest request);

    /**
     * Envoie un message texte libre (nécessite une fenêtre de conversation ouverte).
     *
     * @param to numéro du destinataire
     * @param text corps du message
     * @return réponse de l'envoi
     */
    MessagingResponse sendFreeTextMessage(String to, String text);

    /**
     * Envoie un message texte libre en CITANT un message déjà reçu du contact.
     *
     * @param to numéro du destinataire
     * @param text corps du message
     * @param contextMessageId id du message entrant cité
     * @return réponse de l'envoi
     */
    MessagingResponse sendFreeTextMessage(String to, String text, String contextMessageId);

    /** Upload un média sortant, retourne son {@code media_id}. */
    MessagingResponse uploadMedia(byte[] bytes, String mimeType, String filename);

    /** Envoie un média uploadé ({@code mediaType} : image/document/audio/video). */
    MessagingResponse sendMediaMessage(String to, String mediaType, String mediaId, String caption, String filename);

    /** Envoie un média par URL. */
    MessagingResponse sendMediaMessage(String to, String mediaType, String link, String caption, String filename, String phoneNumberId);

    /** Envoie une carte de contact. */
    MessagingResponse sendContactMessage(String to, String displayName, String phone);

    /** Envoie une réaction (emoji) sur un message. */
    MessagingResponse sendReaction(String to, String messageId, String emoji);

    /**
     * Marque un message entrant comme lu.
     *
     * @param messageId l'externalId WhatsApp du message
     */
    MessagingResponse markIncomingRead(String messageId);

    /** Télécharge les octets d'un média entrant, avec son type MIME. */
    MediaBytes downloadMedia(String mediaId);

    /** Résultat d'un téléchargement : octets bruts + type MIME. */
    record MediaBytes(byte[] bytes, String mimeType) {}
}
