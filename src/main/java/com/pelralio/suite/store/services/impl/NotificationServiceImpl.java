/*
 * Builds email and WhatsApp messages from template objects and passes them to the email and
 * WhatsApp services. Most send methods fill a template builder, turn it into an EmailRequest or
 * WhatsAppTemplateRequest, and return the service's MessagingResponse. Exceptions in those send
 * methods are logged and replaced by an error response, so the caller gets a result instead of an
 * exception. sendCompleteNotification derives a duration text and a formatted amount from its
 * arguments and then chains two WhatsApp sends.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.messaging.core.EmailService;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.dto.EmailRequest;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.messaging.templates.emails.PaymentConfirmationEmailTemplate;
import com.pelralio.suite.store.messaging.templates.emails.PaymentFactureEmailTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.LicenceKeyWhatsAppTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.OtpWhatsAppTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.PaymentConfirmationWhatsAppTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.services.NotificationService;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationServiceImpl implements NotificationService {
    private static final Logger logger = LoggerFactory.getLogger(NotificationServiceImpl.class);

    @Autowired
    private EmailService emailService;

    @Autowired
    private WhatsAppService whatsAppService;

    @Override
    public MessagingResponse sendWelcomeEmail(String toEmail, String firstName, String lastName, String licenceKey, String companyName, OffsetDateTime expireDate, OffsetDateTime creationDate, SubscriptionMode subscriptionMode) {
        try {
            // One template instance produces both the subject and the HTML body, so both parts see
            // the same dates and subscription mode.
            PaymentConfirmationEmailTemplate  template = PaymentConfirmationEmailTemplate.builder()
                    .companyName(companyName)
                    .firstName(firstName)
                    .lastName(lastName)
                    .licenceKey(licenceKey)
                    .expireDate(expireDate)
                    .creationDate(creationDate)
                    .subscriptionMode(subscriptionMode).build();

            EmailRequest request = EmailRequest.builder()
                    .to(toEmail)
                    .isHtml(true)
                    .subject(template.buildSubjet())
                    .body(template.buildBody())
                    .build();

            return emailService.sendEmail(request);
        } catch (Exception e) {
            // Any failure in template building or sending ends here. The caller receives an error
            // response with empty fields, and the cause is visible only in the log.
            logger.error("Erreur lors de l'envoi de l'email de bienvenue à: {}", toEmail, e);
            return MessagingResponse.error("", "", "");
        }
    }

    @Override
    public MessagingResponse sendPaymentConfirmationEmail(String toEmail, String firstName, String transactionRef, Double amount, String currency) {
        try {
            PaymentFactureEmailTemplate template = PaymentFactureEmailTemplate.builder()
                    .firstName(firstName)
                    .amount(amount)
                    .currency(currency)
                    .transactionRef(transactionRef)
                    .build();

            EmailRequest request = EmailRequest.builder()
                    .to(toEmail)
                    .isHtml(true)
                    .subject(template.buildSubjet())
                    .body(template.buildBody())
                    .build();

            return emailService.sendEmail(request);
        } catch (Exception e) {
            logger.error("Erreur lors de l'envoi de l'email de confirmation à: {}", toEmail, e);
            return MessagingResponse.error("", "", "");
        }
    }

    @Override
    public MessagingResponse sendLicenceKeyWhatsApp(String phoneNumber, String firstName, String licenceKey,String companyName) {
        try {
            LicenceKeyWhatsAppTemplate template = LicenceKeyWhatsAppTemplate.builder()
                    .nom(firstName)
                    .licence(licenceKey)
                    .build();

            // The template supplies its own name and language code, and the request copies them
            // alongside the filled template parameters.
            WhatsAppTemplateRequest request = WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .templateName(template.getTemplateName())
                    .languageCode(template.getTemplateLanguageCode())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

            return whatsAppService.sendTemplatedMessage(request);
        } catch (Exception e) {
            logger.error("Erreur lors de l'envoi du message WhatsApp à: {}", phoneNumber, e);
            return MessagingResponse.error("", "", "");
        }
    }

    @Override
    public MessagingResponse sendPaymentConfirmationWhatsApp(String phoneNumber, String firstName, String duree, String amount) {
        try {
            // duree and amount are taken as ready-made text, in the form sendCompleteNotification
            // builds them.
            PaymentConfirmationWhatsAppTemplate template = PaymentConfirmationWhatsAppTemplate.builder()
                    .duree(duree)
                    .montant(amount)
                    .build();

            WhatsAppTemplateRequest request = WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .languageCode(template.getTemplateLanguageCode())
                    .templateName(template.getTemplateName())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

            return whatsAppService.sendTemplatedMessage(request);
        } catch (Exception e) {
            logger.error("Erreur lors de l'envoi de la confirmation WhatsApp à: {}", phoneNumber, e);
            return MessagingResponse.error("", "", "");
        }
    }
    
    @Override
    public void sendCompleteNotification(String email, String phone, String firstName, String lastName, String licenceKey,
                                       String companyName, String transactionRef, Double amount, String currency, OffsetDateTime expireDate, OffsetDateTime creationDate, SubscriptionMode subscriptionMode) {
        logger.info("Envoi des notifications complètes à {} / {}", email, phone);

        // replaceAll takes a regular expression and removes every occurrence, so "SUITE-AB12"
        // becomes "AB12". A null licence key throws here, before anything is sent.
        licenceKey = licenceKey.replaceAll("SUITE-","");

        // Counts whole months between the two instants and drops any remainder. A span of 2 months
        // and 20 days gives 2, and an expiry before the creation date gives a negative number.
        long monthsDifference = ChronoUnit.MONTHS.between(creationDate, expireDate);

        String duree;

        if(monthsDifference == 1){
            duree = "1 mois";
        } else {
            duree = monthsDifference + " mois" ;
        }

        // String.format uses the default locale. An amount of 1500.5 with currency "EUR" becomes
        // "1500.50 EUR" under a dot-decimal locale and "1500,50 EUR" under a comma-decimal one.
        String montant = String.format("%.2f", amount) + " " + currency;

        // The payment confirmation goes out first and the licence key second. Each call catches
        // its own errors, so a failed first send does not stop the second. Both responses are
        // discarded, and the email argument appears only in the log line above.
        sendPaymentConfirmationWhatsApp(phone, firstName, duree, montant);
        sendLicenceKeyWhatsApp(phone, firstName, licenceKey, companyName);
    }

    @Override
    public MessagingResponse sendEmail(String to, String subject, String body) {
        try {
            // Subject and HTML body come from the caller and are sent without a template. The
            // response's success flag only decides which log line is written; the response itself
            // is returned either way.
            MessagingResponse response = emailService.sendHtmlEmail(to, subject, body);

            if (response.isSuccess()) {
                logger.info("Email personnalisé envoyé avec succès à: {}", to);
            } else {
                logger.error("Échec de l'envoi de l'email: {}", response.getErrorDetails());
            }

            return response;
        } catch (Exception e) {
            logger.error("Erreur lors de l'envoi de l'email à: {}", to, e);
             return MessagingResponse.error("", "", "");
        }
    }

    @Override
    public MessagingResponse sendResetCodeWhatsApp(String phoneNumber, String otpCode) {
        try {
            // The OTP code is the only value placed in the template. Template name and language
            // code come from the template class itself.
            OtpWhatsAppTemplate  template = OtpWhatsAppTemplate.builder()
                    .code(otpCode)
                    .build();

            WhatsAppTemplateRequest request = WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .languageCode(template.getTemplateLanguageCode())
                    .templateName(template.getTemplateName())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

            return whatsAppService.sendTemplatedMessage(request);
        } catch (Exception e) {
            logger.error("Erreur lors de l'envoi de la confirmation WhatsApp à: {}", phoneNumber, e);
            return MessagingResponse.error("", "", "");
        }
    }

}
