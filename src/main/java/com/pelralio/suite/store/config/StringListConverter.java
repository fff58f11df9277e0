package com.pelralio.suite.store.config;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.ArrayList;
import java.util.List;

/**
 * List&lt;String&gt; ↔ TEXT virgulé ("a,b"), le format auquel PlugInsKeysColumnMigration ramène
 * les anciennes colonnes (tableau Postgres, liste JSON).
 */
@Converter
public class StringListConverter implements AttributeConverter<List<String>, String> {

    private static final String SEPARATOR = ",";

    /** Null stays null; null or blank entries are dropped and the others trimmed. */
    @Override
    public String convertToDatabaseColumn(List<String> attribute) {
        if (attribute == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String s : attribute) {
            if (s != null && !s.isBlank()) {
                parts.add(s.trim());
            }
        }
        // An empty or all-blank list gives "" (not null), which reads back as an empty list. An
        // entry containing a comma reads back as two entries.
        return String.join(SEPARATOR, parts);
    }

    /**
     * Never returns null: null or blank text gives a new, empty, mutable list. Legacy values left
     * as "{a,b}" (Postgres array text) or ["a","b"] (JSON list) are read as a,b.
     */
    @Override
    public List<String> convertToEntityAttribute(String dbData) {
        List<String> out = new ArrayList<>();
        if (dbData == null) {
            return out;
        }
        String s = dbData.trim();
        // Example: "{x, y}" or "[x, y]" becomes "x, y"; a lone "{" is not stripped.
        if (s.length() >= 2 && ((s.startsWith("{") && s.endsWith("}")) || (s.startsWith("[") && s.endsWith("]")))) {
            s = s.substring(1, s.length() - 1);
        }
        for (String part : s.split(SEPARATOR)) {
            String v = part.trim();
            // Quotes around each element are dropped, so ["a","b"] reads as [a, b].
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1).trim();
            }
            // Empty parts are skipped, so "a,,b" gives [a, b].
            if (!v.isEmpty()) {
                out.add(v);
            }
        }
        return out;
    }
}
