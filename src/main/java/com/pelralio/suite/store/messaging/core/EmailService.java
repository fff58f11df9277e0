package com.pelralio.suite.store.messaging.core;

import com.pelralio.suite.store.messaging.dto.EmailRequest;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;

/**
 * Interface du service d'envoi d'emails.
 * Abstraction permettant de changer d'implémentation sans impacter le reste du code.
 */
public interface EmailService {

    /**
     * Envoie un email HTML.
     *
     * @param to Adresse email du destinataire
     * @param subject Sujet de l'email
     * @param htmlBody Corps de l'email au format HTML
     * @return Réponse de l'envoi
     */
    MessagingResponse sendHtmlEmail(String to, String subject, String htmlBody);

    /**
     * Envoie un email texte simple.
     *
     * @param to Adresse email du destinataire
     * @param subject Sujet de l'email
     * @param body Corps de l'email
     * @return Réponse de l'envoi
     */
    MessagingResponse sendSimpleEmail(String to, String subject, String body);

    /**
     * Envoie un email à partir d'une requête complète.
     *
     * @param emailRequest Requête d'envoi d'email
     * @return Réponse de l'envoi
     */
    MessagingResponse sendEmail(EmailRequest emailRequest);

    /**
     * Vérifie si le service est correctement configuré.
     *
     * @return true si le service est configuré et prêt
     */
    boolean isConfigured();
}
