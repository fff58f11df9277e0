/*
 * Renders a French HTML confirmation email for a received payment. It combines the payer's name,
 * amount, currency and reference with styling, app name, support address and company legal
 * details, all read from a new MessagingConfig on each buildBody call. The amount is formatted
 * with French number conventions first, a null amount shows as 0, and null name, currency,
 * reference or legal fields become empty text. The page is one text block filled positionally by
 * formatted, so the argument order must follow the placeholder order. The subject is a fixed
 * string that does not depend on the fields.
 */
package com.pelralio.suite.store.messaging.templates.emails;

import com.pelralio.suite.store.messaging.config.MessagingConfig;

import java.text.NumberFormat;
import java.util.Locale;

import lombok.Builder;
import lombok.Data;

/**
 * Lombok generates accessors, equals/hashCode, toString and a builder, so instances are normally
 * made with PaymentFactureEmailTemplate.builder() and any field left unset stays null.
 */
@Data
@Builder
public class PaymentFactureEmailTemplate implements EmailTemplate{
    /**
     * Greeting name after Bonjour; null renders as an empty string.
     */
    private String firstName;
    /**
     * Shown after the Référence label; null becomes empty.
     */
    private String transactionRef;
    /**
     * Boxed so it can be null, which renders as the text 0 instead of reaching the formatter.
     */
    private Double amount;
    /**
     * Printed right after the formatted amount with one space between, e.g. amount 1500.0 and EUR
     * give 1 500 EUR.
     */
    private String currency;

    @Override
    public String buildBody() {

        // A new config is built on every call and no instance is shared between calls.
        MessagingConfig config = new MessagingConfig();

        // French locale uses a comma as decimal separator and a space-type grouping separator, and
        // getInstance keeps at most three fraction digits, so 1234.5678 becomes 1 234,568 and 2.0
        // becomes 2.
        NumberFormat formatter = NumberFormat.getInstance(Locale.FRANCE);

        String formattedAmount = amount != null ?
                formatter.format(amount) :
                "0";

        // Goes straight into the body font-family rule, so it may hold a comma-separated list of
        // families.
        String font = config.getTemplates().getFontFamily();
        // An int filled through %s, which prints its decimal form, e.g. 600 gives max-width:
        // 600px.
        int maxWidth = config.getTemplates().getMaxWidth();
        // Used twice: as the header background and as the amount text color.
        String successColor = config.getTemplates().getSuccessColor();
        // Appears three times: as the referral program name, in the thank-you line and in the team
        // signature.
        String appName = config.getAppName();
        // Target of the mailto link on the promo button.
        String support = config.getSupportEmail();
        // Primary and secondary are the start and end stops of the button's 135-degree gradient.
        String primary = config.getTemplates().getPrimaryColor();
        String secondary = config.getTemplates().getSecondaryColor();

        // Informations légales
        String companyLegalName = config.getCompanyLegalName();
        // Footer order is legal name, capital, address, RC, then tax number, each passed through
        // safe so a missing value leaves a blank.
        String companyCapital   = config.getCompanyCapital();
        String companyAddress   = config.getCompanyAddress();
        String companyRc        = config.getCompanyRc();
        String companyTaxNumber = config.getCompanyTaxNumber();
        String softwareName     = config.getSoftwareName();

        // Holds 19 placeholders filled in order; %% before 0 and 100 yields a literal percent sign
        // in the gradient stops, and a backslash at a line end joins it to the next line so the
        // app name sits inline in its strong tag. If a placeholder is added without a matching
        // argument, formatted throws MissingFormatArgumentException, while surplus arguments are
        // ignored.
        return """
        <!DOCTYPE html>
        <html>
        <head>
            <meta charset="UTF-8">
            <style>
                body {
        font-family: %s;
                    line-height: 1.6;
                    color: #333;
                    margin: 0;
                    padding: 0;
                    background-color: #f4f4f4;
                }
                .container {
        max-width: %spx;
                    margin: 20px auto;
                    background: #ffffff;
                    border-radius: 10px;
                    overflow: hidden;
                }
                .header {
        background: %s;
                    color: white;
                    padding: 40px 30px;
                    text-align: center;
                }
                .content {
                    padding: 40px 30px;
                }
                .amount {
        color: %s;
                    font-size: 30px;
                    font-weight: bold;
                    text-align: center;
                    margin: 20px 0;
                }
                   .promo-block {
                    background: #1a1a2e;
                    border-radius: 10px;
                    padding: 30px 25px;
                    text-align: center;
                    margin: 25px 0;
                    color: #ffffff;
                }
                .promo-block h2 {
                    font-size: 20px;
                    font-weight: 700;
                    margin-bottom: 15px;
                    color: #ffffff;
                }
                .promo-block p {
                    font-size: 14px;
                    color: #cccccc;
                    margin-bottom: 12px;
                    line-height: 1.6;
                }
                .promo-block .highlight {
                    font-weight: 700;
                    color: #ffffff;
                    font-size: 15px;
                }

                .btn {
                    display: inline-block;
                    margin-top: 20px;
                    padding: 12px 28px;
                    border-radius: 25px;
                    font-size: 14px;
                    font-weight: 600;
                    text-decoration: none;
                    color: #ffffff !important;
                }
                  .footer {
                      padding: 20px 35px;
                      border-top: 1px solid #333;
                      background-color: #1a1a2e;
                      font-size: 12px;
                      color: #aaaaaa;
                      line-height: 2;
                    }
            </style>
        </head>
        <body>
            <div class="container">
                <div class="header">
                    <h1>Paiement confirmé</h1>
                </div>
                <div class="content">
        <h2>Bonjour %s,</h2>
        <p>Nous avons bien reçu votre paiement.</p>
        <div class="amount">%s %s</div>
        <p><strong>Référence :</strong> %s</p>
        <p>Merci pour votre confiance !</p>
        </div>
        <!-- BLOC PROMO / INFO -->
        <div class="promo-block">
             <h2>&#128161; Le saviez vous ?</h2>
                <p>
                 Avec le programme de parrainage <strong>
        %s\
                                </strong>, vous pouvez beneficier de commissions lucratives en recommandant
                                notre application a d'autres commercants. C'est simple : mettez-nous en contact
                                avec vos amis commercants, et apres la vente, vous touchez une commission.
                            </p>
                            <p class="highlight">Plus vous recommandez, plus vous gagnez !</p>
                            <p>
                                Ne manquez pas cette opportunite de booster vos revenus tout en aidant
                                d'autres commercants a optimiser leur gestion.
                            </p>
                            <p>Merci de votre fidelite et de votre confiance en <strong>
        %s\
                            </strong> !</p>
        <a href="mailto:%s" class="btn" style="background: linear-gradient(135deg, %s 0%%, %s 100%%);">En savoir plus sur notre proposition</a>                </div>

                        <p style="margin-top:20px;font-size:14px;">Cordialement,<br><strong>L'equipe
        %s\
              </strong></p>
        </div>
                         <div class="footer">
        <p><strong>%s</strong></p><p>Société à Responsabilité Limitée au capital de %s</p><p>Sis en %s</p><p>%s - Numéro contribuable %s</p>        </div>
            </div>
        </body>
        </html>
        """.formatted(
                font,                                  // body font
                maxWidth,                              // container max-width
                successColor,                          // header background
                successColor,                          // amount color
                firstName != null ? firstName : "",    // bonjour
                formattedAmount,                     // montant
                currency != null ? currency : "",      // devise
                transactionRef != null ? transactionRef : "", // référence
                appName,
                appName,
                support, primary, secondary,
                appName,
                safe(companyLegalName), safe(companyCapital), safe(companyAddress), safe(companyRc), safe(companyTaxNumber)
        );
    }

    /**
     * Returns the same subject whatever the field values are.
     */
    @Override
    public String buildSubjet() {
        return "SUIITE INVOICE CONFIRMATION";
    }

    /**
     * Maps null to an empty string, since %s would otherwise print the word null in the footer.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }
}
