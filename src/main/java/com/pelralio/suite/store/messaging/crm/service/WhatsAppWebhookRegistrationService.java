/*
 * Subscribes a structure's WhatsApp Business account to this server's webhook through the Graph
 * API. registerForAccount runs a fixed chain of guards: the auto-registration flag, the account id
 * and token, a public HTTPS callback from callbackUrl, and a non-blank verify secret. It stops at
 * the first guard that fails and returns a Result instead of throwing. When all pass, it POSTs
 * subscribed_apps with the account token as bearer and reads the success flag of the JSON reply,
 * passing every reply or error body through sanitizeGraphLog before logging or returning it.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.messaging.config.MessagingConfig;
import com.pelralio.suite.store.messaging.config.WhatsAppConfig;
import com.pelralio.suite.store.models.StructureWhatsAppAccount;

import java.net.InetAddress;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Abonne l'application Meta au WABA d'une structure ({@code POST /{waba-id}/subscribed_apps}) avec
 * l'URL de callback {@code /messages/whatsapp/webhook} de ce serveur et le jeton de vérification
 * {@code messaging.whatsapp.webhook-secret}.
 */
@Slf4j
@Service
public class WhatsAppWebhookRegistrationService {

    static final String WEBHOOK_PATH = "/messages/whatsapp/webhook";

    private final WhatsAppConfig whatsAppConfig;
    private final MessagingConfig messagingConfig;
    private final RestTemplate rest;

    public WhatsAppWebhookRegistrationService(WhatsAppConfig whatsAppConfig, MessagingConfig messagingConfig) {
        this.whatsAppConfig = whatsAppConfig;
        this.messagingConfig = messagingConfig;
        // A single RestTemplate is built here and reused for every call, with a 10 s connect
        // timeout and a 30 s read timeout, both given in milliseconds.
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(10_000);
        factory.setReadTimeout(30_000);
        this.rest = new RestTemplate(factory);
    }

    /** Issue de l'abonnement : enregistré, ignoré (avec motif) ou en échec (avec erreur). */
    public record Result(boolean registered, boolean skipped, String error) {
        public static Result ok() {
            return new Result(true, false, null);
        }

        /**
         * Used only when auto-registration is off, and error then carries the reason rather than a
         * fault.
         */
        public static Result skipped(String reason) {
            return new Result(false, true, reason);
        }

        public static Result fail(String error) {
            return new Result(false, false, error);
        }
    }

    public Result registerForAccount(StructureWhatsAppAccount account) {
        if (!whatsAppConfig.isWebhookAutoRegister()) {
            return Result.skipped("enregistrement automatique du webhook désactivé (messaging.whatsapp.webhook-auto-register)");
        }
        // A null account or null field becomes an empty string, so the single blank check below
        // covers every missing case; the trimmed id also becomes a segment of the Graph URL.
        String waba = account == null || account.getAccountId() == null ? "" : account.getAccountId().trim();
        String token = account == null || account.getAuthToken() == null ? "" : account.getAuthToken().trim();
        if (waba.isBlank() || token.isBlank()) {
            return Result.fail("WABA et token Meta requis pour l'abonnement webhook.");
        }
        String callback = callbackUrl();
        // An empty callback, meaning no URL is configured, also fails here because isPublicHttps
        // rejects blank input.
        if (!isPublicHttps(callback)) {
            return Result.fail("URL de callback webhook non publique (HTTPS requis) : " + callback);
        }
        String verifyToken = whatsAppConfig.getWebhookSecret();
        if (verifyToken == null || verifyToken.isBlank()) {
            return Result.fail("messaging.whatsapp.webhook-secret vide : jeton de vérification requis.");
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("override_callback_uri", callback);
        payload.put("verify_token", verifyToken.trim());
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        // For account id 123 this gives <base>/123/subscribed_apps; graphBase has already dropped
        // a trailing slash, so no double slash appears.
        String url = graphBase() + "/" + waba + "/subscribed_apps";
        try {
            Map<?, ?> body = rest.exchange(url, HttpMethod.POST, new HttpEntity<>(payload, headers), Map.class).getBody();
            log.info("[WA-WEBHOOK] subscribed_apps waba={} callback={} réponse={}", waba, callback,
                    sanitizeGraphLog(String.valueOf(body)));
            // Only a reply whose success field is the Boolean true counts; a missing body, a false
            // flag or the string "true" all become failures.
            if (body != null && Boolean.TRUE.equals(body.get("success"))) {
                return Result.ok();
            }
            return Result.fail("Abonnement webhook refusé par Meta : " + sanitizeGraphLog(String.valueOf(body)));
        } catch (HttpStatusCodeException e) {
            String detail = sanitizeGraphLog(e.getResponseBodyAsString());
            log.warn("[WA-WEBHOOK] subscribed_apps waba={} HTTP {} : {}", waba, e.getStatusCode().value(), detail);
            return Result.fail("Abonnement webhook Meta impossible (HTTP " + e.getStatusCode().value() + ") : " + detail);
        }
    }

    /** URL de callback : {@code webhook-callback-url}, sinon {@code messaging.base-url}, suffixée du chemin webhook. */
    String callbackUrl() {
        String base = whatsAppConfig.getWebhookCallbackUrl();
        if (base == null || base.isBlank()) {
            base = messagingConfig.getBaseUrl();
        }
        if (base == null || base.isBlank()) {
            return "";
        }
        base = base.trim().replaceAll("/+$", "");
        return base.endsWith(WEBHOOK_PATH) ? base : base + WEBHOOK_PATH;
    }

    /** Vrai pour une URL https dont l'hôte n'est ni local ni privé (Meta doit pouvoir l'appeler). */
    public static boolean isPublicHttps(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            URI uri = URI.create(url.trim());
            String host = uri.getHost();
            // URI.create throws on malformed input, and the catch below turns that into false.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.isBlank()) {
                return false;
            }
            String h = host.toLowerCase(Locale.ROOT);
            if (h.equals("localhost") || h.endsWith(".localhost") || h.endsWith(".local") || h.endsWith(".internal")) {
                return false;
            }
            // Adresse IP littérale : refusée si locale ou privée ; un nom d'hôte n'est pas résolu.
            if (h.matches("[0-9.]+") || h.contains(":")) {
                InetAddress address = InetAddress.getByName(h.replace("[", "").replace("]", ""));
                return !(address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                        || address.isAnyLocalAddress());
            }
            // A plain hostname must contain a dot, so a single-label name such as intranet is
            // refused.
            return h.contains(".");
        } catch (Exception e) {
            return false;
        }
    }

    /** Masque jetons et secrets d'une réponse/requête Graph avant journalisation, tronquée à 500 caractères. */
    public static String sanitizeGraphLog(String raw) {
        if (raw == null) {
            return "";
        }
        // "access_token":"abc" becomes "access_token":"***" and Bearer abc.def becomes Bearer ***;
        // a masked value ends at a quote, ampersand, comma, brace or whitespace.
        String out = raw
                .replaceAll("(?i)(access_token|verify_token|client_secret|app_secret|token)(\"?\\s*[:=]\\s*\"?)[^\"&,}\\s]+", "$1$2***")
                .replaceAll("(?i)(Bearer\\s+)[A-Za-z0-9._\\-]+", "$1***");
        // Masking runs before the cut, so the 500-character limit applies to the masked text, and
        // longer text gets an ellipsis.
        return out.length() > 500 ? out.substring(0, 500) + "…" : out;
    }

    private String graphBase() {
        String base = whatsAppConfig.getApiUrl();
        if (base == null || base.isBlank()) {
            // Fallback Graph endpoint when no API URL is configured; otherwise a single trailing
            // slash is removed.
            return "https://graph.facebook.com/v18.0";
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
