/*
 * Test helper that builds a fresh shop through the HTTP API with MockMvc and then sends requests
 * on its behalf, failing the test when a status differs from the expected one. register creates
 * the account. The private constructor reads the user, structure and apiObjetId from the first
 * account, then immediately creates a counter client, so every fixture already holds one client.
 * product, sale and openExercice build bodies tied to those ids. All requests go through call,
 * which checks the status and parses the reply.
 */
package com.pelralio.suite.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

/**
 * A shop set up as the point-of-sale apps do it: registration (TRIAL) and licence activation give
 * the user and structure, then a client and products are created through the API.
 */
public final class ShopFixture {

    /**
     * A single shared mapper both builds request bodies and parses replies.
     */
    public static final ObjectMapper JSON = new ObjectMapper();

    private final MockMvc mvc;
    public final String userId;
    public final String structureId;
    public final String apiObjetId;
    public final String clientId;

    private ShopFixture(MockMvc mvc, JsonNode user) throws Exception {
        this.mvc = mvc;
        // path(...).asText() gives an empty string instead of throwing when a field is absent.
        this.userId = user.path("id").asText();
        this.structureId = user.path("structureId").asText();
        this.apiObjetId = user.path("apiObjetId").asText();
        this.clientId = call(HttpMethod.POST, "/api/client",
                Map.of("structureId", structureId, "apiObjetId", apiObjetId, "nomComplet", "Client comptoir"), 201)
                .path("id").asText();
    }

    public static ShopFixture register(MockMvc mvc) throws Exception {
        // "69" followed by eight random digits gives a ten-character phone, making clashes between
        // runs on the same database unlikely. The upper bound of nextLong is exclusive.
        String phone = "69" + ThreadLocalRandom.current().nextLong(10_000_000L, 99_999_999L);
        String payload = """
                {"step1Data":{"businessType":{"id":"commerce","name":"Commerce"}},
                 "step2Data":{"subscriptionMode":"TRIAL","numberOfStructures":1,"numberOfUsers":1},
                 "step3Data":{"userInfo":{"firstName":"Ana","lastName":"Test","phone":"%s","password":"secret123"},
                   "companyInfo":{"companyName":"Boutique test","tva":0},
                   "addressInfo":{"street":"Rue 1","city":"Douala","country":"CM"}},
                 "metadata":{"countryCode":"CM","callingCode":"237"}}""".formatted(phone);
        // The licence key returned by registration is required for activation; both calls expect
        // 200.
        String licence = call(mvc, HttpMethod.POST, "/api/register/complete", payload, 200).path("licenceKey").asText();
        JsonNode account = call(mvc, HttpMethod.POST, "/api/register/validate-licence-and-create-account",
                Map.of("licenceKey", licence, "phone", phone, "password", "secret123"), 200);
        // Only the first entry of userAccountList is used; this registration asks for a single
        // user.
        return new ShopFixture(mvc, account.path("userAccountList").get(0));
    }

    /** A product bought at 100 and sold at 150 (50 % margin, no VAT); extra fields may be added. */
    public String product(String name, double stock, Map<String, Object> extra) throws Exception {
        // The random 8-character suffix keeps product names distinct. Price 100 and margin 50 are
        // the values sale() repeats for its line.
        ObjectNode body = JSON.createObjectNode().put("structureId", structureId).put("apiObjetId", apiObjetId)
                .put("name", name + " " + UUID.randomUUID().toString().substring(0, 8))
                .put("equipementType", "PRODUIT").put("prix", 100).put("margeProduit", 50)
                .put("qteRestante", stock).put("qteInitial", stock);
        // Extra entries are set after the defaults, so a key such as "prix" replaces the default.
        // extra must not be null; an empty map adds nothing.
        extra.forEach((k, v) -> body.set(k, JSON.valueToTree(v)));
        return call(HttpMethod.POST, "/api/equipement?employerId=" + userId, body, 201).path("id").asText();
    }

    public double stock(String productId) throws Exception {
        return call(HttpMethod.GET, "/api/equipement/" + productId, null, 200).path("qteRestante").asDouble();
    }

    /** The body the till sends to /api/vente/process-payment: qty units at 150, paid in cash. */
    public ObjectNode sale(String productId, double qty, String status) {
        // The total assumes the unit price of 150. Two units give 300, which is sent as the total,
        // the total before tax, the amount received and the cash transaction, with nothing left to
        // pay.
        double total = qty * 150;
        ObjectNode sale = JSON.createObjectNode();
        ObjectNode pannier = sale.putObject("pannier").put("structureId", structureId).put("apiObjetId", apiObjetId)
                .put("clientId", clientId).put("vendeurId", userId).put("montantTotal", total)
                .put("montantTotalHt", total).put("resteApayer", 0).put("montantRecu", total).put("remise", 0)
                .put("factureStatus", status);
        pannier.putArray("payementTypes").add("ESPECE");
        // The basket line repeats price 100, margin 50 and custom price 150, so it matches a
        // product made by product().
        pannier.putArray("equipements").addObject().put("id", productId).put("structureId", structureId)
                .put("equipementType", "PRODUIT").put("prix", 100).put("margeProduit", 50).put("costumPrix", 150)
                .put("qteSelectionne", qty);
        sale.putArray("selectedTransactions").addObject().put("montant", total).put("payementType", "ESPECE");
        // The same status is written to both the basket and the invoice.
        sale.putObject("factureToInsert").put("apiObjetId", apiObjetId).put("clientId", clientId)
                .put("vendeurId", userId).put("factureStatus", status).putObject("depositaire").put("id", userId);
        sale.put("employerId", userId);
        return sale;
    }

    /** Opens the current calendar year as accounting period, through /api/compta/exercices. */
    public String openExercice() throws Exception {
        int year = LocalDate.now().getYear();
        // The period runs from the first to the last day of the current year, sent as ISO dates;
        // this endpoint answers 200.
        return call(HttpMethod.POST, "/api/compta/exercices?structureId=" + structureId, Map.of("nom", "Exercice " + year,
                "dateDebut", LocalDate.of(year, 1, 1).toString(), "dateFin", LocalDate.of(year, 12, 31).toString()), 200)
                .path("id").asText();
    }

    public JsonNode call(HttpMethod method, String url, Object body, int status) throws Exception {
        return call(mvc, method, url, body, status);
    }

    public static JsonNode call(MockMvc mvc, HttpMethod method, String url, Object body, int status) throws Exception {
        var req = request(method, url);
        if (body != null) {
            // A String body is sent unchanged, so raw JSON text works; any other object is
            // serialized with JSON. With no body, no content type is set.
            req.contentType(MediaType.APPLICATION_JSON)
                    .content(body instanceof String s ? s : JSON.writeValueAsString(body));
        }
        MvcResult res = mvc.perform(req).andReturn();
        String text = res.getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The failure message carries the method, the URL and the response text, so a wrong status
        // shows what the server replied.
        assertEquals(status, res.getResponse().getStatus(), method + " " + url + " -> " + text);
        // Only a body starting with '{' or '[' is parsed. Anything else, including an empty body,
        // comes back as a TextNode of the raw text.
        return text.startsWith("{") || text.startsWith("[") ? JSON.readTree(text) : TextNode.valueOf(text);
    }
}
