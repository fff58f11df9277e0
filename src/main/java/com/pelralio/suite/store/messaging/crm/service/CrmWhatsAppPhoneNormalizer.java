/*
 * Static helpers that reduce phone strings to digits and derive the WhatsApp id, the plus-prefixed
 * form, the conversation key and a loose equality test. toWaId holds the country-code rules.
 * toE164, threadKey, canonicalPhone and waIdForSend build on it, and threadKey and canonicalPhone
 * fall back to normalize when it returns empty.
 */
package com.pelralio.suite.store.messaging.crm.service;

/**
 * Normalisation téléphone :
 * clé de conversation = waId (chiffres) → thread contact:&lt;waId&gt;.
 */
public final class CrmWhatsAppPhoneNormalizer {

    private static final String DEFAULT_COUNTRY_CODE = "237";

    private CrmWhatsAppPhoneNormalizer() {
    }

    /**
     * Keeps a plus sign only if it starts the trimmed text and drops every other non-digit, so "
     * +237 699-11" becomes "+23769911". Input with no digits gives "".
     */
    public static String normalize(String phone) {
        if (phone == null) {
            return "";
        }
        String trimmed = phone.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        boolean hasPlus = trimmed.startsWith("+");
        String digits = trimmed.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return "";
        }
        return hasPlus ? "+" + digits : digits;
    }

    /** Chiffres bruts. */
    public static String digitsOnly(String phone) {
        if (phone == null) {
            return "";
        }
        return phone.replaceAll("[^0-9]", "");
    }

    /**
     * waId E.164 sans + : utilisé pour threadKey et pour l'envoi Meta.
     */
    public static String toWaId(String phone) {
        // The rules apply in order. "1234567" (7 digits) gives "". "00237699112233" loses its
        // leading 00 and, now starting with 237 with 12 digits, is returned as is. "0699112233"
        // gives "237699112233". "699112233" (9 digits starting with 6) also gives "237699112233".
        // Anything else is returned as plain digits.
        String digits = digitsOnly(phone);
        if (digits.isEmpty() || digits.length() < 8) {
            return "";
        }
        if (digits.startsWith("00") && digits.length() > 4) {
            digits = digits.substring(2);
        }
        if (digits.startsWith(DEFAULT_COUNTRY_CODE) && digits.length() >= 11) {
            return digits;
        }
        if (digits.startsWith("0") && digits.length() >= 9) {
            return DEFAULT_COUNTRY_CODE + digits.substring(1);
        }
        if (digits.length() == 9 && digits.charAt(0) == '6') {
            return DEFAULT_COUNTRY_CODE + digits;
        }
        return digits;
    }

    /** Numéro E.164 avec + (+237…). */
    public static String toE164(String phone) {
        String waId = toWaId(phone);
        if (waId.isEmpty()) {
            return "";
        }
        return "+" + waId;
    }

    public static boolean isValid(String phone) {
        // This is true exactly when toWaId returns a non-empty id, because both need at least 8
        // digits.
        String digits = digitsOnly(phone);
        return digits.length() >= 8;
    }

    /** Matching entrant Meta (23765…) ↔ fiche client (69…, +237…). */
    public static boolean matches(String a, String b) {
        // Compares the last min(9, shorter length) digits, so "237699112233" and "+237 6 99 11 22
        // 33" match on "699112233". A side with fewer than 8 digits matches only when its digits
        // are identical to the other side.
        String da = digitsOnly(a);
        String db = digitsOnly(b);
        if (da.isEmpty() || db.isEmpty()) {
            return false;
        }
        if (da.equals(db)) {
            return true;
        }
        int len = Math.min(9, Math.min(da.length(), db.length()));
        if (len < 8) {
            return false;
        }
        if (da.substring(da.length() - len).equals(db.substring(db.length() - len))) {
            return true;
        }
        // Fallback on the last 8 digits, only when a side has fewer than 9 digits.
        if (da.length() >= 8 && db.length() >= 8 && (da.length() < 9 || db.length() < 9)) {
            return da.substring(da.length() - 8).equals(db.substring(db.length() - 8));
        }
        return false;
    }

    /** Clé de conversation contact:&lt;waId&gt;, ou numéro normalisé à défaut. */
    public static String threadKey(String phone) {
        // Numbers with fewer than 8 digits keep their normalized form, so "+1234" gives
        // "contact:+1234". Any input with no digits gives the bare "contact:" key.
        String waId = toWaId(phone);
        if (waId.isEmpty()) {
            String normalized = normalize(phone);
            return normalized.isEmpty() ? "contact:" : "contact:" + normalized;
        }
        return "contact:" + waId;
    }

    /** waId, ou numéro normalisé à défaut. */
    public static String canonicalPhone(String phone) {
        String waId = toWaId(phone);
        return waId.isEmpty() ? normalize(phone) : waId;
    }

    /** wa_id entrant (digits sans +) aligné API Meta. */
    public static String waIdFromWhatsApp(String raw) {
        // No country-code rewriting is done here, unlike in waIdForSend, so an incoming id is
        // taken digit for digit.
        return digitsOnly(raw);
    }

    /** wa_id pour l'envoi Meta. */
    public static String waIdForSend(String phoneFiche) {
        return toWaId(phoneFiche);
    }
}
