/*
 * Wraps a caller-supplied title and HTML body in a generic styled email page. Font, width, header
 * color, app name and support address come from a new MessagingConfig on each buildBody call. The
 * title also serves as the subject, and the footer shows the current year.
 */
package com.pelralio.suite.store.messaging.templates.emails;

import com.pelralio.suite.store.messaging.config.MessagingConfig;

import java.time.Year;

import lombok.Builder;
import lombok.Data;

/**
 * Template générique pour n'importe quel type de notification email.
 */

@Data
@Builder
public class SimpleEmailTemplate implements EmailTemplate {
    /**
     * Used both as the h1 header text and as the subject; null gives an empty header and the
     * subject Notification.
     */
    private String title;
    /**
     * Inserted verbatim into the content div, so any HTML markup in it is rendered as markup; null
     * leaves the content area empty.
     */
    private String body;

    @Override
    public String buildBody() {
        // Fresh config per call, as in the payment template.
        MessagingConfig config = new MessagingConfig();

        String font = config.getTemplates().getFontFamily();
        int maxWidth = config.getTemplates().getMaxWidth();
        String primaryColor = config.getTemplates().getPrimaryColor();
        String appName = config.getAppName();
        String support = config.getSupportEmail();

        // Nine arguments fill the placeholders in order. The support address is used twice, once
        // as the mailto target and once as the visible link text. The year comes from Year.now(),
        // so the system clock and default time zone decide it when the body is built.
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
                        background: #f4f4f4;
                    }
                    .container {
            max-width: %spx;
                        margin: 40px auto;
                        background: #fff;
                        border-radius: 10px;
                        box-shadow: 0 6px 20px rgba(0,0,0,0.08);
                        overflow: hidden;
                    }
                    .header {
            background: %s;
                        color: white;
                        padding: 25px;
                        text-align: center;
                    }
                    .content {
                        padding: 30px;
                        background: #fff;
                        font-size: 16px;
                        color: #444;
                    }
                    .footer {
                        text-align: center;
                        padding: 20px;
                        color: #777;
                        font-size: 13px;
                        background: #fafafa;
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <div class="header">
            <h1>%s</h1>
                    </div>
                    <div class="content">
            %s
                    </div>
                    <div class="footer">
            © %s %s - <a href="mailto:%s">%s</a>
                    </div>
                </div>
            </body>
            </html>
            """.formatted(
                font,
                maxWidth,
                primaryColor,
                title != null ? title : "",
                body != null ? body : "",
                Year.now().getValue(),
                appName, support, support
        );
    }

    @Override
    public String buildSubjet() {
        // Only null falls back to Notification; an empty title is returned unchanged.
        return title != null ? title : "Notification";
    }
}
