/*
 * Builds French expiry notifications for a structure in two forms: one combined report with a
 * near-expiry section and an expired section, and separate alerts for each case. Both forms use
 * safe for the structure name and put each caller-supplied line on its own "- " bullet. Counts for
 * the subtitles come from the caller and are not derived from the lists.
 */
package com.pelralio.suite.store.messaging.templates.notifications;

import java.util.List;

public final class PeremptionNotificationTemplate {

    private PeremptionNotificationTemplate() {
    }

    public static String titleRapport() {
        return "Rapport de péremption";
    }

    public static String subtitleRapport(int enCoursCount, int perimesCount) {
        return enCoursCount + " en cours, " + perimesCount + " périmé(s)";
    }

    public static String contentRapport(String structureName, List<String> lignesEnCours, List<String> lignesPerimes) {
        StringBuilder b = new StringBuilder();
        b.append("Attention, voici le rapport de péremption pour la structure ")
         .append(safe(structureName))
         .append(".\n\n");
        b.append("En cours de péremption :\n");
        appendLines(b, lignesEnCours);
        b.append("\nProduits périmés :\n");
        appendLines(b, lignesPerimes);
        // The trim removes the newline after the last bullet.
        return b.toString().trim();
    }

    private static void appendLines(StringBuilder b, List<String> lines) {
        // A null or empty list still yields one "- Aucun" bullet, so neither section heading is
        // left without content.
        if (lines == null || lines.isEmpty()) {
            b.append("- Aucun\n");
            return;
        }
        for (String line : lines) {
            b.append("- ").append(line).append("\n");
        }
    }

    public static String titleForSoon(String structureName) {
        return "Alerte de péremption";
    }

    public static String titleForExpired(String structureName) {
        return "Produits périmés";
    }

    public static String subtitleForSoon(int productsCount) {
        return productsCount + " produit(s) en cours de péremption";
    }

    public static String subtitleForExpired(int productsCount) {
        return productsCount + " produit(s) déjà périmé(s)";
    }

    public static String contentForSoon(String structureName, List<String> productLines) {
        return buildContent("Des produits arrivent en péremption dans la structure " + safe(structureName) + ".", productLines);
    }

    public static String contentForExpired(String structureName, List<String> productLines) {
        return buildContent("Des produits sont déjà périmés dans la structure " + safe(structureName) + ".", productLines);
    }

    /**
     * Puts the intro on its own line, followed by one bullet per product line.
     */
    private static String buildContent(String intro, List<String> productLines) {
        StringBuilder builder = new StringBuilder(intro).append("\n");
        if (productLines == null || productLines.isEmpty()) {
            // This branch returns "- Aucun produit" with no trailing newline and no trim, while
            // the non-empty branch trims its last newline.
            builder.append("- Aucun produit");
            return builder.toString();
        }
        for (String line : productLines) {
            builder.append("- ").append(line).append("\n");
        }
        return builder.toString().trim();
    }

    private static String safe(String value) {
        // A null or blank name becomes "N/A"; any other name is trimmed of surrounding whitespace.
        return value == null || value.isBlank() ? "N/A" : value.trim();
    }
}
