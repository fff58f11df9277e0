/*
 * Renders the HTML welcome mail that carries the licence key, the subscription label and the
 * creation and expiry dates. buildBody fills one text block with String.formatted. It takes layout
 * values, app name, support address and company legal lines from a newly built MessagingConfig on
 * each call, and turns null fields into empty strings. buildSubjet builds the subject from its own
 * MessagingConfig, and Lombok supplies the builder and accessors for the fields.
 */
package com.pelralio.suite.store.messaging.templates.emails;

import com.pelralio.suite.store.messaging.config.MessagingConfig;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import lombok.Builder;
import lombok.Data;

/**
 * E-mail de bienvenue envoyé après l'inscription : clé de licence, mode d'abonnement et période.
 */
@Data
@Builder
public class PaymentConfirmationEmailTemplate implements EmailTemplate {
    private String companyName;
    private String firstName;
    private String lastName;
    private String licenceKey;
    private OffsetDateTime expireDate;
    private OffsetDateTime creationDate;
    private SubscriptionMode subscriptionMode;

    @Override
    public String buildBody() {
        // Config comes from a newly constructed instance on each call, so the values are whatever
        // MessagingConfig holds right after construction.
        MessagingConfig config = new MessagingConfig();
        // Dates render as two-digit day, two-digit month and four-digit year, and a null date
        // prints as empty.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");

        String font = config.getTemplates().getFontFamily();
        int maxWidth = config.getTemplates().getMaxWidth();
        String primary = config.getTemplates().getPrimaryColor();
        String secondary = config.getTemplates().getSecondaryColor();
        String appName = config.getAppName();
        String support = config.getSupportEmail();
        // Trimming removes the stray space when one name part is missing, so a last name alone
        // yields just that name.
        String fullName = (safe(firstName) + " " + safe(lastName)).trim();

        // Arguments fill the 20 placeholders strictly in order, with primary used twice (gradient
        // start and licence border) and support twice (link target and link text). The %% in the
        // gradient print a literal percent, and maxWidth must stay an int for %d. A placeholder
        // added without a matching argument throws MissingFormatArgumentException.
        return """
        <!DOCTYPE html>
        <html lang="fr">
        <head>
            <meta charset="UTF-8">
            <style>
                body { font-family: %s; line-height: 1.6; color: #333; margin: 0; padding: 0; background-color: #f4f4f4; }
                .container { max-width: %dpx; margin: 20px auto; background: #ffffff; border-radius: 10px; overflow: hidden; }
                .header { background: linear-gradient(135deg, %s 0%%, %s 100%%); color: white; padding: 40px 30px; text-align: center; }
                .content { padding: 40px 30px; }
                .licence { font-family: monospace; font-size: 22px; font-weight: bold; text-align: center; letter-spacing: 2px;
                           background: #f1f5f9; border: 1px dashed %s; border-radius: 8px; padding: 18px; margin: 20px 0; }
                .details td { padding: 4px 12px 4px 0; }
                .footer { padding: 20px 35px; background-color: #1a1a2e; font-size: 12px; color: #aaaaaa; line-height: 2; }
            </style>
        </head>
        <body>
            <div class="container">
                <div class="header"><h1>Bienvenue sur %s</h1></div>
                <div class="content">
                    <h2>Bonjour %s,</h2>
                    <p>Votre compte <strong>%s</strong> a bien été créé. Voici votre clé de licence :</p>
                    <div class="licence">%s</div>
                    <table class="details">
                        <tr><td><strong>Abonnement</strong></td><td>%s</td></tr>
                        <tr><td><strong>Date de création</strong></td><td>%s</td></tr>
                        <tr><td><strong>Date d'expiration</strong></td><td>%s</td></tr>
                    </table>
                    <p>Conservez cette clé : elle vous sera demandée pour activer l'application.</p>
                    <p>Une question ? Écrivez-nous à <a href="mailto:%s">%s</a>.</p>
                    <p style="margin-top:20px;font-size:14px;">Cordialement,<br><strong>L'équipe %s</strong></p>
                </div>
                <div class="footer">
        <p><strong>%s</strong></p><p>Société à Responsabilité Limitée au capital de %s</p><p>Sis en %s</p><p>%s - Numéro contribuable %s</p>
                </div>
            </div>
        </body>
        </html>
        """.formatted(
                font, maxWidth, primary, secondary, primary,
                appName,
                fullName,
                safe(companyName),
                safe(licenceKey),
                subscriptionMode != null ? subscriptionMode.getLabel() : "",
                creationDate != null ? creationDate.format(fmt) : "",
                expireDate != null ? expireDate.format(fmt) : "",
                support, support,
                appName,
                safe(config.getCompanyLegalName()), safe(config.getCompanyCapital()), safe(config.getCompanyAddress()),
                safe(config.getCompanyRc()), safe(config.getCompanyTaxNumber()));
    }

    @Override
    public String buildSubjet() {
        // The subject reads the app name from a separate config instance, independent of
        // buildBody.
        return "Bienvenue sur " + new MessagingConfig().getAppName() + " - votre clé de licence";
    }

    /**
     * Maps null to an empty string so formatted never prints the word null into the mail.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
