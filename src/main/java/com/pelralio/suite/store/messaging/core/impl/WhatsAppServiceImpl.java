/*
 * Sends WhatsApp Cloud API messages (text, media, contact cards, reactions, read receipts,
 * templates) and uploads or downloads media over HTTP. Most message kinds build a JSON map with
 * base() and hand it to post(), which picks the sender through sender() and account(), POSTs to
 * graphBase()/{phone-number-id}/messages and reads messages[0].id back as the message id.
 * Templates skip post() and go through the graph service, which receives the whole account from
 * account(). The structure account in WhatsAppAccountContext must be set before a call for it to
 * be used; otherwise the messaging.whatsapp settings apply. HTTP status failures become text
 * through graphError() and are usually returned as MessagingResponse errors, but downloadMedia and
 * a sender with no id or token throw IllegalArgumentException.
 */
package com.pelralio.suite.store.messaging.core.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.messaging.config.WhatsAppConfig;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.core.WhatsAppTextSplitter;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppPhoneNormalizer;
import com.pelralio.suite.store.messaging.crm.service.WhatsAppAccountContext;
import com.pelralio.suite.store.messaging.crm.service.WhatsAppMessageTemplateGraphService;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateParser;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;
import com.pelralio.suite.store.models.StructureWhatsAppAccount;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Envoi WhatsApp Cloud API. Le numéro émetteur et le jeton sont ceux du compte de structure posé par
 * {@link WhatsAppAccountContext}, à défaut ceux de {@code messaging.whatsapp.*}. Les templates passent
 * par {@link WhatsAppMessageTemplateGraphService#sendTemplate}.
 */
@Slf4j
@Service
public class WhatsAppServiceImpl implements WhatsAppService {

    /**
     * Channel tag put on every MessagingResponse built here.
     */
    private static final String CHANNEL = "whatsapp";
    /**
     * Any other media kind, such as audio, gets no caption even when one is given.
     */
    private static final Set<String> CAPTIONED = Set.of("image", "video", "document");

    private final WhatsAppConfig config;
    private final WhatsAppMessageTemplateGraphService graphService;
    private final ObjectMapper objectMapper;
    /**
     * One RestTemplate with the timeouts below, shared by every call of this service.
     */
    private final RestTemplate rest;

    public WhatsAppServiceImpl(WhatsAppConfig config, WhatsAppMessageTemplateGraphService graphService,
                               ObjectMapper objectMapper) {
        this.config = config;
        this.graphService = graphService;
        this.objectMapper = objectMapper;
        // Connect timeout 10 s, read timeout 60 s; a stalled Graph call fails after this and
        // becomes an error response or exception.
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(10_000);
        factory.setReadTimeout(60_000);
        this.rest = new RestTemplate(factory);
    }

    @Override
    @SuppressWarnings("unchecked")
    public MessagingResponse sendTemplatedMessage(WhatsAppTemplateRequest request) {
        // Normalised outside the try so that error responses also carry the normalised recipient.
        String to = recipient(request.getTo());
        try {
            // Only the components entry of the parsed map is used; name and language come straight
            // from the request.
            Map<String, Object> template = WhatsAppTemplateParser.extractBodyParameters(request);
            // The account may be the config fallback with blank fields; no sender() check is made
            // here, so a missing configuration is left to the graph service.
            WhatsAppMessageTemplateGraphService.MessagingGraphResult result = graphService.sendTemplate(
                    account(), to, request.getTemplateName(), request.getLanguageCode(),
                    (List<Map<String, Object>>) template.get("components"));
            return result.success()
                    ? MessagingResponse.success(CHANNEL, to, result.messageId())
                    : MessagingResponse.error(CHANNEL, to, result.error());
        } catch (RuntimeException e) {
            log.warn("[WHATSAPP] template {} vers {} : {}", request.getTemplateName(), to, e.getMessage());
            return MessagingResponse.error(CHANNEL, to, e.getMessage());
        }
    }

    @Override
    public MessagingResponse sendFreeTextMessage(String to, String text) {
        // No quoted message.
        return sendFreeTextMessage(to, text, null);
    }

    @Override
    public MessagingResponse sendFreeTextMessage(String to, String text, String contextMessageId) {
        // Au-delà de 4096 caractères le texte part en plusieurs messages ; seul le premier cite.
        String firstId = null;
        // Chunks are posted in order; the first failure is returned at once, so chunks already
        // sent stay delivered.
        for (String chunk : WhatsAppTextSplitter.split(text)) {
            Map<String, Object> payload = base(to, "text");
            // Link preview is decided per chunk: a chunk containing "http" anywhere gets
            // preview_url true.
            payload.put("text", Map.of("preview_url", chunk.contains("http"), "body", chunk));
            // firstId stays null until a chunk succeeds and any failure returns early, so only the
            // first chunk can get the context.
            if (firstId == null && contextMessageId != null && !contextMessageId.isBlank()) {
                payload.put("context", Map.of("message_id", contextMessageId));
            }
            // Null phone number id: the sender comes from the account.
            MessagingResponse response = post(payload, null);
            if (!response.isSuccess()) {
                return response;
            }
            if (firstId == null) {
                firstId = response.getMessageId();
            }
        }
        // If the splitter yields no chunk, this still reports success, with a null message id.
        return MessagingResponse.success(CHANNEL, recipient(to), firstId);
    }

    @Override
    public MessagingResponse uploadMedia(byte[] bytes, String mimeType, String filename) {
        // Empty uploads are rejected before any network call.
        if (bytes == null || bytes.length == 0) {
            return MessagingResponse.error(CHANNEL, null, "Fichier vide.");
        }
        // Called before the try, so a missing id or token throws IllegalArgumentException to the
        // caller.
        String[] sender = sender(null);
        // Unknown type falls back to a generic binary MIME type and name, as the part needs both.
        String mime = mimeType == null || mimeType.isBlank() ? "application/octet-stream" : mimeType;
        String name = filename == null || filename.isBlank() ? "file.bin" : filename;
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("messaging_product", "whatsapp");
        // The type form field carries the MIME type too, alongside the file part's own
        // Content-Type.
        form.add("type", mime);
        HttpHeaders partHeaders = new HttpHeaders();
        partHeaders.setContentType(MediaType.parseMediaType(mime));
        // A plain ByteArrayResource has no filename; overriding it makes Spring's multipart writer
        // send the bytes as a file part named name.
        form.add("file", new HttpEntity<>(new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return name;
            }
        }, partHeaders));
        HttpHeaders headers = auth(sender[1]);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        try {
            // Upload goes to /{phone-number-id}/media, not /messages.
            Map<?, ?> body = rest.exchange(graphBase() + "/" + sender[0] + "/media", HttpMethod.POST,
                    new HttpEntity<>(form, headers), Map.class).getBody();
            // The returned media id is carried in the response's message id slot.
            Object id = body == null ? null : body.get("id");
            return id == null
                    ? MessagingResponse.error(CHANNEL, null, "Meta n'a pas renvoyé d'identifiant de média.")
                    : MessagingResponse.success(CHANNEL, null, id.toString());
        } catch (HttpStatusCodeException e) {
            return MessagingResponse.error(CHANNEL, null, graphError(e));
        } catch (RuntimeException e) {
            return MessagingResponse.error(CHANNEL, null, e.getMessage());
        }
    }

    @Override
    public MessagingResponse sendMediaMessage(String to, String mediaType, String mediaId, String caption, String filename) {
        // mediaId must be non-null: Map.of throws NullPointerException on a null value. The sender
        // is always the account's phone number.
        return sendMedia(to, mediaType, Map.of("id", mediaId), caption, filename, null);
    }

    @Override
    public MessagingResponse sendMediaMessage(String to, String mediaType, String link, String caption, String filename,
                                              String phoneNumberId) {
        // This variant lets the caller choose the sending phone number id; null or blank falls
        // back to the account.
        return sendMedia(to, mediaType, Map.of("link", link), caption, filename, phoneNumberId);
    }

    private MessagingResponse sendMedia(String to, String mediaType, Map<String, Object> ref, String caption,
                                        String filename, String phoneNumberId) {
        // Null or blank type means document; otherwise trimmed and lowercased, e.g. " Image "
        // becomes "image".
        String kind = mediaType == null || mediaType.isBlank() ? "document" : mediaType.trim().toLowerCase();
        // Copied because ref comes from the immutable Map.of; insertion order keeps id or link
        // first.
        Map<String, Object> media = new LinkedHashMap<>(ref);
        if (caption != null && !caption.isBlank() && CAPTIONED.contains(kind)) {
            media.put("caption", caption);
        }
        // Only documents carry a filename.
        if ("document".equals(kind) && filename != null && !filename.isBlank()) {
            media.put("filename", filename);
        }
        Map<String, Object> payload = base(to, kind);
        // The media object sits under a key equal to the type, e.g.
        // {"type":"image","image":{"link":...,"caption":...}}.
        payload.put(kind, media);
        return post(payload, phoneNumberId);
    }

    @Override
    public MessagingResponse sendContactMessage(String to, String displayName, String phone) {
        Map<String, Object> phoneEntry = new LinkedHashMap<>();
        phoneEntry.put("phone", phone);
        phoneEntry.put("type", "CELL");
        // wa_id is added only when the normaliser yields a non-blank value; the raw phone is
        // always sent.
        String waId = CrmWhatsAppPhoneNormalizer.toWaId(phone);
        if (!waId.isBlank()) {
            phoneEntry.put("wa_id", waId);
        }
        // Map.of rejects nulls, so a null displayName throws NullPointerException; the same name
        // fills formatted_name and first_name.
        Map<String, Object> contact = Map.of(
                "name", Map.of("formatted_name", displayName, "first_name", displayName),
                "phones", List.of(phoneEntry));
        Map<String, Object> payload = base(to, "contacts");
        payload.put("contacts", List.of(contact));
        return post(payload, null);
    }

    @Override
    public MessagingResponse sendReaction(String to, String messageId, String emoji) {
        Map<String, Object> payload = base(to, "reaction");
        // A null emoji is sent as an empty string, which also keeps Map.of from throwing.
        payload.put("reaction", Map.of("message_id", messageId, "emoji", emoji == null ? "" : emoji));
        return post(payload, null);
    }

    @Override
    public MessagingResponse markIncomingRead(String messageId) {
        // Outside the try: missing configuration throws to the caller.
        String[] sender = sender(null);
        // Not built with base(): a read receipt has no recipient or type, only the status of an
        // incoming message.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("messaging_product", "whatsapp");
        payload.put("status", "read");
        payload.put("message_id", messageId);
        HttpHeaders headers = auth(sender[1]);
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {
            rest.exchange(graphBase() + "/" + sender[0] + "/messages", HttpMethod.POST,
                    new HttpEntity<>(payload, headers), Map.class);
            // Graph's reply body is not read; success echoes the read message id.
            return MessagingResponse.success(CHANNEL, null, messageId);
        } catch (HttpStatusCodeException e) {
            return MessagingResponse.error(CHANNEL, null, graphError(e));
        } catch (RuntimeException e) {
            return MessagingResponse.error(CHANNEL, null, e.getMessage());
        }
    }

    @Override
    public MediaBytes downloadMedia(String mediaId) {
        // Blank ids are rejected before any call.
        if (mediaId == null || mediaId.isBlank()) {
            throw new IllegalArgumentException("Identifiant de média manquant.");
        }
        // Only the token is used, but sender() still requires a phone number id to be configured.
        String token = sender(null)[1];
        try {
            // First step: GET /{mediaId} returns metadata with a download url and mime_type.
            Map<?, ?> meta = rest.exchange(graphBase() + "/" + mediaId.trim(), HttpMethod.GET,
                    new HttpEntity<>(auth(token)), Map.class).getBody();
            Object url = meta == null ? null : meta.get("url");
            if (url == null || url.toString().isBlank()) {
                throw new IllegalArgumentException("URL du média introuvable.");
            }
            // Second step fetches the url with the same bearer token; URI.create makes
            // RestTemplate use the url as is instead of expanding it as a template.
            byte[] bytes = rest.exchange(java.net.URI.create(url.toString()), HttpMethod.GET,
                    new HttpEntity<>(auth(token)), byte[].class).getBody();
            Object mime = meta.get("mime_type");
            // An empty body gives an empty array; the MIME type may be null.
            return new MediaBytes(bytes == null ? new byte[0] : bytes, mime == null ? null : mime.toString());
        } catch (HttpStatusCodeException e) {
            // HTTP errors become IllegalArgumentException with the Graph text; other runtime
            // exceptions propagate unchanged.
            throw new IllegalArgumentException(graphError(e));
        }
    }

    /**
     * Common envelope for /messages; the recipient is normalised here, so post() reads it back
     * already normalised.
     */
    private Map<String, Object> base(String to, String type) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("messaging_product", "whatsapp");
        payload.put("recipient_type", "individual");
        payload.put("to", recipient(to));
        payload.put("type", type);
        return payload;
    }

    /** POST {@code /{phone-number-id}/messages} ; succès = identifiant {@code messages[0].id}. */
    private MessagingResponse post(Map<String, Object> payload, String phoneNumberId) {
        // Read back from the payload so responses carry the same normalised recipient.
        String to = String.valueOf(payload.get("to"));
        // Outside the try: missing id or token throws IllegalArgumentException rather than
        // returning an error response.
        String[] sender = sender(phoneNumberId);
        HttpHeaders headers = auth(sender[1]);
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {
            Map<?, ?> body = rest.exchange(graphBase() + "/" + sender[0] + "/messages", HttpMethod.POST,
                    new HttpEntity<>(payload, headers), Map.class).getBody();
            // Success only when messages is a non-empty list whose first element is a map with a
            // non-null id, e.g. {"messages":[{"id":"wamid.X"}]} gives "wamid.X".
            Object messages = body == null ? null : body.get("messages");
            if (messages instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Map<?, ?> first
                    && first.get("id") != null) {
                return MessagingResponse.success(CHANNEL, to, first.get("id").toString());
            }
            return MessagingResponse.error(CHANNEL, to, "Meta n'a pas renvoyé d'identifiant de message.");
        } catch (HttpStatusCodeException e) {
            String error = graphError(e);
            log.warn("[WHATSAPP] {} vers {} : {}", payload.get("type"), to, error);
            return MessagingResponse.error(CHANNEL, to, error);
        } catch (RuntimeException e) {
            return MessagingResponse.error(CHANNEL, to, e.getMessage());
        }
    }

    /** {phoneNumberId, token} : compte de structure du contexte s'il est complet, sinon la configuration. */
    private String[] sender(String phoneNumberIdOverride) {
        StructureWhatsAppAccount account = account();
        // A non-blank override wins over the account's phone number id; the token always comes
        // from the account.
        String phoneId = phoneNumberIdOverride != null && !phoneNumberIdOverride.isBlank()
                ? phoneNumberIdOverride.trim() : trim(account.getPhoneAccountId());
        String token = trim(account.getAuthToken());
        // Both values are required; a blank token would yield an unusable bearer header.
        if (phoneId.isBlank() || token.isBlank()) {
            throw new IllegalArgumentException("La configuration WhatsApp API est nécessaire.");
        }
        return new String[] {phoneId, token};
    }

    private StructureWhatsAppAccount account() {
        // A context account is used only when isComplete(); a partial one is ignored entirely,
        // with no field-by-field merge with the configuration.
        StructureWhatsAppAccount current = WhatsAppAccountContext.current();
        if (current != null && current.isComplete()) {
            return current;
        }
        // A new fallback is built on each call from the current configuration values.
        StructureWhatsAppAccount fallback = new StructureWhatsAppAccount();
        fallback.setPhoneAccountId(config.getPhoneAccountId());
        fallback.setAccountId(config.getAccountId());
        fallback.setAuthToken(config.getAuthToken());
        return fallback;
    }

    private static String recipient(String to) {
        // Falls back to the trimmed raw value when the normaliser gives nothing; null becomes an
        // empty string.
        String waId = CrmWhatsAppPhoneNormalizer.waIdForSend(to);
        return waId.isBlank() ? (to == null ? "" : to.trim()) : waId;
    }

    private static HttpHeaders auth(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        return headers;
    }

    private String graphBase() {
        // With no configured URL the public Graph API base is used.
        String base = config.getApiUrl();
        if (base == null || base.isBlank()) {
            return "https://graph.facebook.com/v18.0";
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private String graphError(HttpStatusCodeException e) {
        String body = e.getResponseBodyAsString();
        try {
            // Graph errors sit under a top-level error object; a missing node reads as empty
            // instead of throwing.
            JsonNode error = objectMapper.readTree(body).path("error");
            // Prefers error_user_msg, then message, then an empty string.
            String message = error.path("error_user_msg").asText(error.path("message").asText(""));
            if (!message.isBlank()) {
                int code = error.path("code").asInt(0);
                // A positive code is prefixed, e.g. code 100 with message "Invalid parameter"
                // gives "#100 Invalid parameter".
                return code > 0 ? "#" + code + " " + message : message;
            }
        } catch (Exception ignored) {
            // corps non JSON
        }
        // Without a usable JSON message the raw body is returned; an empty body gives a
        // status-only text, e.g. HTTP 502 gives "Erreur WhatsApp (HTTP 502).".
        return body == null || body.isBlank() ? "Erreur WhatsApp (HTTP " + e.getStatusCode().value() + ")." : body;
    }

    private static String trim(String value) {
        // Null-safe trim, so the blank checks in sender() never see null.
        return value == null ? "" : value.trim();
    }
}
