/*
 * Runs the flows that call outside servers against stub servers. It checks each call both from the
 * app's response and from what the stub recorded. WhatsApp tests create a structure, a client and
 * a WhatsApp account through the API, then send or receive messages. The AI test sends a message
 * first so that the client has history to analyse. Registration tests create payment links and
 * confirm them; the deposit becomes paid only after the stub's test route completes it. The email
 * test reads the SMTP stub's Maildir. Stub records build up across tests, so every lookup matches
 * on a random value made by the test itself.
 */
package com.pelralio.suite.store.messaging;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.IntegrationTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The flows that call outside servers, run against the stand-ins of stubs/ (started by
 * {@code bash stubs/start.sh}; ports from application.properties). Each test reads back what the
 * stand-in received: {@code GET /_records} on 8091/8092/8093, the Maildir of the SMTP stand-in
 * (STUBS_MAILDIR, default stubs/data/mail). A stand-in that does not answer fails the test.
 */
class OutsideServicesFlowTest extends IntegrationTest {

    /**
     * One mapper builds request bodies and parses both app and stub responses; the `HttpClient`
     * talks to the stubs directly, outside `MockMvc`.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * This is the same property the app reads, so the signature computed here is the one the
     * webhook checks.
     */
    @Value("${messaging.whatsapp.app-secret:}")
    String appSecret;

    @Test
    void crmWhatsAppTextReachesGraphStandIn() throws Exception {
        // Order of ids: structureId, clientId, phoneAccountId, local phone.
        String[] ids = structureClientAndAccount();
        String text = "Votre commande " + UUID.randomUUID() + " est prête.";
        JsonNode sent = sendText(ids[0], ids[1], text);

        assertThat(sent.path("sentOk").asInt()).isEqualTo(1);
        // The send goes to a path built from the account's phone account id; the random text picks
        // out this test's record among all those recorded.
        JsonNode rec = find(stub(8092, "POST", "/" + ids[2] + "/messages", null),
                r -> text.equals(r.at("/body/text/body").asText()));
        // The client was saved as "+237" plus the local number; the recipient is the same digits
        // without the plus.
        assertThat(rec.at("/body/to").asText()).isEqualTo("237" + ids[3]);
        assertThat(sent.at("/deliveries/0/providerMessageId").asText()).startsWith("wamid.");
    }

    @Test
    void signedWebhookPostIsStoredInTheClientsConversation() throws Exception {
        String[] ids = structureClientAndAccount();
        String text = "Bonjour " + UUID.randomUUID();
        // The nested map copies the webhook shape: phone_number_id points to the account, and
        // "from" is the client's number without a plus, so the message is filed under that client.
        String body = JSON.writeValueAsString(Map.of("entry", List.of(Map.of("changes", List.of(Map.of("field", "messages",
                "value", Map.of("metadata", Map.of("phone_number_id", ids[2]), "messages", List.of(Map.of("from", "237" + ids[3],
                        "id", "wamid." + UUID.randomUUID(), "type", "text", "text", Map.of("body", text))))))))));
        Mac mac = Mac.getInstance("HmacSHA256");
        // The app secret is the HMAC-SHA256 key.
        mac.init(new SecretKeySpec(appSecret.getBytes(UTF_8), "HmacSHA256"));

        // The signature is taken over the exact bytes of the body string that is sent, so the JSON
        // must not be serialised again between signing and posting.
        call(post("/messages/whatsapp/webhook").contentType(MediaType.APPLICATION_JSON).content(body)
                .header("X-Hub-Signature-256", "sha256=" + HexFormat.of().formatHex(mac.doFinal(body.getBytes(UTF_8)))), null);

        JsonNode conversation = json(call(get("/api/crm-whatsapp/conversation").param("structureId", ids[0]).param("clientId", ids[1]), null));
        // The message read back is marked IN, that is, received from the client.
        assertThat(find(conversation, m -> text.equals(m.path("body").asText())).path("direction").asText()).isEqualTo("IN");
    }

    @Test
    void aiClientAnalysisAsksOpenAiStandInAndStoresItsAnswer() throws Exception {
        String[] ids = structureClientAndAccount();
        String text = "Le devis " + UUID.randomUUID() + " est envoyé.";
        // The sent message puts the random text into the client's history, which the analysis then
        // passes on.
        sendText(ids[0], ids[1], text);

        JsonNode client = json(call(post("/api/client/" + ids[1] + "/ai-analyze"), null));

        // The text is looked for in the second chat message of the request the app sent to the
        // completions endpoint.
        JsonNode rec = find(stub(8093, "POST", "/v1/chat/completions", null),
                r -> r.at("/body/messages/1/content").asText().contains(text));
        assertThat(rec.at("/body/model").asText()).isNotBlank();
        assertThat(client.path("aiSummary").asText()).contains(text);
        // A non-null analysis time shows the result was stored on the client, not only returned.
        assertThat(client.path("aiLastAnalyzedAt").isNull()).isFalse();
    }

    @Test
    void registrationPaymentLinkStaysUnpaidOnStatusCheck() throws Exception {
        JsonNode history = register("DIRECT_PAYMENT", phone());
        String id = history.path("id").asText();

        assertThat(history.path("paymentStatus").asText()).isEqualTo("PENDING");
        assertThat(history.path("paiementUrl").asText()).endsWith("/pay/" + id);
        // The app's payment-link request is matched by orderId, which carries the history's
        // apiObjetId.
        JsonNode link = find(stub(8091, "POST", "/api/transactions/payment-link", null),
                r -> history.path("apiObjetId").asText().equals(r.at("/body/orderId").asText()));
        // The amount sent to the payment provider is the same as the amount stored, and it is
        // above zero.
        assertThat(link.at("/body/amount").asDouble()).isEqualTo(history.path("amount").asDouble()).isPositive();

        // Confirming asks the payment provider about the deposit, but the deposit has not been
        // completed, so the status stays PENDING and no licence is issued.
        JsonNode checked = confirmPayment(id);
        assertThat(checked.path("paymentStatus").asText()).isEqualTo("PENDING");
        assertThat(checked.path("licenceKey").asText()).isEmpty();
        // The status check reached the provider with the payment history id as depositId.
        find(stub(8091, "GET", "/api/deposits", null), r -> id.equals(r.at("/query/depositId").asText()));
    }

    @Test
    void onlyTheStandInTestCallMarksTheDepositPaid() throws Exception {
        String id = register("DIRECT_PAYMENT", phone()).path("id").asText();

        // The stub's test route marks the deposit with this id as completed; `stub()` returns its
        // reply because a body is given.
        stub(8091, "POST", "/_test/deposits/" + id + "/complete", "{\"phoneNumber\":\"237690000002\"}");

        JsonNode checked = confirmPayment(id);
        assertThat(checked.path("paymentStatus").asText()).isEqualTo("SUCCEEDED");
        // Once the check sees the deposit completed, the payment succeeds and a licence key is
        // issued.
        assertThat(checked.path("licenceKey").asText()).startsWith("SUITE-");
    }

    @Test
    void resendLicenceEmailArrivesAtSmtpStandIn() throws Exception {
        String phone = phone();
        register("TRIAL", phone);
        // A random recipient makes this mail the only one in the Maildir sent to that address.
        String to = "flows-" + UUID.randomUUID() + "@example.com";

        // Resending needs the phone and password of the TRIAL account just registered.
        call(post("/api/register/resend-licence-email"),
                Map.of("phone", phone, "password", "secret123", "email", to));

        // Delivered mails that have not yet been read sit in the Maildir's "new" subfolder.
        Path maildir = Path.of(System.getenv().getOrDefault("STUBS_MAILDIR", "stubs/data/mail"), "new");
        try (Stream<Path> files = Files.list(maildir)) {
            // `orElseThrow` fails the test when no file carries the expected To header.
            String mail = files.map(OutsideServicesFlowTest::read).filter(m -> m.contains("To: " + to)).findFirst().orElseThrow();
            // The subject is a MIME encoded-word, so only its start is compared.
            assertThat(mail).contains("From: noreply@localhost").contains("Subject: =?UTF-8?Q?Bienvenue_sur_Duka360");
        }
    }

    /* ── helpers ─────────────────────────────────────────────── */

    /** {structureId, clientId, phoneAccountId, local phone} with a complete WhatsApp account. */
    private String[] structureClientAndAccount() throws Exception {
        String structureId = UUID.randomUUID().toString();
        String clientId = UUID.randomUUID().toString();
        // Random bounds give a 12-digit phone account id and a 9-digit local number starting with
        // 69, so parallel data does not clash.
        String phoneId = String.valueOf(ThreadLocalRandom.current().nextLong(100_000_000_000L, 999_999_999_999L));
        String local = "69" + ThreadLocalRandom.current().nextInt(1_000_000, 9_999_999);
        call(post("/api/structure"), Map.of("id", structureId, "apiObjetId", structureId, "name", "Boutique flows"));
        call(post("/api/client"), Map.of("id", clientId, "structureId", structureId,
                "nomComplet", "Awa Diallo", "telephone", "+237" + local));
        // The account gets a phone account id, an account id and a token, so sends and incoming
        // webhooks can both resolve it.
        call(put("/api/crm-whatsapp/account"), Map.of("structureId", structureId, "phoneAccountId", phoneId,
                "accountId", "waba" + phoneId, "token", "EAA-flows-test-token"));
        return new String[] {structureId, clientId, phoneId, local};
    }

    private JsonNode sendText(String structureId, String clientId, String text) throws Exception {
        return json(call(post("/api/crm-whatsapp/send"), Map.of("structureId", structureId, "clientId", clientId, "body", text)));
    }

    private JsonNode register(String mode, String phone) throws Exception {
        Map<String, Object> payload = Map.of(
                "step1Data", Map.of("businessType", Map.of("id", "boutique", "name", "Boutique")),
                "step2Data", Map.of("subscriptionMode", mode, "durationMonths", 3, "numberOfStructures", 1, "numberOfUsers", 2),
                "step3Data", Map.of(
                        "userInfo", Map.of("firstName", "Flo", "lastName", "Ws", "phone", phone,
                                "email", "owner@example.com", "password", "secret123"),
                        "companyInfo", Map.of("companyName", "Flows SARL"),
                        "addressInfo", Map.of("street", "Rue 1", "city", "Douala", "country", "Cameroun")),
                "metadata", Map.of("countryCode", "CM", "callingCode", "237", "packageName", "com.suite.duka"));
        // The response is the payment history created for the registration: its id, status, amount
        // and payment URL.
        return json(call(post("/api/register/complete"), payload));
    }

    private JsonNode confirmPayment(String id) throws Exception {
        return json(call(post("/api/register/confirm-payment").param("paymentHistoryId", id), null));
    }

    private static String phone() {
        // Eight random digits after the prefix, so each registration uses a new phone.
        return "+2376" + ThreadLocalRandom.current().nextInt(10_000_000, 99_999_999);
    }

    /** Calls the endpoint with a JSON body and expects 2xx. */
    private MvcResult call(MockHttpServletRequestBuilder request, Object body) throws Exception {
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
        }
        MvcResult result = mvc.perform(request).andReturn();
        assertThat(result.getResponse().getStatus()).as(result.getResponse().getContentAsString()).isBetween(200, 299);
        return result;
    }

    private static JsonNode json(MvcResult result) throws Exception {
        return JSON.readTree(result.getResponse().getContentAsByteArray());
    }

    /** GET records of a stand-in filtered on path (method given), or a POST to it when a body is given. */
    private static JsonNode stub(int port, String method, String path, String body) throws Exception {
        // Without a body the URI asks `/_records` for the given path; with a body the path itself
        // is the target.
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + (body == null ? "/_records?path=" + path : path)));
        if (body != null) {
            req.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json");
        }
        HttpResponse<String> resp = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
        assertThat(resp.statusCode()).as(resp.body()).isEqualTo(200);
        JsonNode out = JSON.readTree(resp.body());
        if (body != null) {
            return out;
        }
        // The stub filters by path only, so requests with other methods are dropped here.
        JsonNode[] kept = StreamSupport.stream(out.spliterator(), false).filter(r -> method.equals(r.path("method").asText())).toArray(JsonNode[]::new);
        // The filtered records are turned back into a JSON array, so `find` can use them like the
        // stub's own output.
        return JSON.valueToTree(kept);
    }

    private static JsonNode find(JsonNode records, java.util.function.Predicate<JsonNode> match) {
        // `reduce((a, b) -> b)` keeps the last matching record in the list; an empty result throws
        // an `AssertionError` that shows all the records.
        return StreamSupport.stream(records.spliterator(), false).filter(match).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError("no matching record in " + records));
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            // An unreadable file counts as empty text, so it fails the To filter instead of ending
            // the stream with an exception.
            return "";
        }
    }
}
