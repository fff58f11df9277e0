/*
 * Talks to the SuiitePay HTTP API to create a payment link, read a deposit's status, and start or
 * check a PawaPay payout (cashout). Every call sends the same key, secret and application id
 * headers from configured properties through the injected RestTemplate. The payment-link call
 * returns null on any error, while the deposit check lets exceptions reach the caller. The cashout
 * calls read the response as raw text, so interpretCashout can classify error bodies and nested or
 * string-wrapped JSON into an accepted, failed, not-found or unknown CashoutOutcome, and transport
 * failures become unknown.
 */
package com.pelralio.suite.store.payment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.payment.models.PawaPayDepositStatusResponse;
import com.pelralio.suite.store.payment.models.PaymentLinkRequest;
import com.pelralio.suite.store.payment.models.PaymentLinkResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
@RequiredArgsConstructor
@Slf4j
public class PaymentService {

    @Autowired
    private final RestTemplate restTemplate;

    public static final String API_KEY_HEADER = "X-API-Key";
    public static final String APPLICATION_ID_HEADER = "Application-Id";
    public static final String SECRET_KEY_HEADER = "X-Secret-Key";

    /**
     * En-tête secret alternatif, envoyé en plus de {@code X-Secret-Key}.
     */
    public static final String SECRET_KEY_HEADER_ALT = "Secret-Key";

    @Value("${suiite.pay.api.key}")
    private String apiKey;

    @Value("${suiite.pay.api.secret.key}")
    private String secretKey;

    @Value("${suiite.pay.api.application.id}")
    private String applicationId;

    @Value("${suiite.pay.api.base.url}")
    private String suiitePayBaseUrl;

    /**
     * This mapper has default settings and is used only by readJson to parse cashout bodies.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * These are normalised body statuses that give an accepted outcome; a DUPLICATE answer is
     * therefore reported as accepted, not failed.
     */
    private static final Set<String> CASHOUT_ACCEPTED = Set.of(
            "ACCEPTED", "ENQUEUED", "SUBMITTED", "PROCESSING", "COMPLETED", "SUCCESS", "DUPLICATE");

    /**
     * Only these two body statuses fail a payout on their own; other refusals reach failed through
     * an HTTP status of 400 to 499.
     */
    private static final Set<String> CASHOUT_FAILED = Set.of("FAILED", "REJECTED");

    /**
     * Initialise un paiement via l'API de SuiitePay et retourne le lien de paiement
     *
     * @return résultat contenant le lien de paiement, ou null en cas d'erreur
     */
    public PaymentLinkResult getPaymentLink(PaymentLinkRequest request) {

        String url = suiitePayBaseUrl + "/api/transactions/payment-link";

        HttpEntity<PaymentLinkRequest> entity = new HttpEntity<>(request, buildHeaders());

        try {
            System.out.println(url);
            ResponseEntity<PaymentLinkResult> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    entity,
                    PaymentLinkResult.class
            );

            log.info("✅ Réponse de SuiitePay: {}", response.getBody());
            return response.getBody();

        } catch (HttpClientErrorException e) {
            log.error("❌ Erreur SuiitePay: {}", e.getResponseBodyAsString());
            return null;
        } catch (Exception e) {
            log.error("⚠️ Erreur interne: {}", e.getMessage());
            return null;
        }
    }

    public PawaPayDepositStatusResponse checkDepositStatus(String depositId) {
        String url = suiitePayBaseUrl + "/api/deposits/?depositId="+depositId;

        System.out.println(url);
        HttpEntity<Void> entity = new HttpEntity<>(buildHeaders());

        // This call has no try block, so any exception thrown by the exchange goes straight to the
        // caller.
        ResponseEntity<PawaPayDepositStatusResponse> response = restTemplate.exchange(
                url,
                HttpMethod.GET,
                entity,
                PawaPayDepositStatusResponse.class
        );
        System.out.println(response.getBody());
        return response.getBody();
    }

    /**
     * Déclenche le PawaPay payout via le transport SuiitePay ({@code POST /api/payouts}).
     */
    public CashoutOutcome initiateCashout(
            String payoutId,
            String phoneNumber,
            String amount,
            String currency,
            String clientReferenceId,
            String customerMessage) {
        String url = suiitePayBaseUrl + "/api/payouts";

        // LinkedHashMap keeps insertion order in the serialised JSON, e.g. recipient becomes
        // {type: MMO, accountDetails: {phoneNumber: ...}} after the top-level fields.
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("phoneNumber", phoneNumber);

        Map<String, Object> recipient = new LinkedHashMap<>();
        recipient.put("type", "MMO");
        recipient.put("accountDetails", account);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("payoutId", payoutId);
        body.put("amount", amount);
        body.put("currency", currency);
        body.put("clientReferenceId", clientReferenceId);
        body.put("customerMessage", customerMessage);
        body.put("recipient", recipient);

        try {
            ResponseEntity<String> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    new HttpEntity<>(body, buildHeaders()),
                    String.class);
            return interpretCashout(response.getStatusCode().value(), response.getBody(), false);
        } catch (HttpStatusCodeException e) {
            return interpretCashout(e.getStatusCode().value(), e.getResponseBodyAsString(), false);
        } catch (Exception e) {
            log.error("Cashout PawaPay incertain payoutId={}: {}", payoutId, e.getMessage());
            return CashoutOutcome.unknown(e.getMessage());
        }
    }

    public CashoutOutcome checkCashoutStatus(String payoutId) {
        String url = suiitePayBaseUrl + "/api/payouts/" + payoutId + "/status";
        try {
            ResponseEntity<String> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(buildHeaders()),
                    String.class);
            return interpretCashout(response.getStatusCode().value(), response.getBody(), true);
        } catch (HttpStatusCodeException e) {
            // A 404 maps to notFound before the body is read, so even an empty or non-JSON 404
            // gives that outcome.
            if (e.getStatusCode().value() == 404) {
                return CashoutOutcome.notFound();
            }
            return interpretCashout(e.getStatusCode().value(), e.getResponseBodyAsString(), true);
        } catch (Exception e) {
            log.warn("Vérification cashout {} impossible: {}", payoutId, e.getMessage());
            return CashoutOutcome.unknown(e.getMessage());
        }
    }

    /**
     * Classifies a cashout answer in a fixed order: the body status first (NOT_FOUND, then the
     * failed set, then the accepted set), then the HTTP status, then the missing-status cases.
     * Examples: on initiation, 202 with an empty body gives accepted(ACCEPTED), while on a status
     * check, 200 with an empty body gives unknown. A 400 with no status fails on initiation but is
     * unknown on a status check, and a 503 whose body says COMPLETED is accepted because the body
     * is checked first.
     */
    private CashoutOutcome interpretCashout(int httpStatus, String raw, boolean statusCheck) {
        String body = raw == null ? "" : raw;
        String status = extractCashoutStatus(body);
        String provider = extractProvider(body);
        String message = extractFailureMessage(body);
        String normalized = status == null ? "" : status.trim().toUpperCase(Locale.ROOT);

        if ("NOT_FOUND".equals(normalized)) {
            return CashoutOutcome.notFound();
        }
        if (CASHOUT_FAILED.contains(normalized)) {
            return CashoutOutcome.failed(blankTo(message, "Le cashout PawaPay a été refusé."));
        }
        if (CASHOUT_ACCEPTED.contains(normalized)) {
            return CashoutOutcome.accepted(normalized, provider);
        }
        if (httpStatus >= 500 || (statusCheck && httpStatus >= 400 && normalized.isEmpty())) {
            return CashoutOutcome.unknown(blankTo(message, "Réponse PawaPay indisponible."));
        }
        if (httpStatus >= 400) {
            return CashoutOutcome.failed(blankTo(message, "Le cashout PawaPay a été refusé."));
        }
        if (statusCheck && normalized.isEmpty()) {
            return CashoutOutcome.unknown("Statut du cashout illisible.");
        }
        if (!statusCheck && httpStatus >= 200 && httpStatus < 300 && normalized.isEmpty()) {
            return CashoutOutcome.accepted("ACCEPTED", provider);
        }
        // Reached when a status is present but in neither set below HTTP 400, e.g. a 200 with
        // PENDING, or on initiation when a 1xx or 3xx answer has no status.
        return CashoutOutcome.unknown(blankTo(message, "Statut du cashout inconnu."));
    }

    /**
     * data.status wins over the top-level status. A top-level FOUND with no usable data.status
     * yields null rather than FOUND, because data.status was already found empty.
     */
    private String extractCashoutStatus(String raw) {
        JsonNode root = readJson(raw);
        if (root == null) {
            return null;
        }
        JsonNode data = root.get("data");
        String inner = text(data, "status");
        if (inner != null && !inner.isBlank()) {
            return inner;
        }
        String outer = text(root, "status");
        if (outer == null) {
            return null;
        }
        String u = outer.trim().toUpperCase(Locale.ROOT);
        if ("FOUND".equals(u)) {
            return text(data, "status");
        }
        return outer;
    }

    /**
     * Looks for provider at the top level first, then at recipient.accountDetails.provider under
     * data when data is an object, otherwise under the root.
     */
    private String extractProvider(String raw) {
        JsonNode root = readJson(raw);
        if (root == null) {
            return null;
        }
        String direct = text(root, "provider");
        if (direct != null && !direct.isBlank()) {
            return direct;
        }
        JsonNode data = root.get("data") != null && root.get("data").isObject()
                ? root.get("data")
                : root;
        JsonNode recipient = data.get("recipient");
        if (recipient != null && recipient.get("accountDetails") != null) {
            return text(recipient.get("accountDetails"), "provider");
        }
        return null;
    }

    private String extractFailureMessage(String raw) {
        JsonNode root = readJson(raw);
        if (root == null) {
            // A non-JSON body shorter than 240 characters becomes the failure message as it is; a
            // longer one gives null, so callers use their default text.
            return raw != null && raw.length() < 240 ? raw : null;
        }
        String message = text(root, "message");
        if (message != null && !message.isBlank()) {
            return message;
        }
        // failureReason is looked for at the top level, then under data, and its failureMessage is
        // preferred over its failureCode.
        JsonNode reason = root.get("failureReason");
        if (reason == null && root.get("data") != null) {
            reason = root.get("data").get("failureReason");
        }
        if (reason != null) {
            String failureMessage = text(reason, "failureMessage");
            if (failureMessage != null && !failureMessage.isBlank()) {
                return failureMessage;
            }
            return text(reason, "failureCode");
        }
        return null;
    }

    // Lit le JSON, y compris un objet JSON encodé dans une chaîne
    private JsonNode readJson(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        // Only text starting with { or a quote is parsed, so a top-level JSON array or bare number
        // counts as unreadable.
        if (!trimmed.startsWith("{") && !trimmed.startsWith("\"")) {
            return null;
        }
        try {
            JsonNode node = objectMapper.readTree(trimmed);
            // A body that is a JSON string whose content starts with { is parsed a second time to
            // reach the object inside.
            if (node != null && node.isTextual()) {
                String inner = node.asText();
                if (inner != null && inner.trim().startsWith("{")) {
                    return objectMapper.readTree(inner);
                }
            }
            return node;
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(JsonNode node, String field) {
        // A missing field, a JSON null and a blank value all return null. Other values are
        // trimmed, and non-text nodes go through asText, e.g. the number 5 gives "5".
        if (node == null || !node.has(field) || node.get(field).isNull()) {
            return null;
        }
        String value = node.get(field).asText(null);
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static String blankTo(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    // Construction des headers HTTP
    private HttpHeaders buildHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.set(API_KEY_HEADER, apiKey);
        headers.set(SECRET_KEY_HEADER, secretKey);
        headers.set(SECRET_KEY_HEADER_ALT, secretKey);
        headers.set(APPLICATION_ID_HEADER, applicationId);
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return headers;
    }

    /**
     * Résultat du déclenchement ou de la vérification d’un cashout PawaPay.
     */
    public static final class CashoutOutcome {
        private final boolean accepted;
        private final boolean failed;
        private final boolean unknown;
        private final boolean notFound;
        private final String status;
        private final String provider;
        private final String message;

        private CashoutOutcome(
                boolean accepted,
                boolean failed,
                boolean unknown,
                boolean notFound,
                String status,
                String provider,
                String message) {
            this.accepted = accepted;
            this.failed = failed;
            this.unknown = unknown;
            this.notFound = notFound;
            this.status = status;
            this.provider = provider;
            this.message = message;
        }

        public static CashoutOutcome accepted(String status, String provider) {
            return new CashoutOutcome(true, false, false, false, status, provider, null);
        }

        public static CashoutOutcome failed(String message) {
            return new CashoutOutcome(false, true, false, false, "FAILED", null, message);
        }

        public static CashoutOutcome unknown(String message) {
            return new CashoutOutcome(false, false, true, false, null, null, message);
        }

        public static CashoutOutcome notFound() {
            return new CashoutOutcome(false, false, false, true, "NOT_FOUND", null, null);
        }

        public boolean isAccepted() {
            return accepted;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isUnknown() {
            return unknown;
        }

        public boolean isNotFound() {
            return notFound;
        }

        public String provider() {
            return provider;
        }

        public String message() {
            return message;
        }
    }
}
