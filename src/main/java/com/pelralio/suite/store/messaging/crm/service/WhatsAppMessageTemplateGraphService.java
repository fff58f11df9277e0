/*
 * Wraps the Graph API calls for WhatsApp message templates, flows, header media uploads, template
 * sends, sender checks and template analytics. Each public method resolves the token, and where
 * needed the WABA id, from the account, builds a URL under graphBase(), and calls the shared
 * RestTemplate through postJson or one of the getJson overloads. Graph error bodies are reduced to
 * one readable line by graphErrorMessage and graphErrorFromNode. Most failures surface as
 * IllegalArgumentException carrying that line, while sendTemplate and templateAnalytics report
 * failures in their return value instead. The pooled HTTP client is built once in the constructor
 * and closed on bean destruction.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.messaging.config.WhatsAppConfig;
import com.pelralio.suite.store.models.StructureWhatsAppAccount;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.util.Timeout;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Couche d'accès Graph API Meta pour les templates WhatsApp.
 */
@Slf4j
@Service
public class WhatsAppMessageTemplateGraphService {

  private final WhatsAppConfig config;
  /**
   * Backed by the pooled httpClient below, so every Graph call shares its connections and
   * timeouts.
   */
  private final RestTemplate restTemplate;
  /**
   * Kept as a field only so closeHttpClient can release the pool.
   */
  private final CloseableHttpClient httpClient;
  private final ObjectMapper objectMapper;

  public WhatsAppMessageTemplateGraphService(WhatsAppConfig config, ObjectMapper objectMapper) {
    this.config = config;
    this.objectMapper = objectMapper;
    PoolingHttpClientConnectionManager pooling = new PoolingHttpClientConnectionManager();
    // Caps the pool at 64 connections overall and 32 per host; calls built from graphBase() all
    // target one host, so they share the 32.
    pooling.setMaxTotal(64);
    pooling.setDefaultMaxPerRoute(32);
    // A connect attempt fails after 10 s and a stalled read after 60 s, which bounds how long any
    // Graph call can block a caller.
    pooling.setDefaultConnectionConfig(
        ConnectionConfig.custom()
            .setConnectTimeout(Timeout.ofSeconds(10))
            .setSocketTimeout(Timeout.ofSeconds(60))
            .build());
    this.httpClient =
        HttpClients.custom()
            .setConnectionManager(pooling)
            .evictExpiredConnections()
            .build();
    this.restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
  }

  /**
   * Runs at container shutdown; a failure to close is only logged at debug level and never blocks
   * shutdown.
   */
  @PreDestroy
  public void closeHttpClient() {
    try {
      httpClient.close();
    } catch (IOException ex) {
      log.debug("Fermeture client HTTP Meta: {}", ex.getMessage());
    }
  }

  /** Résultat d'un appel {@code /messages} Graph (success, messageId, error). */
  public record MessagingGraphResult(
      boolean success, String messageId, String error, String requestJson, String responseJson) {

    /**
     * Shorthand for callers that have no request or response JSON to attach; both are left null.
     */
    public MessagingGraphResult(boolean success, String messageId, String error) {
      this(success, messageId, error, null, null);
    }
  }

  /**
   * Follows Graph cursor paging until no next link remains and returns every template as a raw
   * map, so one call may issue several GET requests.
   */
  @SuppressWarnings("unchecked")
  public List<Map<String, Object>> listTemplates(StructureWhatsAppAccount account) {
    String wabaId = requireWabaId(account);
    String token = requireToken(account);
    List<Map<String, Object>> all = new ArrayList<>();
    // build(true) marks the components as already encoded, so the comma-separated field list is
    // passed through as written.
    String url =
        UriComponentsBuilder.fromHttpUrl(graphBase() + "/" + wabaId + "/message_templates")
            .queryParam("fields", "id,name,status,category,language,components,rejected_reason,quality_score,parameter_format")
            .queryParam("limit", 250)
            .build(true)
            .toUriString();
    // Graph returns absolute, already-encoded next links, so each is turned into a URI directly
    // and is not encoded a second time by template expansion.
    while (url != null && !url.isBlank()) {
      Map<?, ?> body = getJson(URI.create(url), token);
      Object data = body.get("data");
      // Pages without a data list, and entries that are not objects, are skipped rather than
      // treated as errors.
      if (data instanceof List<?> list) {
        for (Object item : list) {
          if (item instanceof Map<?, ?> map) {
            all.add(castMap(map));
          }
        }
      }
      // A null result ends the loop when the response has no paging object or no next link.
      url = nextPageUrl(body);
    }
    return all;
  }

  /**
   * Posts the payload unchanged to the WABA's template collection and returns Graph's response
   * map; HTTP errors arrive as IllegalArgumentException from postJson.
   */
  public Map<String, Object> createTemplate(
      StructureWhatsAppAccount account, Map<String, Object> payload) {
    String wabaId = requireWabaId(account);
    String token = requireToken(account);
    String url = graphBase() + "/" + wabaId + "/message_templates";
    return postJson(url, token, payload);
  }

  /**
   * Edits go to the template's own node by its Graph id, so no WABA id is needed here.
   */
  public Map<String, Object> updateTemplate(
      StructureWhatsAppAccount account, String metaTemplateId, Map<String, Object> payload) {
    String token = requireToken(account);
    String url = graphBase() + "/" + metaTemplateId.trim();
    return postJson(url, token, payload);
  }

  /**
   * Same paging loop as listTemplates, applied to the WABA's flows at 100 per page.
   */
  @SuppressWarnings("unchecked")
  public List<Map<String, Object>> listFlows(StructureWhatsAppAccount account) {
    String wabaId = requireWabaId(account);
    String token = requireToken(account);
    List<Map<String, Object>> all = new ArrayList<>();
    String url =
        UriComponentsBuilder.fromHttpUrl(graphBase() + "/" + wabaId + "/flows")
            .queryParam("fields", "id,name,status,categories")
            .queryParam("limit", 100)
            .build(true)
            .toUriString();
    while (url != null && !url.isBlank()) {
      Map<?, ?> body = getJson(URI.create(url), token);
      Object data = body.get("data");
      if (data instanceof List<?> list) {
        for (Object item : list) {
          if (item instanceof Map<?, ?> map) {
            all.add(castMap(map));
          }
        }
      }
      url = nextPageUrl(body);
    }
    return all;
  }

  /**
   * Deletes by template name through a query parameter on the collection, not by id.
   */
  public void deleteTemplate(StructureWhatsAppAccount account, String name) {
    String wabaId = requireWabaId(account);
    String token = requireToken(account);
    String url =
        UriComponentsBuilder.fromHttpUrl(graphBase() + "/" + wabaId + "/message_templates")
            .queryParam("name", name)
            .build(true)
            .toUriString();
    try {
      HttpHeaders headers = authHeaders(token);
      restTemplate.exchange(url, HttpMethod.DELETE, new HttpEntity<>(headers), Map.class);
    } catch (HttpClientErrorException ex) {
      String graphMsg = graphErrorMessage(ex);
      // A Graph message containing "does not exist" in any case counts as success, so deleting a
      // template that is already gone returns quietly.
      if (graphMsg != null && graphMsg.toLowerCase(Locale.ROOT).contains("does not exist")) {
        log.info("Template Meta déjà absent: {}", name);
        return;
      }
      // Any other 4xx becomes an IllegalArgumentException; 5xx responses are not caught here and
      // propagate from RestTemplate.
      throw new IllegalArgumentException(graphMsg != null ? graphMsg : "Suppression Meta impossible.");
    }
  }

  /** Upload session Graph → handle de header média. */
  public String uploadHeaderHandle(
      StructureWhatsAppAccount account, byte[] content, String fileName, String mimeType) {
    // Empty content is rejected before any network call, since the session below declares
    // content.length as the file length.
    if (content == null || content.length == 0) {
      throw new IllegalArgumentException("Fichier header vide.");
    }
    // The upload session is opened under the app id from configuration, not under the account's
    // WABA.
    String appId = config.getAppId();
    if (appId == null || appId.isBlank()) {
      throw new IllegalArgumentException("App ID Meta requis pour uploader un header média.");
    }
    String token = requireToken(account);
    // Missing name or type fall back to a generic binary name and the octet-stream type.
    String name = fileName == null || fileName.isBlank() ? "header.bin" : fileName;
    String type = mimeType == null || mimeType.isBlank() ? "application/octet-stream" : mimeType;
    // build(false) leaves values unencoded; the string then goes through postJson, where
    // RestTemplate expands and encodes the String URL.
    String sessionUrl =
        UriComponentsBuilder.fromHttpUrl(graphBase() + "/" + appId + "/uploads")
            .queryParam("file_name", name)
            .queryParam("file_length", content.length)
            .queryParam("file_type", type)
            .build(false)
            .toUriString();
    // Step one opens a session with an empty JSON body; its id addresses step two.
    Map<String, Object> session = postJson(sessionUrl, token, Map.of());
    Object sessionId = session.get("id");
    if (sessionId == null || sessionId.toString().isBlank()) {
      throw new IllegalArgumentException("Session upload Meta introuvable.");
    }
    // Step two posts the raw bytes to the session node itself.
    String uploadUrl = graphBase() + "/" + sessionId;
    HttpHeaders headers = new HttpHeaders();
    // This request carries the token with the OAuth scheme instead of the Bearer header used by
    // authHeaders.
    headers.set(HttpHeaders.AUTHORIZATION, "OAuth " + token);
    // Offset 0 with the full byte array sends the whole file in one request.
    headers.set("file_offset", "0");
    headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
    ByteArrayResource resource = new ByteArrayResource(content);
    HttpEntity<ByteArrayResource> entity = new HttpEntity<>(resource, headers);
    try {
      ResponseEntity<Map> response =
          restTemplate.exchange(uploadUrl, HttpMethod.POST, entity, Map.class);
      Map<?, ?> body = response.getBody();
      // The handle returned under h is what a template header refers to; without it the upload
      // counts as failed.
      if (body == null || body.get("h") == null) {
        throw new IllegalArgumentException("Handle header Meta manquant.");
      }
      return body.get("h").toString();
    } catch (HttpClientErrorException ex) {
      String graphMsg = graphErrorMessage(ex);
      throw new IllegalArgumentException(graphMsg != null ? graphMsg : "Upload header Meta impossible.");
    }
  }

  /**
   * {@code POST /{phone-number-id}/messages} avec un template.
   * Le résultat porte le {@code wamid} (champ {@code messages[0].id}) ou un message d'erreur Graph.
   */
  @SuppressWarnings("unchecked")
  public MessagingGraphResult sendTemplate(
      StructureWhatsAppAccount account,
      String toPhone,
      String templateName,
      String languageCode,
      List<Map<String, Object>> templateComponents) {
    // requireToken runs before the try block, so a missing token throws here instead of returning
    // a failed result.
    String phoneAccountId = account.getPhoneAccountId();
    String token = requireToken(account);
    String url = graphBase() + "/" + phoneAccountId + "/messages";

    Map<String, Object> template = new LinkedHashMap<>();
    template.put("name", templateName);
    Map<String, Object> language = new LinkedHashMap<>();
    // Blank or null language codes fall back to "fr"; others are trimmed, so " en_US " is sent as
    // en_US.
    language.put("code", languageCode != null && !languageCode.isBlank() ? languageCode.trim() : "fr");
    template.put("language", language);
    // The components key is omitted entirely when there are none, rather than sent as an empty
    // list.
    if (templateComponents != null && !templateComponents.isEmpty()) {
      template.put("components", templateComponents);
    }

    // LinkedHashMap keeps insertion order, so the logged and returned request JSON lists keys in
    // this order.
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("messaging_product", "whatsapp");
    payload.put("recipient_type", "individual");
    payload.put("to", toPhone);
    payload.put("type", "template");
    payload.put("template", template);

    // Serialized before sending so that the exact request is available in the result even when the
    // call fails.
    String requestJson = prettyJson(payload);
    log.info("[WHATSAPP_META] Envoi template\nPOST {}\n{}\n", url, requestJson);

    try {
      Map<String, Object> body = postJson(url, token, payload);
      String responseJson = prettyJson(body);
      log.info("[WHATSAPP_META] Réponse Graph\n{}\n", responseJson);
      // A 2xx body that still holds an error object is reported as a failure with its formatted
      // message.
      if (body.get("error") instanceof Map<?, ?> err) {
        return new MessagingGraphResult(
            false, "", graphErrorFromMap(err), requestJson, responseJson);
      }
      String wamid = "";
      Object messages = body.get("messages");
      // The message id is read only from the first entry of messages; any other shape leaves wamid
      // empty.
      if (messages instanceof List<?> ml && !ml.isEmpty() && ml.get(0) instanceof Map<?, ?> m0) {
        Object idObj = m0.get("id");
        if (idObj != null) {
          wamid = idObj.toString();
        }
      }
      // Success requires a non-blank id, so a 2xx response without messages[0].id is reported as a
      // failure.
      if (wamid.isBlank()) {
        return new MessagingGraphResult(
            false,
            "",
            "Meta n'a pas renvoyé d'identifiant de message.",
            requestJson,
            responseJson);
      }
      return new MessagingGraphResult(true, wamid, null, requestJson, responseJson);
    } catch (IllegalArgumentException ex) {
      log.warn("[WHATSAPP_META] Échec Graph: {}\nRequête:\n{}", ex.getMessage(), requestJson);
      return new MessagingGraphResult(false, "", ex.getMessage(), requestJson, ex.getMessage());
    }
  }

  /**
   * Throws when the phone number id is blank or Graph returns no id for it, which covers a revoked
   * or wrong token as well as a missing configuration.
   */
  @SuppressWarnings("unchecked")
  public void verifySendable(StructureWhatsAppAccount account) {
    String phoneId = account.getPhoneAccountId() == null ? "" : account.getPhoneAccountId().trim();
    if (phoneId.isBlank()) {
      throw new IllegalArgumentException("La configuration WhatsApp API est nécessaire.");
    }
    // Asking only for the id field keeps the check to a minimal read of the phone number node.
    String url = graphBase() + "/" + phoneId + "?fields=id";
    Map<?, ?> body = getJson(url, requireToken(account));
    if (body.get("id") == null) {
      throw new IllegalArgumentException(
          "La configuration WhatsApp API est nécessaire ou le jeton est révoqué.");
    }
  }

  /**
   * Returns Graph's analytics body, or a map with an error key instead of throwing for most
   * failures.
   */
  public Map<String, Object> templateAnalytics(
      StructureWhatsAppAccount account, String metaTemplateId, long startEpoch, long endEpoch) {
    // A blank template id yields an error map without any call to Graph.
    if (metaTemplateId == null || metaTemplateId.isBlank()) {
      return Map.of("error", "Identifiant de modèle Meta manquant.");
    }
    // requireWabaId runs outside the try block, so a missing WABA id still throws.
    String url =
        UriComponentsBuilder.fromHttpUrl(
                graphBase() + "/" + requireWabaId(account) + "/template_analytics")
            .queryParam("start", startEpoch)
            .queryParam("end", endEpoch)
            .queryParam("granularity", "DAILY")
            .queryParam("metric_types", "[\"SENT\",\"DELIVERED\",\"READ\",\"CLICKED\"]")
            .queryParam("template_ids", "[" + metaTemplateId.trim() + "]")
            .build(false)
            .toUriString();
    // Every runtime failure, including a missing token, becomes an error map scoped to template.
    try {
      return castMap(getJson(url, requireToken(account)));
    } catch (RuntimeException ex) {
      String msg = ex.getMessage() == null ? "Statistiques Meta indisponibles." : ex.getMessage();
      return Map.of("error", msg, "scope", "template");
    }
  }

  /**
   * Sends the payload as JSON with a Bearer token and returns the response as a map; an absent
   * body yields an empty immutable map.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> postJson(String url, String token, Map<String, Object> payload) {
    HttpHeaders headers = authHeaders(token);
    headers.setContentType(MediaType.APPLICATION_JSON);
    try {
      ResponseEntity<Map> response =
          restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(payload, headers), Map.class);
      Map<?, ?> body = response.getBody();
      return body == null ? Map.of() : castMap(body);
    } catch (HttpStatusCodeException ex) {
      log.warn(
          "[WHATSAPP_META] Graph HTTP {}\nPOST {}\n{}\n",
          ex.getStatusCode().value(),
          url,
          ex.getResponseBodyAsString());
      // Uses the formatted Graph error when the body has one, otherwise only the status, as in
      // "Erreur WhatsApp (HTTP 500)."
      String graphMsg = graphErrorMessage(ex);
      throw new IllegalArgumentException(
          graphMsg != null
              ? graphMsg
              : "Erreur WhatsApp (HTTP " + ex.getStatusCode().value() + ").");
    }
  }

  /** Expands url as a template, as RestTemplate does for a String url, then fetches it. */
  private Map<?, ?> getJson(String url, String token) {
    return getJson(restTemplate.getUriTemplateHandler().expand(url), token);
  }

  /**
   * Only 4xx responses are wrapped as IllegalArgumentException; the fallback text refers to
   * listing templates whatever the caller.
   */
  private Map<?, ?> getJson(URI uri, String token) {
    try {
      ResponseEntity<Map> response =
          restTemplate.exchange(
              uri, HttpMethod.GET, new HttpEntity<>(authHeaders(token)), Map.class);
      // An empty body yields an empty map, so callers can read keys without null checks.
      return response.getBody() == null ? Map.of() : response.getBody();
    } catch (HttpClientErrorException ex) {
      String graphMsg = graphErrorMessage(ex);
      throw new IllegalArgumentException(
          graphMsg != null ? graphMsg : "Impossible de lister les modèles Meta.");
    }
  }

  /**
   * Returns the next cursor link, or null when paging or next is absent.
   */
  private String nextPageUrl(Map<?, ?> body) {
    Object paging = body.get("paging");
    if (paging instanceof Map<?, ?> p) {
      Object next = p.get("next");
      return next == null ? null : next.toString();
    }
    return null;
  }

  /**
   * Each call gets a fresh header object carrying only Authorization: Bearer with the token.
   */
  private HttpHeaders authHeaders(String token) {
    HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(token);
    return headers;
  }

  /**
   * A blank configured URL falls back to the built-in Graph base and version.
   */
  private String graphBase() {
    String base = config.getApiUrl();
    if (base == null || base.isBlank()) {
      return "https://graph.facebook.com/v18.0";
    }
    // One trailing slash is stripped so that callers can append "/" + id without producing a
    // double slash.
    return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
  }

  /**
   * The account's id, trimmed, takes precedence; the configured account id is used only when the
   * account's is blank or the account is null.
   */
  private String requireWabaId(StructureWhatsAppAccount account) {
    String wabaId = account != null && account.getAccountId() != null ? account.getAccountId().trim() : "";
    if (wabaId.isBlank() && config.getAccountId() != null) {
      wabaId = config.getAccountId().trim();
    }
    if (wabaId.isBlank()) {
      throw new IllegalArgumentException("WABA (account_id) requis pour gérer les modèles WhatsApp Meta.");
    }
    return wabaId;
  }

  /**
   * Only the account supplies the token; there is no fallback to configuration, and a blank value
   * throws.
   */
  private String requireToken(StructureWhatsAppAccount account) {
    String token = account != null && account.getAuthToken() != null ? account.getAuthToken().trim() : "";
    if (token.isBlank()) {
      throw new IllegalArgumentException("Token WhatsApp manquant.");
    }
    return token;
  }

  /**
   * Returns null for an empty body, the formatted error when an error object exists, and the raw
   * body when it is absent or not JSON.
   */
  private String graphErrorMessage(HttpStatusCodeException ex) {
    String body = ex.getResponseBodyAsString();
    if (body == null || body.isBlank()) {
      return null;
    }
    try {
      JsonNode root = objectMapper.readTree(body);
      JsonNode error = root.path("error");
      if (error.isMissingNode() || error.isNull()) {
        return body;
      }
      return graphErrorFromNode(error);
    } catch (Exception ignored) {
      return body;
    }
  }

  /**
   * Formats an error object found in a successful response the same way as one from an HTTP error,
   * falling back to the map's string form.
   */
  private String graphErrorFromMap(Map<?, ?> err) {
    try {
      return graphErrorFromNode(objectMapper.valueToTree(err));
    } catch (Exception ignored) {
      return String.valueOf(err);
    }
  }

  /**
   * Builds "#code message — details", preferring error_user_msg over message; for example code
   * 100, message "Bad", details "Missing name" gives "#100 Bad — Missing name".
   */
  private static String graphErrorFromNode(JsonNode e) {
    String message = e.path("message").asText("");
    String userMsg = e.path("error_user_msg").asText("");
    String details = e.path("error_data").path("details").asText("");
    int code = e.path("code").asInt(0);
    StringBuilder out = new StringBuilder();
    // A missing or zero code adds no prefix.
    if (code > 0) {
      out.append("#").append(code).append(" ");
    }
    if (!userMsg.isBlank()) {
      out.append(userMsg);
    } else if (!message.isBlank()) {
      out.append(message);
    }
    // Details are appended only when not already contained in the text, so repeated wording is not
    // shown twice.
    if (!details.isBlank() && !out.toString().contains(details)) {
      if (out.length() > 0) {
        out.append(" — ");
      }
      out.append(details);
    }
    // When no field yields text, the error node's JSON is returned so the caller never receives an
    // empty message.
    return out.length() == 0 ? e.toString() : out.toString();
  }

  /**
   * Used only for logging and result fields, so a serialization failure falls back to toString
   * instead of failing the send.
   */
  private String prettyJson(Object value) {
    try {
      return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    } catch (Exception ignored) {
      return String.valueOf(value);
    }
  }

  /**
   * An unchecked cast of the same map instance, with no copy and no key check.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> castMap(Map<?, ?> map) {
    return (Map<String, Object>) map;
  }
}
