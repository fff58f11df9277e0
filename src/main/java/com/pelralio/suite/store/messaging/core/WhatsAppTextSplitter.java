package com.pelralio.suite.store.messaging.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Découpe un texte libre WhatsApp en plusieurs morceaux d'au plus {@link #WHATSAPP_TEXT_MAX}
 * caractères — limite de l'API Cloud (champ {@code text.body}).
 *
 * <p>La coupure respecte autant que possible la structure du texte : elle cherche le dernier
 * saut de ligne dans la fenêtre autorisée (à défaut, le dernier espace) avant la limite.
 * Aucun marqueur n'est ajouté (ni numéro de partie, ni ellipse).
 */
public final class WhatsAppTextSplitter {

    /** Taille maximale d'un morceau (caractères). */
    public static final int WHATSAPP_TEXT_MAX = 4096;

    private WhatsAppTextSplitter() { }

    /**
     * Découpe {@code text} en morceaux de {@link #WHATSAPP_TEXT_MAX} caractères maximum.
     * S'arrête sur le dernier saut de ligne dans la fenêtre autorisée si possible, à défaut
     * sur le dernier espace, et ne coupe au milieu d'un mot qu'en dernier recours. Tolère
     * {@code null} ou vide (retourne une liste contenant une chaîne vide).
     */
    public static List<String> split(String text) {
        // Null and empty input both yield one empty chunk, so callers always get at least one
        // element to send.
        if (text == null || text.isEmpty()) {
            return List.of("");
        }
        // Short texts are returned as is, with no copy or scan.
        if (text.length() <= WHATSAPP_TEXT_MAX) {
            return List.of(text);
        }
        List<String> chunks = new ArrayList<>();
        int n = text.length();
        int start = 0;
        while (start < n) {
            // The last part fits in one message and is taken whole, which ends the loop.
            if (n - start <= WHATSAPP_TEXT_MAX) {
                chunks.add(text.substring(start));
                break;
            }
            int windowEnd = start + WHATSAPP_TEXT_MAX;
            // findCut always returns a value above start, so each pass moves forward and the loop
            // ends. For example, 5000 characters with no whitespace give chunks of 4096 and 904.
            int cut = findCut(text, start, windowEnd);
            chunks.add(text.substring(start, cut));
            // The next chunk begins exactly at the cut, so the chunks joined back together give
            // the original text.
            start = cut;
        }
        return chunks;
    }

    /** Nombre de morceaux que {@link #split} produirait. */
    public static int chunkCount(String text) {
        // Always at least 1, because split never returns an empty list.
        return split(text == null ? "" : text).size();
    }

    /**
     * Trouve le point de coupure dans {@code (start, windowEnd)} : priorité au dernier
     * saut de ligne, sinon au dernier espace ; à défaut, coupe à {@code windowEnd}
     * (au milieu d'un mot).
     *
     * <p>Un seul balayage à rebours sert les deux critères — on s'arrête dès qu'un saut de
     * ligne est trouvé ; le premier espace rencontré est retenu comme repli.
     */
    private static int findCut(String text, int start, int windowEnd) {
        int lastNl = -1;
        int lastSpace = -1;
        // Index start itself is excluded, so a break never falls at start and produces an empty
        // chunk.
        for (int i = windowEnd - 1; i > start; i--) {
            char c = text.charAt(i);
            // Only the first match going backwards is kept, which is the last line break in the
            // window.
            if (lastNl < 0 && (c == '\n' || c == '\r')) {
                lastNl = i;
            }
            if (lastSpace < 0 && (c == ' ' || c == '\t')) {
                lastSpace = i;
            }
            // A line break beats any space, so the scan stops here; a space found earlier in the
            // scan is then ignored.
            if (lastNl >= 0) {
                break;
            }
        }
        if (lastNl >= 0) {
            // La coupure tombe APRÈS le saut de ligne (et sa paire \r\n le cas échéant) pour
            // qu'il reste attaché au morceau précédent plutôt qu'en début de morceau suivant.
            int cut = lastNl + 1;
            // When \r is the last character of the window, cut equals windowEnd and the following
            // \n goes to the next chunk.
            if (cut < windowEnd && text.charAt(lastNl) == '\r' && text.charAt(cut) == '\n') {
                cut++;
            }
            return cut;
        }
        // The space stays at the end of this chunk, so the next one starts on a word.
        if (lastSpace >= 0) {
            return lastSpace + 1;
        }
        // This is a hard cut at exactly 4096 characters, used when the window holds no whitespace.
        return windowEnd;
    }
}
