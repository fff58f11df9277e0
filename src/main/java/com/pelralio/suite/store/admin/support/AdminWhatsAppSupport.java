package com.pelralio.suite.store.admin.support;

import org.springframework.stereotype.Component;

/**
 * Numéros de téléphone WhatsApp au format international.
 * <p>
 * Hypothèses :
 * <ul>
 *   <li>Saisie déjà en E.164 (+237…, +33…) → chiffres seuls ;</li>
 *   <li>09 chiffres commençant par 6 (ex. 677xxxxxx) → préfixe pays Cameroun (237) ;</li>
 *   <li>national commençant par 0 (ex. 0677xxxxxx) → 237 + le reste ;</li>
 *   <li>Autres formats internationaux de 10 à 15 chiffres acceptés tels quels.</li>
 * </ul>
 * </p>
 */
@Component("adminWhatsAppSupport")
public class AdminWhatsAppSupport {

    /** Préfixe pays pour les numéros nationaux. */
    private static final String DEFAULT_COUNTRY_CODE = "237";

    /**
     * Chiffres seuls au format international, ou null si le numéro est inutilisable.
     */
    public String internationalPhone(String raw) {
        // At least 8 digits are required before and after conversion; everything that is not a
        // digit, such as '+', spaces and dashes, is dropped.
        String digits = digitsOnly(raw);
        if (digits == null || digits.length() < 8) {
            return null;
        }
        String international = toInternational(digits);
        if (international == null || international.length() < 8) {
            return null;
        }
        return international;
    }

    /**
     * URL schéma {@code whatsapp://} pour l&apos;app native.
     */
    public String nativeAppUrl(String raw) {
        String e164 = internationalPhone(raw);
        return e164 == null ? null : "whatsapp://send?phone=" + e164;
    }

    /**
     * URL du client Web WhatsApp.
     */
    public String webWhatsAppUrl(String raw) {
        String e164 = internationalPhone(raw);
        return e164 == null ? null : "https://web.whatsapp.com/send?phone=" + e164;
    }

    /**
     * Lien court wa.me.
     */
    public String waMeUrl(String raw) {
        String e164 = internationalPhone(raw);
        return e164 == null ? null : "https://wa.me/" + e164;
    }

    public boolean hasLink(String raw) {
        return internationalPhone(raw) != null;
    }

    private static String digitsOnly(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : raw.trim().toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return sb.isEmpty() ? null : sb.toString();
    }

    private static String toInternational(String digits) {
        // 00 + pays → E.164 (divers)
        if (digits.startsWith("00") && digits.length() > 4) {
            return digits.substring(2);
        }
        // Déjà sous forme pays (ex. 237…) — évite de doubler le préfixe
        if (digits.startsWith(DEFAULT_COUNTRY_CODE) && digits.length() >= 11) {
            return digits;
        }
        // 0 national (ex. 0677xxxxxx) → préfixe pays
        if (digits.startsWith("0") && digits.length() >= 9) {
            return DEFAULT_COUNTRY_CODE + digits.substring(1);
        }
        // 9 chiffres mobiles commençant par 6 (677xxxxxx) → préfixe pays
        if (digits.length() == 9 && digits.charAt(0) == '6') {
            return DEFAULT_COUNTRY_CODE + digits;
        }
        // Autres E.164 à 10–15 chiffres (ex. +33…)
        if (digits.length() >= 10 && digits.length() <= 15) {
            return digits;
        }
        return null;
    }
}
