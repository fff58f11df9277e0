/*
 * Converts between a comma-separated note string and a list of trimmed, non-empty fragments, so
 * "a, ,b" becomes [a, b] and converts back to "a, b".
 */
package com.pelralio.suite.store.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Convertisseur léger entre la note produit séparée par des virgules et sa forme liste.
 */
public final class NoteProduit {

    private static final String SEPARATEUR = ",";

    private NoteProduit() {
    }

    /**
     * Returns a new mutable list, which is empty for null or blank input.
     */
    public static List<String> toList(String noteProduit) {
        if (noteProduit == null || noteProduit.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.stream(noteProduit.split(SEPARATEUR))
                .map(String::trim)
                .filter(fragment -> !fragment.isEmpty())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public static String toText(List<String> noteProduit) {
        if (noteProduit == null || noteProduit.isEmpty()) {
            return null;
        }
        // Null and blank entries are skipped, and null is returned rather than an empty string
        // when nothing remains.
        String texte = noteProduit.stream()
                .filter(fragment -> fragment != null && !fragment.trim().isEmpty())
                .map(String::trim)
                .collect(Collectors.joining(SEPARATEUR + " "));
        return texte.isEmpty() ? null : texte;
    }
}
