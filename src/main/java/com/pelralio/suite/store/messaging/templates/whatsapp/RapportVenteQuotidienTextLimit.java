package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.nio.charset.StandardCharsets;

/**
 * Adapte le resume du rapport quotidien TEXT a la limite du corps WhatsApp.
 */
public final class RapportVenteQuotidienTextLimit {

    /**
     * Parametre nomme du corps TEXT.
     */
    public static final String PARAMETER_NAME = "summary_text";

    /**
     * Texte statique avec le placeholder nomme {@code {{summary_text}}}.
     */
    public static final String BODY_TEMPLATE = "Salut voici le bilant de la journée:\n{{summary_text}}.\n\nvous trouverez plus d'informations dans l'application, veuillez vous connecter pour consulter.";

    /**
     * Limite du corps apres remplacement du placeholder.
     */
    public static final int HYDRATED_BODY_LIMIT = 1024;

    private static final String PLACEHOLDER = "{{summary_text}}";
    private static final int PLACEHOLDER_AT = BODY_TEMPLATE.indexOf(PLACEHOLDER);
    private static final String PREFIX = BODY_TEMPLATE.substring(0, PLACEHOLDER_AT);
    private static final String SUFFIX = BODY_TEMPLATE.substring(PLACEHOLDER_AT + PLACEHOLDER.length());
    private static final int FIXED_CHARS = PREFIX.length() + SUFFIX.length();
    private static final int FIXED_BYTES = utf8(PREFIX) + utf8(SUFFIX);
    private static final String SECTION_SEPARATOR = " | ";

    private RapportVenteQuotidienTextLimit() {
    }

    /**
     * Normalise les espaces du resume et l'accepte tel quel si le corps complet reste dans la
     * limite, en caracteres comme en octets UTF-8. Sinon le resume est coupe au dernier
     * separateur de section, a defaut au dernier espace, a defaut a la limite elle-meme.
     */
    public static String fit(String summary) {
        if (summary == null || summary.isEmpty()) {
            return "";
        }

        // Every run of whitespace, line breaks included, becomes one space, so the summary is sent
        // as a single line.
        String flat = summary.replaceAll("\\s+", " ").trim();
        // A summary that is blank after trimming is returned empty, never cut.
        if (flat.isEmpty() || withinLimit(flat)) {
            return flat;
        }

        // The cut first finds the largest prefix allowed by both limits, then backs off to a
        // cleaner boundary before it.
        int end = longestPrefixWithinLimit(flat);
        int pipe = flat.lastIndexOf(SECTION_SEPARATOR, end);
        // A separator at index 0 is ignored, so the result is never empty because of a leading
        // separator.
        if (pipe > 0) {
            return flat.substring(0, pipe);
        }

        // The search starts at end - 1 so a space sitting exactly at the cut is not kept as a
        // trailing space.
        int space = end > 0 ? flat.lastIndexOf(' ', end - 1) : -1;
        if (space > 0) {
            return flat.substring(0, space);
        }
        // With no usable boundary the cut falls at the limit itself; end counts whole code points,
        // so a surrogate pair is never split.
        return flat.substring(0, end);
    }

    /**
     * Reconstruit le corps qui sera envoye pour ce resume.
     */
    public static String hydratedBody(String summary) {
        return PREFIX + (summary == null ? "" : summary) + SUFFIX;
    }

    private static boolean withinLimit(String summary) {
        // Both tests are needed: with 2-byte accented letters, 600 chars fit the character count
        // while their 1200 bytes exceed the byte count.
        return FIXED_CHARS + summary.length() <= HYDRATED_BODY_LIMIT
                && FIXED_BYTES + utf8(summary) <= HYDRATED_BODY_LIMIT;
    }

    /** Plus longue tranche par caracteres valides autorisee par les deux limites. */
    private static int longestPrefixWithinLimit(String flat) {
        int chars = FIXED_CHARS;
        int bytes = FIXED_BYTES;
        int end = 0;
        while (end < flat.length()) {
            // Stepping by code point keeps both counters exact for characters outside the BMP,
            // which take two chars and four bytes.
            int codePoint = flat.codePointAt(end);
            int charCount = Character.charCount(codePoint);
            int byteCount = utf8Bytes(codePoint);
            if (chars + charCount > HYDRATED_BODY_LIMIT || bytes + byteCount > HYDRATED_BODY_LIMIT) {
                break;
            }
            chars += charCount;
            bytes += byteCount;
            end += charCount;
        }
        return end;
    }

    private static int utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Byte width of a code point in UTF-8, so the prefix search needs no re-encoding at each step.
     */
    private static int utf8Bytes(int codePoint) {
        if (codePoint <= 0x7F) {
            return 1;
        }
        if (codePoint <= 0x7FF) {
            return 2;
        }
        if (codePoint <= 0xFFFF) {
            return 3;
        }
        return 4;
    }
}
