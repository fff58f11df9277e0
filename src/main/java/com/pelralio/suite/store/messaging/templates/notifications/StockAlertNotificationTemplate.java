/*
 * Builds the French stock alert report for a structure. It has a title, a subtitle with the
 * out-of-stock and below-threshold counts, and a body listing both groups as "- " bullets. A
 * missing structure name becomes "N/A". The caller's counts are not checked against the lists.
 */
package com.pelralio.suite.store.messaging.templates.notifications;

import java.util.List;

public final class StockAlertNotificationTemplate {

    private StockAlertNotificationTemplate() {
    }

    public static String titleRapport() {
        return "Alerte de stock";
    }

    public static String subtitleRapport(int ruptureCount, int seuilCount) {
        return ruptureCount + " en rupture, " + seuilCount + " sous le seuil";
    }

    public static String contentRapport(String structureName, List<String> lignesRupture, List<String> lignesSeuil) {
        StringBuilder b = new StringBuilder();
        b.append("Attention, voici le rapport de stock pour la structure ")
            .append(safe(structureName))
            .append(".\n\n");
        b.append("Produits en rupture :\n");
        appendLines(b, lignesRupture);
        b.append("\nProduits ayant atteint le stock d'alerte :\n");
        appendLines(b, lignesSeuil);
        // The trim strips the newline after the final bullet.
        return b.toString().trim();
    }

    private static void appendLines(StringBuilder b, List<String> lines) {
        // An empty or null group prints "- Aucun" under its heading instead of nothing.
        if (lines == null || lines.isEmpty()) {
            b.append("- Aucun\n");
            return;
        }
        for (String line : lines) {
            b.append("- ").append(line).append("\n");
        }
    }

    private static String safe(String value) {
        return value == null || value.isBlank() ? "N/A" : value.trim();
    }
}
