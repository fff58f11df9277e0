/*
 * Renders the daily financial summary email as a French HTML page with a fixed subject line.
 * Callers fill the fields through the Lombok builder and then call buildBody. buildBody reads
 * theme, branding and legal text from a newly created MessagingConfig. It places them into one
 * text block with formatted, together with the structure name and the formatted period bounds.
 * Null dates and null legal values are turned into empty strings by the private helpers first, so
 * those placeholders never print null.
 */
package com.pelralio.suite.store.messaging.templates.emails;

import com.pelralio.suite.store.messaging.config.MessagingConfig;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import lombok.Builder;
import lombok.Data;

/**
 * Lombok generates the builder, getters, setters, equals, hashCode and toString. The template
 * keeps no other state, so each buildBody result depends only on these fields and the config it
 * creates.
 */
@Builder
@Data
public class DailyFinancialSummaryEmailTemplate implements EmailTemplate {

    /**
     * Inserted as the third placeholder without a null check, so formatted writes a null name as
     * the text null.
     */
    private String structureName;
    /**
     * Period bounds shown in the header. Either may be null, in which case formatDate yields an
     * empty string for it.
     */
    private OffsetDateTime startDate;
    private OffsetDateTime endDate;
    private FinancialStatsDatas stats;

    /**
     * Builds the whole HTML document. Nothing is cached, so the config is read again and the page
     * rebuilt on every call.
     */
    @Override
    public String buildBody() {

        // A new config instance is created on each call. Every themed, branding and legal value
        // below comes from its getters, so changing them means changing what MessagingConfig
        // returns.
        MessagingConfig config = new MessagingConfig();

        // Prints the day, month and four-digit year, then the 24-hour hour and minute. The offset
        // is not printed, so each value shows its own local time without conversion.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

        // ── Couleurs & theme ──────────────────────────────────────────────
        String primary = config.getTemplates().getPrimaryColor();
        // The primary and secondary colours are used only as the two stops of the button gradient,
        // placeholders 9 and 10.
        String secondary = config.getTemplates().getSecondaryColor();
        String font = config.getTemplates().getFontFamily();
        // Must stay an int because the container rule uses %d. Another argument type there would
        // make formatted throw IllegalFormatConversionException.
        int maxWidth = config.getTemplates().getMaxWidth();

        // ── Branding produit ──────────────────────────────────────────────
        String appName = config.getAppName();
        // Becomes the mailto target of the promo button, so clicking it opens a message to this
        // address.
        String support = config.getSupportEmail();

        // ── Infos legales ─────────────────────────────────────────────────
        String companyLegalName = config.getCompanyLegalName();
        // The legal name and these four values fill the footer in this order: name, capital,
        // address, then RC and tax number on one line joined by a dash.
        String companyCapital = config.getCompanyCapital();
        String companyAddress = config.getCompanyAddress();
        String companyRc = config.getCompanyRc();
        String companyTaxNumber = config.getCompanyTaxNumber();
        String softwareName = config.getSoftwareName();

        return """
                <!DOCTYPE html>
                <html lang="fr">
                <head>
                    <meta charset="UTF-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1.0">
                    <style>
                        * { box-sizing: border-box; margin: 0; padding: 0; }
                        body {
                font-family: %s;
                            line-height: 1.6;
                            color: #2c3e50;
                            background-color: #f4f4f4;
                        }
                        .wrapper {
                            padding: 30px 15px;
                            background-color: #f4f4f4;
                        }
                .container { max-width: %dpx; margin: 0 auto; background: #ffffff; border-radius: 4px; overflow: hidden; }
                        .header {
                            padding: 30px 35px 20px;
                            background: #ffffff;
                            border-bottom: 1px solid #eeeeee;
                        }
                        .header h1 {
                            font-size: 22px;
                            font-weight: 700;
                            color: #1a1a2e;
                            margin-bottom: 15px;
                        }
                        .header p {
                            font-size: 14px;
                            color: #555555;
                            margin-bottom: 8px;
                        }
                        .content {
                            padding: 25px 35px;
                        }
                        .metrics-section {
                            margin-bottom: 20px;
                        }
                        .metric {
                            background: #f9fbfd;
                            border: 1px solid #dde4ea;
                            border-radius: 6px;
                            padding: 12px 16px;
                            margin: 10px 0;
                            font-size: 14px;
                        }
                        .metric strong {
                            display: inline-block;
                            min-width: 180px;
                            color: #333;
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
                    <div class="wrapper">
                        <div class="container">

                            <!-- HEADER -->
                            <div class="header">
                                <h1>Resume financier</h1>
                                <p>Bonjour,</p>
                                <p>Veuillez trouver ci-joint le rapport financier PDF de  <strong>
                %s               </strong>  genere pour la periode du
                                    <strong>
                %s                    </strong> au <strong>
                %s                    </strong>.
                                </p>
                                <p style="margin-top:10px;">Si vous avez des questions ou des commentaires sur les rapports, n'hesitez pas a nous contacter.</p>
                            </div>

                            <!-- METRIQUES -->
                            <div class="content">
                                <div class="">
                                </div>

                                <!-- BLOC PROMO / INFO -->
                                <div class="promo-block">
                                    <h2>&#128161; Le saviez vous ?</h2>
                                    <p>
                                        Avec le programme de parrainage <strong>
                %s                        </strong>, vous pouvez beneficier de commissions lucratives en recommandant
                                        notre application a d'autres commercants. C'est simple : mettez-nous en contact
                                        avec vos amis commercants, et apres la vente, vous touchez une commission.
                                    </p>
                                    <p class="highlight">Plus vous recommandez, plus vous gagnez !</p>
                                    <p>
                                        Ne manquez pas cette opportunite de booster vos revenus tout en aidant
                                        d'autres commercants a optimiser leur gestion.
                                    </p>
                                    <p>Merci de votre fidelite et de votre confiance en <strong>
                %s                    </strong> !</p>
                <a href="mailto:%s" class="btn" style="background: linear-gradient(135deg, %s 0%%, %s 100%%);">En savoir plus sur notre proposition</a>                </div>

                                <p style="margin-top:20px;font-size:14px;">Cordialement,<br><strong>L'equipe
                %s                </strong></p>
                            </div>

                            <!-- FOOTER LEGAL -->
                            <div class="footer">
                <p><strong>%s</strong></p><p>Soci\u00e9t\u00e9 \u00e0 Responsabilit\u00e9 Limit\u00e9e au capital de %s</p><p>Sis en %s</p><p>%s - Num\u00e9ro contribuable %s</p>            </div>

                        </div>
                    </div>
                </body>
                </html>
                """
                .formatted(
                        font,                            // 1 font-family body
                        maxWidth,                        // 2 max-width container

                        // header
                        structureName,                   // 3
                        formatDate(startDate, fmt),      // 4 debut
                        formatDate(endDate, fmt),        // 5 fin

                        // promo block
                        appName,                         // 6
                        appName,                         // 7
                        support,                         // 8 email support (btn)
                        primary,                         // 9 gradient btn debut
                        secondary,                       // 10 gradient btn fin
                        appName,                         // 11 signature

                        // footer
                        safe(companyLegalName),          // 12
                        safe(companyCapital),            // 13
                        safe(companyAddress),            // 14
                        safe(companyRc),                 // 15
                        safe(companyTaxNumber)           // 16
                );
    }

    /**
     * Returns a constant subject; no field or config value affects it.
     */
    @Override
    public String buildSubjet() {
        return "Resume financier quotidien";
    }

    /**
     * A null endDate, for example, leaves the end of the period blank in the header instead of
     * causing a failure.
     */
    private String formatDate(OffsetDateTime date, DateTimeFormatter fmt) {
        return date == null ? "" : date.format(fmt);
    }

    /**
     * Formats with one decimal and the FCFA suffix in the default locale. For example, 1234.56
     * becomes 1234.6 FCFA, or 1234,6 FCFA under a French locale. A null value is shown as 0.0
     * FCFA.
     */
    private String fcfa(Double value) {
        return String.format("%.1f FCFA", value == null ? 0.0 : value);
    }

    /**
     * Maps null to an empty string so the footer placeholders print nothing rather than the word
     * null.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }
}
