/*
 * Receives WhatsApp Cloud API webhooks. A GET handshake echoes the challenge when the mode and
 * verify token match, and a POST delivery must pass an HMAC check before any JSON is read. An
 * accepted POST body is parsed into a map, and the delivery statuses in each entry/changes/value
 * block go to CrmWhatsAppService.applyProviderStatus. WhatsAppWebhookPayloadParser then pulls
 * messages from the same payload and forwards each one to ingestInbound, so within one delivery
 * statuses are applied before messages. The bean exists only under the dev and prod profiles.
 */
package com.pelralio.suite.store.messaging.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.messaging.config.WhatsAppConfig;
import com.pelralio.suite.store.messaging.crm.dto.CrmWhatsAppDtos;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Webhooks Meta WhatsApp Cloud API.
 * GET {@code /messages/whatsapp/webhook} vérifie l'URL ; POST {@code /messages/whatsapp/webhook} reçoit les entrants.
 */
@Slf4j
@RestController
@RequestMapping("/messages/whatsapp")
@CrossOrigin(origins = "*")
@RequiredArgsConstructor
@Profile({ "dev", "prod" })
public class WhatsAppWebhookController {

    // Supplies two secrets: the webhook secret, compared with hub.verify_token on GET, and the app
    // secret, used as the HMAC key on POST.
    private final WhatsAppConfig whatsAppConfig;
    private final CrmWhatsAppService crmWhatsAppService;
    // Turns the raw POST body into nested maps and lists; the body arrives as a String so that the
    // signature can be checked over it before parsing.
    private final ObjectMapper objectMapper;

    @GetMapping("/webhook")
    public ResponseEntity<String> verify(
            @RequestParam(name = "hub.mode", required = false) String mode,
            @RequestParam(name = "hub.verify_token", required = false) String verifyToken,
            @RequestParam(name = "hub.challenge", required = false) String challenge
    ) {
        // A null configured secret makes equals return false, so the handshake fails instead of
        // matching a missing token.
        boolean tokenOk = verifyToken != null && verifyToken.equals(whatsAppConfig.getWebhookSecret());
        log.info("[WA-WEBHOOK] GET verify mode={} tokenOk={} challenge={}", mode, tokenOk,
                challenge != null && !challenge.isBlank());
        // Both conditions are required, and "subscribe" is compared case-sensitively; the logged
        // challenge flag only says whether a challenge was sent, not its value.
        if ("subscribe".equals(mode) && tokenOk) {
            log.info("[WA-WEBHOOK] GET verify OK — challenge renvoyé à Meta");
            // The challenge goes back unchanged as text/plain; a missing challenge yields a 200
            // with an empty body.
            return ResponseEntity.ok()
                    .contentType(MediaType.TEXT_PLAIN)
                    .body(challenge != null ? challenge : "");
        }
        log.warn("[WA-WEBHOOK] GET verify refusé (403)");
        return ResponseEntity.status(403)
                .contentType(MediaType.TEXT_PLAIN)
                .body("Forbidden");
    }

    // Takes the body as a String rather than a bound object, so the exact text that was signed can
    // be hashed.
    @PostMapping("/webhook")
    public ResponseEntity<String> receive(
            @RequestHeader(name = "X-Hub-Signature-256", required = false) String signature,
            @RequestBody(required = false) String rawBody
    ) {
        // An absent body is treated as empty, so the HMAC is still computed, over zero bytes.
        if (rawBody == null) {
            rawBody = "";
        }
        int bytes = rawBody.length();
        log.info("[WA-WEBHOOK] POST reçu bytes={} signature={}", bytes,
                signature != null && !signature.isBlank());
        // The body is logged after whitespace compaction and cut to 4000 characters by truncate.
        log.info("[WA-WEBHOOK] POST body {}", truncate(rawBody, 4000));

        // The signature is checked before parsing, so an unsigned or mis-signed body is never read
        // as JSON and gets 403.
        if (!verifySignature(signature, rawBody)) {
            log.warn("[WA-WEBHOOK] POST signature refusée (403)");
            return ResponseEntity.status(403).body("Forbidden");
        }

        // Any parsing or ingestion error is logged and answered with 500 so that the provider
        // redelivers the event.
        try {
            Map<String, Object> payload = objectMapper.readValue(rawBody,
                    new TypeReference<Map<String, Object>>() {});
            // A payload without an entry list is acknowledged with 200, and neither statuses nor
            // messages are processed.
            Object entryObj = payload.get("entry");
            if (!(entryObj instanceof List<?> entries)) {
                log.info("[WA-WEBHOOK] POST sans entry — ignoré");
                return webhookAccepted();
            }

            // Items that are not maps, or that lack a changes list or a value map, are skipped
            // without failing the request.
            for (Object entryItem : entries) {
                if (!(entryItem instanceof Map<?, ?> entry)) {
                    continue;
                }
                Object changesObj = entry.get("changes");
                if (!(changesObj instanceof List<?> changes)) {
                    continue;
                }
                for (Object changeItem : changes) {
                    if (!(changeItem instanceof Map<?, ?> change)) {
                        continue;
                    }
                    Object valueObj = change.get("value");
                    if (!(valueObj instanceof Map<?, ?> value)) {
                        continue;
                    }
                    // field is only logged; status ingestion runs for every change whatever its
                    // field value.
                    String field = stringVal(change.get("field"));
                    log.info("[WA-WEBHOOK] change field={} valueKeys={}", field.isBlank() ? "(vide)" : field,
                            value.keySet());
                    ingestStatuses(value);
                }
            }

            // Message extraction reads the whole payload again instead of reusing the loop above,
            // so statuses and messages are found independently.
            List<WhatsAppWebhookPayloadParser.ParsedMessage> parsed =
                    WhatsAppWebhookPayloadParser.extractMessages(payload);
            if (parsed.isEmpty()) {
                log.info("[WA-WEBHOOK] POST sans messages (statut ou autre événement)");
            } else {
                log.info("[WA-WEBHOOK] {} message(s) extraits (IN/échos/historique)", parsed.size());
            }
            // Messages are ingested one at a time in parser order; an exception from any of them
            // ends the loop and turns the response into 500.
            for (WhatsAppWebhookPayloadParser.ParsedMessage msg : parsed) {
                ingestParsed(msg);
            }
        } catch (Exception e) {
            log.error("Erreur webhook WhatsApp", e);
            return ResponseEntity.status(500).contentType(MediaType.TEXT_PLAIN).body("ERROR");
        }

        return webhookAccepted();
    }

    /** Réponse 200 en texte brut acquittant l'événement. */
    private static ResponseEntity<String> webhookAccepted() {
        return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body("EVENT_RECEIVED");
    }

    // Logs the message, copies any ad referral into the CRM DTO, and hands everything to
    // ingestInbound in a single InboundPayload.
    private void ingestParsed(WhatsAppWebhookPayloadParser.ParsedMessage msg) {
        log.info("[WA-WEBHOOK] {} type={} peer={} id={} referral={} body={}",
                msg.direction(), msg.messageType(), msg.peerPhone(), msg.providerMessageId(),
                msg.referral() != null, truncate(msg.body(), 200));
        if (msg.referral() != null) {
            WhatsAppWebhookPayloadParser.Referral ref = msg.referral();
            log.info("[WA-WEBHOOK] referral sourceId={} sourceType={} headline={} image={} thumb={} video={}",
                    ref.sourceId(), ref.sourceType(), truncate(ref.headline(), 120),
                    ref.imageUrl() != null, ref.thumbnailUrl() != null, ref.videoUrl() != null);
        }
        // Stays null when the message has no referral, and ingestInbound then receives null.
        CrmWhatsAppDtos.AdReferral referral = null;
        if (msg.referral() != null) {
            WhatsAppWebhookPayloadParser.Referral ref = msg.referral();
            referral = new CrmWhatsAppDtos.AdReferral(ref.sourceUrl(), ref.sourceId(), ref.sourceType(),
                    ref.headline(), ref.body(), ref.mediaType(), ref.imageUrl(),
                    ref.videoUrl(), ref.thumbnailUrl());
        }
        // Arguments are positional, so their order must follow the InboundPayload component order
        // field for field.
        crmWhatsAppService.ingestInbound(new CrmWhatsAppDtos.InboundPayload(
                msg.peerPhone(),
                msg.body(),
                msg.providerMessageId(),
                msg.messageType(),
                msg.mediaId(),
                msg.mimeType(),
                msg.fileName(),
                msg.phoneNumberId(),
                msg.replyToProviderMessageId(),
                msg.timestamp(),
                msg.profileName(),
                msg.direction(),
                msg.status(),
                referral));
    }

    // Reads value.statuses; a missing or non-list value leaves nothing to do, and non-map items
    // are skipped.
    private void ingestStatuses(Map<?, ?> value) {
        Object statusesObj = value.get("statuses");
        if (!(statusesObj instanceof List<?> statuses)) {
            return;
        }
        for (Object statusItem : statuses) {
            if (!(statusItem instanceof Map<?, ?> status)) {
                continue;
            }
            // stringVal turns absent fields into empty strings, so applyProviderStatus receives ""
            // rather than null for a missing id or status.
            String id = stringVal(status.get("id"));
            String statusName = stringVal(status.get("status"));
            String recipient = stringVal(status.get("recipient_id"));
            String errors = formatStatusErrors(status.get("errors"));
            // Only "failed", in any case, is logged as an error; every other status name is logged
            // at info.
            if ("failed".equalsIgnoreCase(statusName)) {
                log.error("[WA-WEBHOOK] échec livraison id={} recipient={} errors={}",
                        id, recipient, errors);
            } else {
                log.info("[WA-WEBHOOK] statut id={} status={} recipient={}",
                        id, statusName, recipient);
            }
            // Called for every status item, failed or not, with the formatted error text, which is
            // empty when there are no errors.
            crmWhatsAppService.applyProviderStatus(id, statusName, errors);
        }
    }

    // Builds one segment per error map, joined with " | ", in the form #code title: message
    // (details). For example, {code 42, title "T", message "T", error_data {details "d"}} gives
    // "#42 T (d)", because a message equal to the title is dropped.
    private static String formatStatusErrors(Object errorsObj) {
        // A missing, non-list or empty errors value yields an empty string.
        if (!(errorsObj instanceof List<?> errors) || errors.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (Object item : errors) {
            if (!(item instanceof Map<?, ?> err)) {
                continue;
            }
            // The separator is added only before a kept entry that follows another, so skipped
            // non-map items leave no stray " | ".
            if (out.length() > 0) {
                out.append(" | ");
            }
            String code = stringVal(err.get("code"));
            String title = stringVal(err.get("title"));
            String message = stringVal(err.get("message"));
            Object data = err.get("error_data");
            String details = "";
            if (data instanceof Map<?, ?> dataMap) {
                details = stringVal(dataMap.get("details"));
            }
            // The # and code are written even when code is absent, which gives just "#".
            out.append("#").append(code);
            if (!title.isBlank()) {
                out.append(" ").append(title);
            }
            if (!message.isBlank() && !message.equals(title)) {
                out.append(": ").append(message);
            }
            if (!details.isBlank()) {
                out.append(" (").append(details).append(")");
            }
        }
        return out.toString();
    }

    // Returns true only when the header equals "sha256=" followed by the lowercase hex HMAC-SHA256
    // of the body's UTF-8 bytes, keyed with the trimmed app secret; every failure path returns
    // false, which the caller answers with 403.
    private boolean verifySignature(String signature, String rawBody) {
        /*
         * X-Hub-Signature-256 = HMAC-SHA256 du corps POST avec l'App Secret de l'app Meta,
         * pas le « verify token » du webhook, qui ne sert qu'au GET de souscription (hub.verify_token).
         */
        String appSecret = whatsAppConfig.getAppSecret() == null ? null : whatsAppConfig.getAppSecret().trim();
        // With no app secret, no signature can be checked, so every POST is refused.
        if (appSecret == null || appSecret.isBlank()) {
            log.error(
                    "[WA-WEBHOOK] POST 403 : messaging.whatsapp.app-secret vide (HMAC X-Hub-Signature-256 = App Secret Meta, pas verify_token)");
            return false;
        }
        boolean signaturePresent = signature != null && !signature.isBlank();
        boolean expectedPrefix = true;
        // The prefix test ignores case but only feeds the log line; the comparison below is exact,
        // so an upper-case prefix or upper-case hex digits fail.
        boolean presentPrefix = signaturePresent && signature.regionMatches(true, 0, "sha256=", 0, 7);
        if (!signaturePresent) {
            log.warn(
                    "[WA-WEBHOOK] POST signature refusée — HMAC app-secret (pas verify_token) expectedPrefix={} present={}",
                    expectedPrefix, false);
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(
                    appSecret.getBytes(StandardCharsets.UTF_8),
                    "HmacSHA256"));
            // The string is re-encoded as UTF-8 here, so the digest matches only if that encoding
            // reproduces the bytes the sender signed.
            byte[] digest = mac.doFinal(rawBody == null ? new byte[0] : rawBody.getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() emits lowercase hex, two characters per byte, so a SHA-256 digest
            // gives 64 characters after the prefix.
            String expected = "sha256=" + HexFormat.of().formatHex(digest);
            // MessageDigest.isEqual compares whole arrays without returning at the first differing
            // byte; arrays of different lengths simply give false.
            boolean ok = MessageDigest.isEqual(
                    expected.getBytes(StandardCharsets.UTF_8),
                    signature.getBytes(StandardCharsets.UTF_8));
            if (!ok) {
                log.warn(
                        "[WA-WEBHOOK] POST signature refusée — HMAC app-secret (pas verify_token) expectedPrefix={} present={}",
                        expectedPrefix, presentPrefix);
            }
            return ok;
        } catch (Exception e) {
            // Any failure during Mac setup or hashing counts as an invalid signature instead of
            // propagating.
            log.warn(
                    "[WA-WEBHOOK] Vérification HMAC app-secret (pas verify_token) impossible expectedPrefix={} present={}",
                    expectedPrefix, presentPrefix);
            return false;
        }
    }

    // Maps null to "" and anything else to its String.valueOf form, so JSON numbers such as an
    // error code become their text.
    private static String stringVal(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    // Collapses each whitespace run to one space and trims before measuring. For example, "a  b\n
    // c" with max 3 becomes "a b c", which is five characters, so "a b…" is returned.
    private static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        String compact = value.replaceAll("\\s+", " ").trim();
        if (compact.length() <= max) {
            return compact;
        }
        return compact.substring(0, max) + "…";
    }
}
