/*
 * Turns raw error text or an exception's cause chain into one short user message in French or
 * English. The three-argument forClient drives the flow. It pulls a JSON "message" value out of
 * the text if there is one. It then tries constraint names and database error categories
 * (mapKnown), then network failures (mapNetwork), then the cleaned-up text itself (humanSentence).
 * If none of these gives a result, it falls back to the generic sentence. Two static maps filled
 * once with the same keys hold the per-constraint messages, and isTechnical decides which leftover
 * text is too technical to show.
 */
package com.pelralio.suite.store.exception;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Transforme toute erreur technique (Postgres, Hibernate, proxy HTTP…) en un
 * message utilisateur clair (FR/EN), sans aucun code ni détail technique.
 */
public final class ClientErrorMessages {

    /**
     * Captures the value of the first "message" key. The group accepts a backslash followed by any
     * character, so an escaped quote does not end the value. Case-insensitive, so "Message" also
     * matches. Example: {"status":400,"message":"Stock insuffisant"} gives group 1 = Stock
     * insuffisant.
     */
    private static final Pattern JSON_MESSAGE = Pattern.compile(
            "\"message\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"",
            Pattern.CASE_INSENSITIVE);

    /**
     * Strips code fragments wherever they appear: "(Code: …)", "CODE_ERREUR: X", "ERROR_CODE: X",
     * "HTTP" plus three digits with an optional dash or colon, and a bare "(409)". Leading
     * whitespace is removed with each match. Example: "Stock insuffisant (Code: STK_01)" becomes
     * "Stock insuffisant".
     */
    private static final Pattern CODE_SUFFIX = Pattern.compile(
            "\\s*\\(Code\\s*:[^)]*\\)|\\s*CODE_ERREUR\\s*:\\s*\\S+|\\s*ERROR_CODE\\s*:\\s*\\S+|\\s*HTTP\\s*\\d{3}\\s*[—\\-:]?|\\s*\\(\\d{3}\\)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Insertion-ordered, so mapKnown tests keys in the order they are put below. When a text
     * contains several constraint names, the first one listed wins.
     */
    private static final Map<String, String> CONSTRAINTS_FR = new LinkedHashMap<>();
    /**
     * Holds the same keys as the French map, kept in step by put.
     */
    private static final Map<String, String> CONSTRAINTS_EN = new LinkedHashMap<>();

    static {
        // Keys are compared against lowercased text with a substring test, so each key must be
        // written in lowercase or it can never match.
        put("uk_equipement_name_structure_active",
                "Un équipement avec ce nom existe déjà. Choisissez un autre nom.",
                "An item with this name already exists. Choose another name.");
        put("uk_equipement_name_equipement_type_structure_active",
                "Un équipement de ce type porte déjà ce nom. Choisissez un autre nom.",
                "An item of this type already has this name. Choose another name.");
        put("uk_equipement_declinaison_axes_active",
                "Cette déclinaison existe déjà pour cet équipement.",
                "This variant already exists for this item.");
        put("uk_departement_name_structure_active",
                "Un département avec ce nom existe déjà.",
                "A department with this name already exists.");
        put("uk_rapport_vente_user_caisse_ouverte",
                "Une caisse est déjà ouverte pour cet utilisateur.",
                "A cash register is already open for this user.");
        put("uk_user_account_matricule_structure_active",
                "Ce matricule est déjà utilisé. Choisissez-en un autre.",
                "This staff number is already in use. Choose another one.");
        put("uk_client_name_structure_active",
                "Un client avec ce nom existe déjà.",
                "A customer with this name already exists.");
        put("uk_role_structure_user_unique",
                "Ce rôle est déjà attribué à cet utilisateur.",
                "This role is already assigned to this user.");
        put("uk_departements_structure_user_unique",
                "Ce département est déjà associé à cet utilisateur.",
                "This department is already linked to this user.");
        put("uk_structure_wa_structure",
                "Un compte WhatsApp est déjà configuré pour cette structure.",
                "A WhatsApp account is already set up for this business.");
        put("uk_structure_wa_phone_account",
                "Ce numéro WhatsApp est déjà utilisé.",
                "This WhatsApp number is already in use.");
        put("uk_crm_wa_meta_template_name_lang",
                "Un modèle WhatsApp avec ce nom existe déjà.",
                "A WhatsApp template with this name already exists.");
        put("uk_product_suggestion_public_code",
                "Ce code de suggestion existe déjà.",
                "This suggestion code already exists.");
        put("uk_campaign_run_occurrence",
                "Cette campagne a déjà été lancée pour cette date.",
                "This campaign has already been started for this date.");
        put("uk_campaign_segment_member",
                "Ce contact est déjà dans ce segment.",
                "This contact is already in this segment.");
        put("uk_form_client",
                "Ce client a déjà répondu à ce formulaire.",
                "This customer has already answered this form.");
        put("uk_response_field",
                "Cette réponse est déjà enregistrée.",
                "This answer is already saved.");
        put("uk_code_promo_usage_facture",
                "Ce code promo a déjà été utilisé sur cette facture.",
                "This promo code has already been used on this invoice.");
        put("uk_resto_kitchen_client_request",
                "Cette demande cuisine est déjà enregistrée.",
                "This kitchen request is already saved.");
        put("uk_panier_kitchen_client_request",
                "Cette demande cuisine est déjà enregistrée.",
                "This kitchen request is already saved.");
        put("uk_panier_kitchen_print_ligne_active",
                "Cette ligne est déjà en cours d'impression.",
                "This line is already being printed.");
        put("uk_admin_account_username",
                "Ce nom d'utilisateur existe déjà.",
                "This username already exists.");
        put("uk_partner_commission_payment",
                "Cette commission est déjà enregistrée.",
                "This commission is already recorded.");
        put("uq_presence_enrolement_badge",
                "Ce badge est déjà attribué.",
                "This badge is already assigned.");
        put("uq_presence_enrolement_user",
                "Cet utilisateur a déjà un enrôlement.",
                "This user already has an enrollment.");
        put("uq_presence_planning_jour",
                "Un planning existe déjà pour ce jour.",
                "A schedule already exists for this day.");
        put("uq_presence_parametre_structure",
                "Les paramètres de présence existent déjà pour cette structure.",
                "Attendance settings already exist for this business.");
        put("uq_presence_cloture_mois",
                "Ce mois est déjà clôturé.",
                "This month is already closed.");
        put("uq_presence_fiche_ligne_jour",
                "Une ligne existe déjà pour ce jour.",
                "A line already exists for this day.");
    }

    /**
     * Only static members, so instances are never needed.
     */
    private ClientErrorMessages() {
    }

    /** Message client selon la locale courante (HTTP ou thread serveur). */
    public static String forClient(String raw) {
        // LocaleContextHolder gives the locale bound to the current thread, such as the request
        // locale, and falls back to the JVM default when none is bound.
        return forClient(raw, LocaleContextHolder.getLocale());
    }

    /** Message client à partir d'une exception (parcourt la chaîne des causes). */
    public static String forClient(Throwable error) {
        // With no exception there is nothing to analyse, so the generic sentence in the current
        // locale is returned.
        if (error == null) {
            return generic(LocaleContextHolder.getLocale());
        }
        // Joins the messages of the exception and its causes, each preceded by a space. This lets
        // a constraint name or SQL state found only in a wrapped database exception still be
        // matched.
        StringBuilder all = new StringBuilder();
        int guard = 0;
        // guard is tested before it is incremented, so at most 8 throwables are read. The loop
        // therefore ends even on a very long or looping cause chain.
        for (Throwable current = error; current != null && guard++ < 8; current = current.getCause()) {
            if (current.getMessage() != null) {
                all.append(' ').append(current.getMessage());
            }
        }
        // If no throwable had a message, the joined text is empty and the call returns the generic
        // sentence.
        return forClient(all.toString(), LocaleContextHolder.getLocale());
    }

    public static String forClient(String raw, Locale locale) {
        // A missing locale means French; every message pair below uses French as the non-English
        // default.
        Locale lang = locale == null ? Locale.FRENCH : locale;
        if (raw == null || raw.isBlank()) {
            return generic(lang);
        }

        String full = raw;
        String extracted = extractJsonMessage(raw);
        // Matching runs on the extracted message followed by the full raw text. A constraint name
        // or keyword is found whether it sits inside the JSON value or around it.
        String source = extracted != null ? (extracted + "\n" + raw) : raw;

        // Order sets priority: database mappings beat network mappings. A text mentioning both
        // "duplicate key" and "connection reset" yields the duplicate message.
        String mapped = mapKnown(source, lang);
        if (mapped != null) {
            return mapped;
        }

        String network = mapNetwork(source, lang);
        if (network != null) {
            return network;
        }

        // Only the extracted JSON value is offered for display when one exists, so the surrounding
        // JSON envelope is never shown.
        String human = humanSentence(extracted != null ? extracted : raw);
        if (human != null) {
            return human;
        }

        return generic(lang);
    }

    /** Texte sûr à afficher sous le message générique (jamais de technique). */
    public static String safeDetails(String details) {
        // Blank details give null, so callers can skip the extra line entirely.
        if (details == null || details.isBlank()) {
            return null;
        }
        // The technical test and the 240-character limit apply to the text before cleaning, so
        // code suffixes count toward the length. Cleaned text can still come back null from
        // humanSentence.
        if (isTechnical(details) || details.length() > 240) {
            return null;
        }
        return humanSentence(details);
    }

    /** Message identifié comme générique (rien de spécifique). */
    public static boolean isGeneric(String message) {
        if (message == null) {
            return true;
        }
        // The message is compared with both generic sentences whatever the current locale, after
        // trimming surrounding whitespace.
        String trimmed = message.trim();
        return trimmed.equals(generic(Locale.FRENCH)) || trimmed.equals(generic(Locale.ENGLISH));
    }

    public static String generic(Locale locale) {
        // Uses the same language test as isEnglish; any language code starting with "en" gets
        // English, and all others, including null, get French.
        if (locale != null && locale.getLanguage().toLowerCase(Locale.ROOT).startsWith("en")) {
            return "Something unexpected happened. Try again. If it continues, contact support.";
        }
        return "Une erreur inattendue s'est produite. Réessayez. Si cela continue, contactez le support.";
    }

    /** Indique si un texte ressemble à un artefact / détail technique. */
    public static boolean isTechnical(String text) {
        if (text == null || text.isBlank()) {
            return true;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, so a locale such as
        // Turkish cannot change how "I" maps.
        String lower = text.toLowerCase(Locale.ROOT);
        // Each test is a substring check on the lowercased text. The final regex flags any word
        // ending in "exception", such as "illegalstateexception" or "exception" alone. A blank
        // text counts as technical, so it is never shown.
        return lower.contains("duplicate key")
                || lower.contains("unique constraint")
                || lower.contains("foreign key")
                || lower.contains("violates ")
                || lower.contains("psqlexception")
                || lower.contains("sqlexception")
                || lower.contains("sql [")
                || lower.contains("org.hibernate")
                || lower.contains("org.springframework")
                || lower.contains("org.postgresql")
                || lower.contains("java.sql")
                || lower.contains("java.lang.")
                || lower.contains("caused by:")
                || lower.contains("syntax error")
                || lower.contains("jdbc")
                || lower.contains("could not execute")
                || lower.contains("dataintegrity")
                || lower.contains("constraintviolation")
                || lower.contains("null value in column")
                || lower.contains("nested exception")
                || lower.contains("preparedstatement")
                || lower.contains("batchupdate")
                || lower.contains("detail:")
                || lower.contains("where:")
                || lower.contains(".java:")
                || lower.contains("at com.")
                || lower.contains("at org.")
                || lower.contains("cannot deserialize")
                || lower.contains("unrecognized token")
                || lower.contains("could not extract")
                || lower.contains("column \"")
                || lower.contains("relation \"")
                || lower.contains("internal_server_error")
                || lower.contains("bad_request")
                || lower.contains("httpmessagenotreadable")
                || lower.contains("this exception was thrown")
                || lower.contains("nullpointer")
                || lower.contains("cannot invoke")
                || lower.contains("indexoutofbounds")
                || lower.matches(".*\\b[a-z0-9_.]*exception\\b.*");
    }

    /**
     * Writes the same key into both maps so the French and English lookups stay aligned.
     */
    private static void put(String key, String fr, String en) {
        CONSTRAINTS_FR.put(key, fr);
        CONSTRAINTS_EN.put(key, en);
    }

    /**
     * First searches the constraint dictionary, then six generic categories in fixed order:
     * duplicate, still referenced, missing value, too long, bad value, failed check. Example:
     * "duplicate key value violates unique constraint \"uk_client_name_structure_active\"" with an
     * English locale returns "A customer with this name already exists." The generic duplicate
     * branch is never reached.
     */
    private static String mapKnown(String text, Locale locale) {
        String lower = text.toLowerCase(Locale.ROOT);
        // The dictionary is chosen by locale, and both maps hold the same keys, so the same
        // constraint matches in either language.
        Map<String, String> dict = isEnglish(locale) ? CONSTRAINTS_EN : CONSTRAINTS_FR;
        for (Map.Entry<String, String> entry : dict.entrySet()) {
            if (lower.contains(entry.getKey())) {
                return entry.getValue();
            }
        }

        // A bare five-digit SQL state counts only when containsSqlState finds a database marker. A
        // number like 23505 inside an amount or a reference therefore does not trigger this branch
        // on its own.
        if (lower.contains("duplicate key")
                || lower.contains("unique constraint")
                || lower.contains("duplicate entry")
                || (containsSqlState(lower) && lower.contains("23505"))) {
            return isEnglish(locale)
                    ? "This information already exists. Change it, then try again."
                    : "Cette information existe déjà. Modifiez-la, puis réessayez.";
        }

        if (lower.contains("foreign key")
                || lower.contains("still referenced")
                || lower.contains("is referenced")
                || (containsSqlState(lower) && lower.contains("23503"))) {
            return isEnglish(locale)
                    ? "This item is still used elsewhere. Remove the links before deleting it."
                    : "Cet élément est encore utilisé ailleurs. Retirez les liens avant de le supprimer.";
        }

        if (lower.contains("null value in column")
                || lower.contains("must not be null")
                || lower.contains("not-null")
                || (containsSqlState(lower) && lower.contains("23502"))) {
            return isEnglish(locale)
                    ? "A required field is missing. Complete the form, then try again."
                    : "Une information obligatoire est manquante. Complétez le formulaire, puis réessayez.";
        }

        if (lower.contains("value too long")
                || (containsSqlState(lower) && lower.contains("22001"))) {
            return isEnglish(locale)
                    ? "A text is too long. Shorten it, then try again."
                    : "Un texte est trop long. Raccourcissez-le, puis réessayez.";
        }

        // The SQL state is written "22p02" in lowercase because the text has already been
        // lowercased.
        if (lower.contains("invalid input syntax")
                || lower.contains("invalid uuid")
                || lower.contains("numeric value out of range")
                || (containsSqlState(lower)
                && (lower.contains("22p02") || lower.contains("22003")))) {
            return isEnglish(locale)
                    ? "A value is incorrect. Check the amounts and quantities, then try again."
                    : "Une valeur est incorrecte. Vérifiez les montants et les quantités, puis réessayez.";
        }

        // Checked last, so a text that also mentions a duplicate, a reference, a missing value or
        // a bad value gets that earlier message instead.
        if (lower.contains("check constraint")
                || (containsSqlState(lower) && lower.contains("23514"))) {
            return isEnglish(locale)
                    ? "A validation rule is not met. Check the information, then try again."
                    : "Une règle de saisie n'est pas respectée. Vérifiez les informations, puis réessayez.";
        }

        return null;
    }

    /**
     * Branches are tested in order and the first hit wins. A text containing both "connection
     * refused" and "read timed out" gets the not-responding message. Returns null when nothing
     * network-related is found, so forClient moves on to the cleaned text.
     */
    private static String mapNetwork(String text, Locale locale) {
        String lower = text.toLowerCase(Locale.ROOT);

        if (lower.contains("failed host lookup")
                || lower.contains("unknownhost")
                || lower.contains("no address associated")
                || lower.contains("host lookup failed")) {
            return isEnglish(locale)
                    ? "The server could not be found. Check the Internet, then the server address in the connection settings, and try again."
                    : "Impossible de trouver le serveur. Vérifiez Internet, puis l'adresse du serveur dans les paramètres de connexion, et réessayez.";
        }

        if (lower.contains("connection refused") || lower.contains("connectexception")) {
            return isEnglish(locale)
                    ? "The Duka server is not responding. If it is in the shop, turn it on and check that this device is on the same network. Otherwise check the Internet, then try again."
                    : "Le serveur Duka ne répond pas. S'il est dans le magasin, allumez-le et vérifiez que cet appareil est sur le même réseau. Sinon, vérifiez Internet, puis réessayez.";
        }

        if (lower.contains("network is unreachable") || lower.contains("network unreachable")) {
            return isEnglish(locale)
                    ? "No network connection. Turn on Wi-Fi or mobile data, then try again."
                    : "Aucune connexion réseau. Activez le Wi-Fi ou les données mobiles, puis réessayez.";
        }

        if (lower.contains("connection reset")
                || lower.contains("broken pipe")
                || lower.contains("connection abort")
                || lower.contains("software caused connection abort")) {
            return isEnglish(locale)
                    ? "The connection dropped during the operation. Check the network, then start again. If you were saving a sale, check that it was not already saved before doing it again."
                    : "La connexion a été coupée pendant l'opération. Vérifiez le réseau, puis recommencez. Si vous enregistriez une vente, vérifiez qu'elle n'a pas déjà été enregistrée avant de la refaire.";
        }

        if (lower.contains("handshake")
                || lower.contains("bad certificate")
                || lower.contains("certificate_verify")
                || lower.contains("certpath")) {
            return isEnglish(locale)
                    ? "The secure connection was refused. Check that the device date and time are correct, then try again. If it continues, check the server address."
                    : "La connexion sécurisée a été refusée. Vérifiez que la date et l'heure de l'appareil sont correctes, puis réessayez. Si cela continue, vérifiez l'adresse du serveur.";
        }

        if (lower.contains("read timed out")
                || lower.contains("receivetimeout")
                || lower.contains("receive timeout")
                || lower.contains("sockettimeoutexception")) {
            return isEnglish(locale)
                    ? "The server took too long to answer. Wait a few seconds, then try again. If it keeps happening, check that the shop server is on and not overloaded."
                    : "Le serveur a mis trop de temps à répondre. Attendez quelques secondes, puis réessayez. Si cela se répète, vérifiez que le serveur du magasin n'est pas éteint ou saturé.";
        }

        if (lower.contains("sendtimeout") || lower.contains("send timeout")) {
            return isEnglish(locale)
                    ? "The upload was interrupted because the connection is too slow. Move closer to the Wi-Fi, avoid an unstable network, then try again."
                    : "L'envoi a été interrompu parce que la connexion est trop lente. Rapprochez-vous du Wi-Fi, évitez un réseau instable, puis réessayez.";
        }

        if (lower.contains("connectiontimeout")
                || lower.contains("connection timeout")
                || lower.contains("connect timed out")) {
            return isEnglish(locale)
                    ? "The connection to the server took too long. Check Wi-Fi or mobile data. If Duka runs in the shop, make sure the server is on and this device is on the same network, then try again."
                    : "La connexion au serveur n'a pas abouti à temps. Vérifiez le Wi-Fi ou les données mobiles. Si Duka est installé dans le magasin, vérifiez que le serveur est allumé et que cet appareil est sur le même réseau, puis réessayez.";
        }

        if (lower.contains("i/o error")
                || lower.contains("resourceaccessexception")
                || lower.contains("remote api unreachable")) {
            return isEnglish(locale)
                    ? "The shop server cannot reach the remote server. Check the server's Internet connection, then try again in a moment."
                    : "Le serveur du magasin n'arrive pas à joindre le serveur distant. Vérifiez la connexion Internet du serveur, puis réessayez dans un instant.";
        }

        return null;
    }

    /**
     * Needed before trusting a bare SQL state in mapKnown. Any one of the four markers is enough.
     */
    private static boolean containsSqlState(String lower) {
        return lower.contains("sqlstate")
                || lower.contains("postgresql")
                || lower.contains("psqlexception")
                || lower.contains("serverexception");
    }

    /**
     * Cleans in a fixed order: unwrap the exception prefix, strip codes, collapse whitespace,
     * reject empty or technical text, cap at 400 characters. Unwrapping comes first because a
     * leading class name ending in "exception:" would otherwise make isTechnical reject the whole
     * text. Example: "BusinessException: Stock insuffisant (Code: STK_01)" returns "Stock
     * insuffisant".
     */
    private static String humanSentence(String raw) {
        if (raw == null) {
            return null;
        }
        String text = unwrap(raw);
        text = CODE_SUFFIX.matcher(text).replaceAll("");
        text = text.replaceAll("\\s+", " ").trim();
        if (text.isEmpty() || isTechnical(text)) {
            return null;
        }
        // The trim after cutting drops spaces left at the cut point.
        if (text.length() > 400) {
            text = text.substring(0, 400).trim();
        }
        return text;
    }

    /**
     * Removes at most four leading prefixes. Each is either "exception:" itself or a run of
     * letters, digits, underscores and dots ending in "exception:". The test uses the lowercased
     * copy, so mixed-case class names qualify. A prefix containing a space or other punctuation
     * stops the loop. Example: "java.lang.IllegalStateException: Caisse fermée" becomes "Caisse
     * fermée" in one pass.
     */
    private static String unwrap(String raw) {
        String text = raw.trim();
        for (int i = 0; i < 4; i++) {
            String lower = text.toLowerCase(Locale.ROOT);
            if (lower.startsWith("exception:")) {
                text = text.substring("exception:".length()).trim();
                continue;
            }
            int marker = lower.indexOf("exception:");
            // The marker position comes from the lowercased copy. Lowercasing here does not change
            // string length, so the same index cuts the original text.
            if (marker >= 0 && lower.substring(0, marker).matches("[a-z0-9_.]*")) {
                text = text.substring(marker + "exception:".length()).trim();
                continue;
            }
            break;
        }
        return text;
    }

    /**
     * Only the first "message" value is used. Escaped quotes become quotes, a written \n becomes a
     * space, and a doubled backslash becomes one. Other escapes stay as written.
     */
    private static String extractJsonMessage(String raw) {
        Matcher matcher = JSON_MESSAGE.matcher(raw);
        if (!matcher.find()) {
            return null;
        }
        String value = matcher.group(1);
        if (value == null) {
            return null;
        }
        return value
                .replace("\\\"", "\"")
                .replace("\\n", " ")
                .replace("\\\\", "\\")
                .trim();
    }

    /**
     * Language codes are compared in lowercase, and a null locale is not English, matching the
     * French default used elsewhere.
     */
    private static boolean isEnglish(Locale locale) {
        return locale != null && locale.getLanguage().toLowerCase(Locale.ROOT).startsWith("en");
    }
}
