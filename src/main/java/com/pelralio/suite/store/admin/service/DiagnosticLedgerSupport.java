/*
 * Flattens a nested diagnostics map into label/value cells in a fixed order, then groups
 * consecutive cells two by two into display rows. Each section is read through asMap, so a missing
 * or non-map section yields an empty map and its labels still appear with a dash. Values pass
 * through small formatters for sizes, durations, percentages and flags before formatValue turns
 * whatever remains into text. The order of the add calls alone decides which cells share a row.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.DiagnosticLedgerCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Mise en page « registre » des diagnostics : cellules libellé/valeur regroupées par paires.
 */
public final class DiagnosticLedgerSupport {

    private DiagnosticLedgerSupport() {
    }

    /**
     * The last argument of each add call becomes the cell's mono flag; it is true only for the
     * timestamp, the version fields, the node identifier and the signature.
     */
    public static List<List<DiagnosticLedgerCell>> toRows(Map<String, Object> root) {
        List<DiagnosticLedgerCell> cells = new ArrayList<>();

        add(cells, "Horodatage (UTC)", root.get("horodatageUtc"), true);
        add(cells, "Disponibilité", root.get("disponibilite"), false);

        Map<String, Object> sante = asMap(root.get("sante"));
        Map<String, Object> app = asMap(sante.get("application"));
        add(cells, "Application", app.get("nom"), false);
        add(cells, "Version", app.get("version"), true);
        add(cells, "Spring Boot", app.get("springBoot"), true);
        add(cells, "Java", app.get("java"), true);
        add(cells, "Profils actifs", formatProfiles(sante.get("profils")), false);
        add(cells, "Uptime", formatUptime(sante.get("uptimeMs")), false);

        Map<String, Object> db = asMap(sante.get("baseDeDonnees"));
        add(cells, "Base de données", db.get("statut"), false);
        add(cells, "Moteur BD", db.get("moteur"), false);
        add(cells, "Version moteur", db.get("versionMoteur"), true);
        // This optional cell changes the cell count, so every cell after it moves to the other
        // side of its row.
        if (db.get("erreur") != null) {
            add(cells, "Erreur BD", db.get("erreur"), false);
        }

        Map<String, Object> charge = asMap(root.get("charge"));
        add(cells, "Processeurs", charge.get("processeurs"), false);
        add(cells, "Heap utilisé", formatBytes(charge.get("memoireHeapUtiliseeOctets")), false);
        add(cells, "Heap libre", formatBytes(charge.get("memoireHeapLibreOctets")), false);
        add(cells, "Heap total", formatBytes(charge.get("memoireHeapTotaleOctets")), false);
        add(cells, "Heap max", formatBytes(charge.get("memoireHeapMaxOctets")), false);
        add(cells, "Utilisation heap", formatPercent(charge.get("memoireHeapUtilisation")), false);
        add(cells, "CPU processus", formatPercent(charge.get("chargeCpuProcessus")), false);
        add(cells, "Charge système", charge.get("chargeSystemeMoyenne"), false);

        Map<String, Object> pool = asMap(root.get("connexionOccupee"));
        // A detail entry replaces the five pool figures with a single cell, which again shifts all
        // later pairs.
        if (pool.containsKey("detail")) {
            add(cells, "Pool connexions", pool.get("detail"), false);
        } else {
            add(cells, "Connexions actives", pool.get("actives"), false);
            add(cells, "Connexions inactives", pool.get("inactives"), false);
            add(cells, "Connexions total", pool.get("total"), false);
            add(cells, "En attente", pool.get("enAttente"), false);
            add(cells, "Taille max pool", pool.get("tailleMaxPool"), false);
        }

        Map<String, Object> synchro = asMap(root.get("synchro"));
        Map<String, Object> horloge = asMap(synchro.get("horlogeAvecBase"));
        add(cells, "Décalage horloge", formatMs(horloge.get("decalageAbsoluMs")), false);
        add(cells, "Alignement horloge", horloge.get("alignement"), false);
        add(cells, "API distante", formatBool(synchro.get("apiDistanteActivee")), false);
        add(cells, "Fusion abonnements", synchro.get("fusionAbonnements"), false);

        Map<String, Object> lb = asMap(root.get("loadBalance"));
        add(cells, "Identifiant nœud", lb.get("identifiantNoeud"), true);
        add(cells, "Load balance", lb.get("mode"), false);

        Map<String, Object> wa = asMap(root.get("messageWhatsapp"));
        add(cells, "WhatsApp prêt", formatBool(wa.get("pret")), false);
        add(cells, "Phone account ID", formatBool(wa.get("phoneAccountIdRenseigne")), false);
        add(cells, "Jeton WhatsApp", formatBool(wa.get("jetonRenseigne")), false);
        add(cells, "Webhook secret", formatBool(wa.get("webhookSecretRenseigne")), false);
        add(cells, "Note WhatsApp", wa.get("note"), false);

        add(cells, "Signature", root.get("sign"), true);

        return partitionPairs(cells);
    }

    private static void add(List<DiagnosticLedgerCell> cells, String label, Object value, boolean mono) {
        // Strings already produced by the format helpers pass through formatValue unchanged; raw
        // values are converted there.
        cells.add(new DiagnosticLedgerCell(label, formatValue(value), mono));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        // The cast is unchecked. Non-map values, including null, become an immutable empty map, so
        // later get calls return null and render as a dash.
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        return Map.of();
    }

    private static String formatValue(Object value) {
        if (value == null) {
            return "—";
        }
        if (value instanceof Boolean b) {
            return formatBool(b);
        }
        return String.valueOf(value);
    }

    private static String formatBool(Object value) {
        if (value == null) {
            return "—";
        }
        if (value instanceof Boolean b) {
            return b ? "Oui" : "Non";
        }
        return String.valueOf(value);
    }

    private static String formatProfiles(Object profiles) {
        if (profiles == null) {
            return "—";
        }
        // Accepts both a String array and any collection; a non-null value of another type is
        // printed with String.valueOf.
        if (profiles instanceof String[] arr) {
            return Arrays.stream(arr).collect(Collectors.joining(", "));
        }
        if (profiles instanceof Collection<?> col) {
            return col.stream().map(String::valueOf).collect(Collectors.joining(", "));
        }
        return String.valueOf(profiles);
    }

    private static String formatUptime(Object ms) {
        // Splits milliseconds into hours, minutes and seconds and shows the two largest units:
        // 3,725,000 gives "1 h 2 min" with the seconds dropped, and 125,000 gives "2 min 5 s".
        // Null or a non-number yields a dash.
        if (ms instanceof Number number) {
            long total = number.longValue();
            long hours = total / 3_600_000L;
            long minutes = (total % 3_600_000L) / 60_000L;
            long seconds = (total % 60_000L) / 1_000L;
            if (hours > 0) {
                return hours + " h " + minutes + " min";
            }
            if (minutes > 0) {
                return minutes + " min " + seconds + " s";
            }
            return seconds + " s";
        }
        return "—";
    }

    private static String formatBytes(Object bytes) {
        if (bytes instanceof Number number) {
            long b = number.longValue();
            // Uses binary thresholds with French unit letters and one decimal place, so 1,572,864
            // bytes becomes "1.5 Mo". Locale.ROOT keeps a dot as the decimal separator whatever
            // the server locale.
            if (b >= 1_073_741_824L) {
                return String.format(Locale.ROOT, "%.1f Go", b / 1_073_741_824d);
            }
            if (b >= 1_048_576L) {
                return String.format(Locale.ROOT, "%.1f Mo", b / 1_048_576d);
            }
            if (b >= 1024L) {
                return String.format(Locale.ROOT, "%.1f Ko", b / 1024d);
            }
            // Below 1024 the count is shown whole, for example "512 o".
            return b + " o";
        }
        return "—";
    }

    private static String formatPercent(Object value) {
        if (value == null) {
            return "—";
        }
        if (value instanceof Number number) {
            // The number is printed as given, not scaled: 0.42 becomes "0.4 %" and 42 becomes
            // "42.0 %".
            return String.format(Locale.ROOT, "%.1f %%", number.doubleValue());
        }
        return String.valueOf(value);
    }

    private static String formatMs(Object value) {
        if (value == null) {
            return "—";
        }
        if (value instanceof Number number) {
            // longValue truncates fractions, so 12.9 becomes "12 ms".
            return number.longValue() + " ms";
        }
        return String.valueOf(value);
    }

    /**
     * Pairs cells in order, and an odd count leaves a final single-cell row: five cells give rows
     * [0,1], [2,3] and [4]. The inner lists come from List.of and are immutable.
     */
    private static List<List<DiagnosticLedgerCell>> partitionPairs(List<DiagnosticLedgerCell> cells) {
        List<List<DiagnosticLedgerCell>> rows = new ArrayList<>();
        for (int i = 0; i < cells.size(); i += 2) {
            if (i + 1 < cells.size()) {
                rows.add(List.of(cells.get(i), cells.get(i + 1)));
            } else {
                rows.add(List.of(cells.get(i)));
            }
        }
        return rows;
    }
}
