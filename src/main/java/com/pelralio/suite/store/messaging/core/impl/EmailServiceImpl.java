/*
 * Sends email through Spring's JavaMailSender and reports every outcome as a MessagingResponse
 * instead of throwing. Each of the three send methods first checks isConfigured() and returns an
 * error response without touching the mail sender if it fails. Otherwise it builds a multipart
 * UTF-8 MimeMessage whose sender is the configured email username, sends it, and returns success
 * with a locally generated id. Any exception raised while building or sending is logged with its
 * stack trace and returned as an error response carrying the exception message.
 */
package com.pelralio.suite.store.messaging.core.impl;

import com.pelralio.suite.store.messaging.config.MessagingConfig;
import com.pelralio.suite.store.messaging.core.EmailService;
import com.pelralio.suite.store.messaging.dto.EmailRequest;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;

import jakarta.mail.internet.MimeMessage;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/**
 * Implémentation du service d'envoi d'emails via {@link JavaMailSender}.
 */
@Service
public class EmailServiceImpl implements EmailService {

    private static final Logger logger = LoggerFactory.getLogger(EmailServiceImpl.class);

    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private MessagingConfig config;

    @Override
    public MessagingResponse sendHtmlEmail(String to, String subject, String htmlBody) {
        if (!isConfigured()) {
            logger.warn("Email non configuré. Email non envoyé à: {}", to);
            // Early return: no MimeMessage is created, and the caller gets an error response
            // rather than an exception.
            return MessagingResponse.error("email", to, "Service email non configuré");
        }

        try {
            MimeMessage message = mailSender.createMimeMessage();
            // The true flag selects multipart mode, which addAttachment in sendEmail requires;
            // UTF-8 sets the encoding for the subject and body.
            MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");

            // The From address is the configured username, so the account that authenticates is
            // also the visible sender.
            helper.setFrom(config.getEmail().getUsername());
            helper.setTo(to);
            helper.setSubject(subject);
            helper.setText(htmlBody, true); // true = HTML

            mailSender.send(message);
            
            // The id is a random UUID generated only after send returns. It is not read from the
            // sent message, so it cannot be matched against mail server logs.
            String messageId = UUID.randomUUID().toString();
            logger.info("Email envoyé avec succès à: {} [ID: {}]", to, messageId);
            return MessagingResponse.success("email", to, messageId);

        } catch (Exception e) {
            logger.error("Erreur lors de l'envoi de l'email à: {}", to, e);
            return MessagingResponse.error("email", to, e.getMessage());
        }
    }

    @Override
    public MessagingResponse sendSimpleEmail(String to, String subject, String body) {
        if (!isConfigured()) {
            logger.warn("Email non configuré. Email non envoyé à: {}", to);
            return MessagingResponse.error("email", to, "Service email non configuré");
        }

        try {
            MimeMessage message = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");

            helper.setFrom(config.getEmail().getUsername());
            helper.setTo(to);
            helper.setSubject(subject);
            // false sends the body as plain text, the only difference from sendHtmlEmail.
            helper.setText(body, false);

            mailSender.send(message);
            
            String messageId = UUID.randomUUID().toString();
            logger.info("Email envoyé avec succès à: {} [ID: {}]", to, messageId);
            return MessagingResponse.success("email", to, messageId);

        } catch (Exception e) {
            logger.error("Erreur lors de l'envoi de l'email à: {}", to, e);
            return MessagingResponse.error("email", to, e.getMessage());
        }
    }

    @Override
    public MessagingResponse sendEmail(EmailRequest emailRequest) {
        if (!isConfigured()) {
            logger.warn("Email non configuré. Email non envoyé à: {}", emailRequest.getTo());
            return MessagingResponse.error("email", emailRequest.getTo(), "Service email non configuré");
        }

        try {
            MimeMessage message = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");

            helper.setFrom(config.getEmail().getUsername());
            helper.setTo(emailRequest.getTo());
            helper.setSubject(emailRequest.getSubject());
            // The request's isHtml flag decides between HTML and plain text, so this one method
            // covers both simpler variants.
            helper.setText(emailRequest.getBody(), emailRequest.isHtml());

            // Pièce jointe optionnelle
            if (emailRequest.getAttachment() != null && emailRequest.getAttachment().length > 0) {
                // A null or blank name falls back to piece-jointe.pdf whatever the content type.
                // For example, a name of "  " with type image/png still yields piece-jointe.pdf.
                String attachmentName = (emailRequest.getAttachmentName() != null
                        && !emailRequest.getAttachmentName().isBlank())
                        ? emailRequest.getAttachmentName() : "piece-jointe.pdf";
                // A missing or blank type falls back to the generic binary type
                // application/octet-stream.
                String contentType = (emailRequest.getAttachmentContentType() != null
                        && !emailRequest.getAttachmentContentType().isBlank())
                        ? emailRequest.getAttachmentContentType() : "application/octet-stream";
                // The attachment is added only when the byte array is non-null and non-empty, so
                // an empty array sends no attachment at all.
                helper.addAttachment(attachmentName, new ByteArrayResource(emailRequest.getAttachment()), contentType);
            }

            mailSender.send(message);
            
            String messageId = UUID.randomUUID().toString();
            logger.info("Email envoyé avec succès à: {} [ID: {}]", emailRequest.getTo(), messageId);
            // The channel label here is "EMAIL" in upper case, while sendHtmlEmail and
            // sendSimpleEmail use "email". Callers comparing the channel string will see both
            // forms.
            return MessagingResponse.success("EMAIL", emailRequest.getTo(), messageId);

        } catch (Exception e) {
            logger.error("Erreur lors de l'envoi de l'email à: {}", emailRequest.getTo(), e);
            return MessagingResponse.error("EMAIL", emailRequest.getTo(), e.getMessage());
        }
    }

    @Override
    public boolean isConfigured() {
        // Delegates to the email section of MessagingConfig. Each send method calls this before
        // any other work.
        return config.getEmail().isConfigured();
    }
}
