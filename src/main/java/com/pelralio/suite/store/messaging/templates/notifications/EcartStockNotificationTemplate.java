/*
 * Builds the French title, subtitle and body of the notification raised when a recipe's stock
 * decrement finds ingredients short. Callers format each short ingredient with ligne and pass the
 * resulting strings to content. The ingredient count for subtitle is passed separately and is not
 * checked against that list. All members are static and hold no state.
 */
package com.pelralio.suite.store.messaging.templates.notifications;

import java.util.List;

/**
 * Templates de notification lors d'un écart de stock au décrément recette.
 */
public final class EcartStockNotificationTemplate {

    private EcartStockNotificationTemplate() {
    }

    public static String title() {
        return "Écart de stock en cuisine";
    }

    public static String subtitle(String platNom, int ingredientsCount) {
        // A null or blank dish name becomes the generic "Un plat", so the subtitle always has a
        // subject.
        return (platNom != null && !platNom.isBlank() ? platNom : "Un plat") + " — " + ingredientsCount + " ingrédient(s) en écart";
    }

    public static String content(String structureName, String platNom, List<String> lignes) {
        StringBuilder b = new StringBuilder();
        b.append("Un écart de stock a été constaté lors du décrément de la recette");
        if (platNom != null && !platNom.isBlank()) {
            b.append(" du plat « ").append(platNom).append(" »");
        }
        if (structureName != null && !structureName.isBlank()) {
            b.append(" (").append(structureName).append(")");
        }
        b.append(".\n\n");
        b.append("Ingrédients concernés :\n");
        if (lignes != null && !lignes.isEmpty()) {
            for (String l : lignes) {
                b.append("- ").append(l).append("\n");
            }
        } else {
            b.append("- Aucun\n");
        }
        b.append("\nLe stock a été décrémenté malgré l'écart : vérifiez l'inventaire.");
        // The trim drops the trailing newline left by the last list line.
        return b.toString().trim();
    }

    public static String ligne(String ingredientNom, double besoin, double disponible) {
        // The shortfall is not clamped, so it is negative when the available amount exceeds the
        // need; for example besoin 3 and disponible 1.5 read "besoin 3, disponible 1.50 (manque
        // 1.50)".
        double manque = besoin - disponible;
        return (ingredientNom != null && !ingredientNom.isBlank() ? ingredientNom : "Ingrédient")
                + " : besoin " + trim(besoin) + ", disponible " + trim(disponible) + " (manque " + trim(manque) + ")";
    }

    private static String trim(double value) {
        // A value within 1e-6 of a whole number prints with no decimals, so 2.0000001 gives "2";
        // any other value gets two decimals through String.format with the default locale, so the
        // separator may be a comma.
        if (Math.abs(value - Math.rint(value)) < 1e-6) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format("%.2f", value);
    }
}
