/*
 * Registers a structure's WhatsApp phone number with the Cloud API through the Graph register
 * endpoint. register loads the enabled account and reuses its stored 6-digit PIN or creates a new
 * one. It saves the PIN through accountService, posts it, and on success marks the phone
 * registered with that same PIN. callRegister counts a success flag, any 2xx status or an
 * already-registered error as success. Other failures become an IllegalArgumentException carrying
 * the Graph error message when one can be read.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.messaging.crm.dto.StructureWhatsAppAccountDtos;
import com.pelralio.suite.store.models.StructureWhatsAppAccount;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
@RequiredArgsConstructor
public class WhatsAppCloudApiPhoneRegisterService {

    /**
     * Base URL of the Graph API, which a property can override. It is read only when a request URL
     * is built.
     */
    @Value("${messaging.whatsapp.graph-v23-url:https://graph.facebook.com/v23.0}")
    private String GRAPH;

    private final StructureWhatsAppAccountService accountService;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Built during construction with fixed timeouts, and it does not depend on any injected value.
     */
    private final RestTemplate rest = graphClient();

    @Transactional
    public StructureWhatsAppAccountDtos.AccountResponse register(String structureId) {
        if (!StringUtils.hasText(structureId)) {
            throw new IllegalArgumentException("structureId requis.");
        }
        StructureWhatsAppAccount account = accountService.requireEnabled(structureId.trim());
        String phoneNumberId = account.getPhoneAccountId().trim();
        String token = account.getAuthToken().trim();
        // The same PIN is saved, posted and finally passed to markPhoneRegistered.
        String pin = resolveOrCreatePin(account);
        // Persister le PIN (même nouveau) avant l'appel Meta.
        accountService.upsert(new StructureWhatsAppAccountDtos.AccountUpsertRequest(
                account.getStructureId(),
                phoneNumberId,
                account.getAccountId(),
                null,
                account.getDisplayPhone(),
                account.isEnabled(),
                pin));

        // HTTP error statuses raise from callRegister instead of returning. This branch only
        // covers a response that came back without an error yet still counted as failed.
        boolean ok = callRegister(phoneNumberId, token, pin);
        if (!ok) {
            throw new IllegalArgumentException(
                    "Échec de l'enregistrement Cloud API Meta (/register). "
                            + "Vérifiez le token, le Phone Number ID et le PIN 2 étapes.");
        }
        return accountService.markPhoneRegistered(structureId.trim(), pin);
    }

    private String resolveOrCreatePin(StructureWhatsAppAccount account) {
        String existing = account.getRegistrationPin();
        // A stored PIN is reused only when it is exactly six digits after trimming; any other
        // value is replaced.
        if (StringUtils.hasText(existing) && existing.trim().matches("\\d{6}")) {
            return existing.trim();
        }
        int n = new SecureRandom().nextInt(1_000_000);
        // Zero-padding always gives six digits, so 4821 becomes 004821.
        return String.format(Locale.ROOT, "%06d", n);
    }

    private boolean callRegister(String phoneNumberId, String token, String pin) {
        String url = GRAPH + "/" + phoneNumberId + "/register";
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("messaging_product", "whatsapp");
        payload.put("pin", pin);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);

        try {
            ResponseEntity<String> response = rest.exchange(
                    url, HttpMethod.POST, new HttpEntity<Map<String, Object>>(payload, headers), String.class);
            String body = response.getBody() != null ? response.getBody() : "";
            JsonNode json = objectMapper.readTree(body.isBlank() ? "{}" : body);
            // Either a true success field or a 2xx status counts, so an empty 2xx body still
            // succeeds. The body is logged cut to 200 characters.
            boolean success = json.path("success").asBoolean(false) || response.getStatusCode().is2xxSuccessful();
            log.info("[WA-REGISTER] phone={} success={} body={}", phoneNumberId, success,
                    body.length() > 200 ? body.substring(0, 200) : body);
            return success;
        } catch (HttpStatusCodeException e) {
            String errBody = e.getResponseBodyAsString();
            // A number that is already registered counts as success, so register goes on to
            // markPhoneRegistered.
            if (isAlreadyRegisteredError(errBody)) {
                log.info("[WA-REGISTER] phone={} déjà enregistré (OK)", phoneNumberId);
                return true;
            }
            log.error("[WA-REGISTER] failed phone={} status={} body={}", phoneNumberId, e.getStatusCode(), errBody);
            throw new IllegalArgumentException(parseGraphError(errBody));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            log.error("[WA-REGISTER] failed phone={}", phoneNumberId, e);
            throw new IllegalArgumentException(
                    StringUtils.hasText(e.getMessage()) ? e.getMessage() : "Erreur /register Meta.");
        }
    }

    private boolean isAlreadyRegisteredError(String body) {
        if (!StringUtils.hasText(body)) {
            return false;
        }
        String lower = body.toLowerCase(Locale.ROOT);
        // This is a plain text search on the lowercased body. The code checks only match compact
        // JSON with no space after the colon.
        return lower.contains("already registered")
                || lower.contains("already been registered")
                || lower.contains("\"code\":133016")
                || lower.contains("\"error_subcode\":133016");
    }

    private String parseGraphError(String body) {
        if (!StringUtils.hasText(body)) {
            return "Erreur Meta Graph API (/register).";
        }
        try {
            // Prefers error.message from the JSON body. Unparseable JSON or a missing message
            // falls back to the raw body cut to 280 characters.
            JsonNode err = objectMapper.readTree(body).path("error");
            String message = err.path("message").asText("");
            if (StringUtils.hasText(message)) {
                return message;
            }
        } catch (Exception ignored) {
        }
        return body.length() > 280 ? body.substring(0, 280) : body;
    }

    private static RestTemplate graphClient() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Timeouts are in milliseconds: 20 seconds to connect and 30 seconds to read.
        factory.setConnectTimeout(20_000);
        factory.setReadTimeout(30_000);
        return new RestTemplate(factory);
    }
}
