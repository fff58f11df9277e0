/*
 * Builds the one-line WhatsApp text of the daily sales report from a FinancialStatsDatas snapshot
 * and an optional amount the cashier counted. build replaces null stats with an empty object and
 * calls compose, which writes a header and then four sections joined by " | ": sales, cash,
 * payment channels, and the observed margin. The whole text is then flattened to one line by
 * sanitize and passed to RapportVenteQuotidienTextLimit.fit. Every amount goes through value or
 * finite, so a null, NaN or infinite figure prints as zero. money writes FCFA with spaces between
 * thousands and at most two decimals.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.messaging.templates.whatsapp.RapportVenteQuotidienTextLimit;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the WhatsApp body for the daily sales report.
 *
 * <p>The text is grouped in sections:</p>
 * <ul>
 *   <li>sales and collected revenue grouped together;</li>
 *   <li>cash, recoveries and expenses grouped together;</li>
 *   <li>payment channels sorted from highest to lowest amount;</li>
 *   <li>labels such as “chiffre d'affaires” and “impayés” written in French instead
 *       of backend field names such as “chiffreDaffaire”.</li>
 * </ul>
 */
final class DailyFinancialSummaryText {

    /**
     * Used both to treat an amount as zero and to decide that it prints without decimals; for
     * example, 1500.0004 prints as "1 500 FCFA".
     */
    private static final double WHOLE_TOLERANCE = 0.001;
    /**
     * French abbreviated weekday, then day-month-year and 24-hour time.
     */
    private static final DateTimeFormatter PERIOD = DateTimeFormatter.ofPattern("EEE dd-MM-yyyy HH:mm", Locale.FRENCH);

    private DailyFinancialSummaryText() {
    }

    /**
     * A null montantSaisiCaissier only drops the "compté" and "écart" entries from the cash
     * section; the rest of the report is still built.
     */
    static String build(String structureName, String cashierName, OffsetDateTime start, OffsetDateTime end,
            FinancialStatsDatas stats, Double montantSaisiCaissier) {
        FinancialStatsDatas source = stats == null ? new FinancialStatsDatas() : stats;
        String compact = compose(structureName, cashierName, start, end, source, montantSaisiCaissier);
        return RapportVenteQuotidienTextLimit.fit(sanitize(compact));
    }

    private static String compose(String structureName, String cashierName, OffsetDateTime start, OffsetDateTime end,
            FinancialStatsDatas stats, Double montantSaisiCaissier) {
        // Both bounds are converted by DailyFinancialSummaryService.formatLocalOffsetDateTime
        // before PERIOD formats them, so a null start or end is not handled here.
        OffsetDateTime localStart = DailyFinancialSummaryService.formatLocalOffsetDateTime(start);
        OffsetDateTime localEnd = DailyFinancialSummaryService.formatLocalOffsetDateTime(end);

        StringBuilder sb = new StringBuilder();
        sb.append("Rapport de la structure ").append(structureLabel(structureName))
                .append(", du caissier ").append(cashierLabel(cashierName))
                .append(", pour la période ").append(localStart.format(PERIOD)).append(" au ")
                .append(localEnd.format(PERIOD)).append(". | ");

        sb.append(salesSection(stats)).append(" | ");
        sb.append(cashSection(stats, montantSaisiCaissier)).append(" | ");
        sb.append(paymentSection(stats)).append(" | ");

        // The margin always closes the report; a missing margin prints "0 FCFA".
        sb.append(italic("Marge observée")).append(' ').append(bold(money(value(stats.getMargeObserve())))).append('.');
        return sb.toString();
    }

    private static String salesSection(FinancialStatsDatas stats) {
        StringBuilder sb = new StringBuilder(italic("Ventes")).append(" : ")
                .append(amountLabel("chiffre d'affaires", value(stats.getChiffreDaffaire()))).append(" ; ")
                .append(amountLabel("encaissé", value(stats.getRecetteTotal()))).append(" ; ")
                .append(amountLabel("impayés", value(stats.getImpayeTotal())));

        // Discounts and rebates appear only when their value is beyond WHOLE_TOLERANCE, while the
        // three amounts above are printed even when they are zero.
        if (nonZero(stats.getRemiseTotal()))
            sb.append(" ; ").append(amountLabel("remises", stats.getRemiseTotal().doubleValue()));
        if (nonZero(stats.getTotalRistournes()))
            sb.append(" ; ").append(amountLabel("ristournes", stats.getTotalRistournes().doubleValue()));

        sb.append('.');
        return sb.toString();
    }

    private static String cashSection(FinancialStatsDatas stats, Double montantSaisiCaissier) {
        // Kept in a local because the same theoretical cash figure is the baseline for the gap
        // computed below.
        double theorique = value(stats.getEnCaisse());
        StringBuilder sb = new StringBuilder(italic("Caisse")).append(" : ")
                .append(amountLabel("théorique", theorique));

        if (nonZero(stats.getFondDeCaisse()))
            sb.append(" ; ").append(amountLabel("fond", stats.getFondDeCaisse().doubleValue()));
        if (nonZero(stats.getTotalRecouvrement()))
            sb.append(" ; ").append(amountLabel("recouvrements", stats.getTotalRecouvrement().doubleValue()));
        if (nonZero(stats.getBonCommande()))
            sb.append(" ; ").append(amountLabel("bons de commande", stats.getBonCommande().doubleValue()));

        // Expenses are always listed, unlike the optional float, recoveries and purchase-order
        // entries above.
        sb.append(" ; ").append(amountLabel("dépenses", value(stats.getDepenses())));

        // The gap is counted minus theoretical; for example, counted 10000 against theoretical
        // 12500 prints "écart *-2 500 FCFA*".
        if (montantSaisiCaissier != null && Double.isFinite(montantSaisiCaissier)) {
            sb.append(" ; ").append(italic("compté")).append(' ').append(bold(money(montantSaisiCaissier.doubleValue())));
            sb.append(" ; ").append(italic("écart")).append(' ')
                    .append(bold(signedMoney(montantSaisiCaissier.doubleValue() - theorique)));
        }

        sb.append('.');
        return sb.toString();
    }

    private static String paymentSection(FinancialStatsDatas stats) {
        Map<String, Double> payments = stats.getPayementTypeStats();
        if (payments == null || payments.isEmpty()) {
            return italic("Paiements") + " : aucun encaissement.";
        }

        // Entries with null or blank keys are dropped, and a null amount sorts as 0. reversed()
        // applies only to the amount, so amounts run from highest to lowest and equal amounts
        // follow the alphabetical order of their displayed labels.
        List<Map.Entry<String, Double>> entries = payments.entrySet().stream()
                .filter(entry -> entry.getKey() != null && !entry.getKey().isBlank())
                .sorted(Comparator.<Map.Entry<String, Double>>comparingDouble(entry -> value(entry.getValue())).reversed()
                        .thenComparing(entry -> paymentLabel(entry.getKey())))
                .toList();

        // Needed because every key may have been blank, which leaves nothing to list even though
        // the map was not empty.
        if (entries.isEmpty()) {
            return italic("Paiements") + " : aucun encaissement.";
        }

        StringBuilder sb = new StringBuilder(italic("Paiements")).append(" : ");
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) {
                sb.append(" ; ");
            }
            Map.Entry<String, Double> entry = entries.get(i);
            sb.append(italic(paymentLabel(entry.getKey()))).append(' ')
                    .append(bold(money(value(entry.getValue()))));
        }
        sb.append('.');
        return sb.toString();
    }

    private static String amountLabel(String label, double amount) {
        return italic(label) + " " + bold(money(amount));
    }

    /**
     * Underscores mark italics in WhatsApp formatting.
     */
    private static String italic(String label) {
        return "_" + label + "_";
    }

    /**
     * Asterisks mark bold in WhatsApp formatting.
     */
    private static String bold(String amount) {
        return "*" + amount + "*";
    }

    /**
     * Falls back to a generic label when the name is null, blank or made only of formatting
     * markers.
     */
    private static String structureLabel(String structureName) {
        String clean = safeName(structureName);
        return clean.isEmpty() ? "la structure" : clean;
    }

    private static String cashierLabel(String cashierName) {
        String clean = safeName(cashierName);
        return clean.isEmpty() ? "non renseigné" : clean;
    }

    private static String safeName(String value) {
        return clean(stripFormattingMarkers(value));
    }

    /**
     * Removes WhatsApp formatting characters, so a name such as "_shop_" cannot open or close
     * italics in the header.
     */
    private static String stripFormattingMarkers(String value) {
        if (value == null || value.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '*' || c == '_' || c == '~' || c == '`')
                continue;
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Normalizes by trimming, uppercasing, mapping spaces and hyphens to underscores and
     * collapsing repeated underscores. For example, "payement - espece" becomes
     * "PAYEMENT___ESPECE", then "PAYEMENT_ESPECE", which maps to "Espèces".
     */
    static String paymentLabel(String raw) {
        if (raw == null || raw.isBlank())
            return "Autre";
        String normalized = raw.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        while (normalized.contains("__")) {
            normalized = normalized.replace("__", "_");
        }
        return switch (normalized) {
            case "ESPECE", "PAYEMENT_ESPECE" -> "Espèces";
            case "MOBILE", "PAYEMENT_MOBILE" -> "Autre mobile";
            case "BANQUE", "PAYEMENT_BANQUE" -> "Virement bancaire";
            case "MTN_MONEY", "PAYEMENT_MTN_MONEY" -> "MTN Mobile Money";
            case "ORANGE_MONEY", "PAYEMENT_ORANGE_MONEY" -> "Orange Money";
            case "PAWA_PAY" -> "Pawa Pay";
            case "SUITE_PAY", "PAYEMENT_SUITE_PAY" -> "Duka Pay";
            case "AUTRE", "PAYEMENT_AUTRE" -> "Autre";
            case "BON_DE_PAIEMENT", "PAYEMENT_BON_DE_PAIEMENT" -> "Bon paiement";
            case "BON_DE_REMBOURSEMENT", "PAYEMENT_BON_DE_REMBOURSEMENT" -> "Bon remboursement";
            // Unknown codes are humanized from the trimmed raw text, not from the normalized form.
            default -> humanize(raw.trim());
        };
    }

    /**
     * Underscores become single spaces. Text that already contains lowercase letters is kept as
     * written, while all-uppercase text is title-cased word by word; for example, "WAVE_CI"
     * becomes "Wave Ci".
     */
    private static String humanize(String raw) {
        String spaced = raw.replace('_', ' ').replaceAll(" {2,}", " ").trim();
        if (spaced.isEmpty()) {
            return "Autre";
        }
        if (!spaced.equals(spaced.toUpperCase(Locale.ROOT))) {
            return spaced;
        }

        String[] parts = spaced.toLowerCase(Locale.ROOT).split(" ");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                sb.append(part.substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * Values within tolerance of zero print "0 FCFA", and negative values get a leading "-". For
     * example, -1234.5 prints "-1 234,50 FCFA".
     */
    private static String money(double value) {
        double finite = finite(value);
        if (Math.abs(finite) <= WHOLE_TOLERANCE) {
            return "0 FCFA";
        }
        String sign = finite < 0 ? "-" : "";
        return sign + formatGrouped(Math.abs(finite)) + " FCFA";
    }

    /**
     * Same as money, except that a positive value gets an explicit "+" so the cash gap shows its
     * direction.
     */
    private static String signedMoney(double value) {
        double finite = finite(value);
        if (Math.abs(finite) <= WHOLE_TOLERANCE) {
            return "0 FCFA";
        }

        String sign = finite > 0 ? "+" : "-";
        return sign + formatGrouped(Math.abs(finite)) + " FCFA";
    }

    private static String formatGrouped(double absolute) {
        if (isWhole(absolute)) {
            return groupDigits(Math.round(absolute));
        }

        // Going through Double.toString rounds the shortest decimal form with HALF_UP, so 0.125
        // becomes 0.13.
        BigDecimal rounded = new BigDecimal(Double.toString(absolute))
                .setScale(2, RoundingMode.HALF_UP);
        if (rounded.signum() < 0) {
            rounded = rounded.abs();
        }

        String plain = rounded.toPlainString();
        int dot = plain.indexOf('.');
        String integerPart = dot < 0 ? plain : plain.substring(0, dot);
        String fraction = dot < 0 ? "00" : plain.substring(dot + 1);
        // Rounding can reach a whole number that isWhole missed; for example, 12.998 becomes 13.00
        // and prints as "13".
        if ("00".equals(fraction)) {
            return groupDigits(Long.parseLong(integerPart));
        }
        return groupDigits(Long.parseLong(integerPart)) + "," + fraction;
    }

    private static boolean isWhole(double value) {
        return Math.abs(value - Math.rint(value)) <= WHOLE_TOLERANCE;
    }

    /**
     * Puts a space before each group of three digits, counting from the right; for example,
     * 1234567 becomes "1 234 567".
     */
    private static String groupDigits(long value) {
        String digits = Long.toString(Math.abs(value));
        StringBuilder sb = new StringBuilder(digits.length() + digits.length() / 3);
        int length = digits.length();
        for (int i = 0; i < length; i++) {
            if (i > 0 && (length - i) % 3 == 0) {
                sb.append(' ');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    private static boolean nonZero(Double value) {
        return value != null && Double.isFinite(value) && Math.abs(value) > WHOLE_TOLERANCE;
    }

    /**
     * A null, NaN or infinite amount counts as 0, so sums and labels never print those values.
     */
    private static double value(Double value) {
        return value == null || !Double.isFinite(value) ? 0.0 : value.doubleValue();
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * Used for names: carriage returns, newlines, tabs and form feeds become spaces, then runs of
     * spaces collapse to one and the ends are trimmed.
     */
    private static String clean(String value) {
        if (value == null || value.isEmpty())
            return "";
        String s = value.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').replace('\f', ' ');
        return collapseSpaces(s).trim();
    }

    /**
     * Applies the same flattening to the whole message, so the text handed to fit is a single
     * line.
     */
    private static String sanitize(String text) {
        String flat = collapseSpaces(text.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').replace('\f', ' '));
        return flat.trim();
    }

    /**
     * Only the plain space character is collapsed; other whitespace is left unchanged, which is
     * why the callers first replace the control characters.
     */
    private static String collapseSpaces(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        boolean previousSpace = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ' ') {
                if (!previousSpace) {
                    sb.append(' ');
                    previousSpace = true;
                }
            } else {
                sb.append(c);
                previousSpace = false;
            }
        }
        return sb.toString();
    }
}
