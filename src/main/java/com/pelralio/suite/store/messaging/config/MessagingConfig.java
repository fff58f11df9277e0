package com.pelralio.suite.store.messaging.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Réglages {@code messaging.*} (e-mail, URL publique, marque et mentions légales des e-mails).
 * Le bean Spring reçoit les propriétés ; les templates d'e-mail l'instancient avec {@code new}
 * et n'ont donc que les valeurs par défaut ci-dessous.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "messaging")
public class MessagingConfig {

    /** URL publique du back-end (inscription intégrée WhatsApp, callback webhook). */
    private String baseUrl;
    private String appName = "Duka360";
    private String softwareName = "Duka360";
    private String supportEmail = "";
    private String companyLegalName;
    private String companyCapital;
    private String companyAddress;
    private String companyRc;
    private String companyTaxNumber;
    private Email email = new Email();
    private Templates templates = new Templates();

    @Data
    public static class Email {
        /** Compte SMTP, utilisé aussi comme adresse d'expédition. */
        private String username;

        public boolean isConfigured() {
            return username != null && !username.isBlank();
        }
    }

    @Data
    public static class Templates {
        private String primaryColor = "#4F46E5";
        private String secondaryColor = "#7C3AED";
        private String successColor = "#16A34A";
        private String fontFamily = "Arial, Helvetica, sans-serif";
        private int maxWidth = 600;
    }
}
