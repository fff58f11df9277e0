/*
 * Runs the shop's online store end to end through HTTP calls made by `ShopFixture`. The shop
 * configures and publishes its store, exposes products on the web, takes visitor orders at
 * /boutique/{slug}, and then validates and completes them. One test adds a registered payment
 * account and drives the payment sync by hand, before and after the deposit is completed on the
 * stub server on port 8091. Other tests check which orders are refused and that the shop's address
 * still resolves after its settings row is re-keyed to the subscription id. Each test registers
 * its own shop, so order counts start at zero.
 */
package com.pelralio.suite.store.catalogue;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.ShopFixture;
import com.pelralio.suite.store.catalogue.service.StorefrontDukaPaySyncScheduler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The shop sets up its site through /api/storefront; a visitor orders on /boutique/{slug}; the shop handles the
 * order. The Duka Pay test needs the Suite Pay stand-in (stubs/start.sh).
 */
class StorefrontJobsTest extends IntegrationTest {

    /**
     * The sync job is called directly by the test, so payment status changes happen at known
     * points and the test does not wait for a schedule.
     */
    @Autowired
    StorefrontDukaPaySyncScheduler dukaPaySync;

    @Test
    void visitorOrderIsPricedFromCatalogueAndHandledByTheShop() throws Exception {
        // A newly registered shop has no orders, which is why the list and dashboard counts below
        // can be exact.
        ShopFixture shop = ShopFixture.register(mvc);
        String api = "/api/storefront/" + shop.structureId;
        // A random suffix keeps the slug unique across runs, because a slug already held by
        // another shop is refused with 409.
        String slug = "vitrine-" + UUID.randomUUID().toString().substring(0, 8);
        JsonNode config = shop.call(PUT, api + "/config", Map.of("slug", slug, "nomBoutique", "Chez Ana",
                "couleurPrincipale", "#0A7E3C", "paymentModes", List.of("LIVRAISON", "MAGASIN")), 200);
        assertThat(config.get("tenantSlug").asText()).isEqualTo(slug);
        assertThat(config.get("couleurPrincipale").asText()).isEqualTo("#0A7E3C");
        // Publishing returns the brand, taken from the nomBoutique set just above.
        assertThat(shop.call(POST, api + "/publier", null, 200).get("brandName").asText()).isEqualTo("Chez Ana");

        // The product is not offered on the web when created; without the PATCH below the order
        // would be refused like the offline product in orderRefusesWhatTheShopDoesNotSell.
        String product = shop.product("Jus", 20, Map.of());
        shop.call(PATCH, api + "/products/" + product, Map.of("availableOnWeb", true, "prixEnLigne", 180), 200);

        // The visitor's unit price is ignored: the online price of the catalogue is charged.
        JsonNode order = shop.call(POST, "/boutique/" + slug + "/orders", Map.of("clientName", "Paul",
                "clientPhone", "+237699112233", "paymentMode", "LIVRAISON", "notes", "sans sucre",
                "lignes", List.of(Map.of("id", product, "quantite", 2, "prixUnitaire", 1))), 200);
        // 2 items × 180 online price = 360; the visitor's unit price of 1 plays no part.
        assertThat(order.get("montant").asDouble()).isEqualTo(360);
        assertThat(order.at("/lignes/0/prixUnitaire").asDouble()).isEqualTo(180);
        assertThat(order.get("reference").asText()).startsWith("WEB-");

        // The shop-side list is paged; the single order placed above is the first item of content.
        JsonNode list = shop.call(GET, api + "/orders", null, 200);
        assertThat(list.get("totalElements").asInt()).isEqualTo(1);
        String id = list.at("/content/0/id").asText();
        // The order is walked through validation first and then finishing, which marks it paid and
        // records an invoice reference.
        assertThat(shop.call(POST, api + "/orders/" + id + "/valider", null, 200).get("statut").asText()).isEqualTo("VALIDEE");
        JsonNode done = shop.call(POST, api + "/orders/" + id + "/terminer", Map.of("paye", true, "factureReference", "FAC-1"), 200);
        assertThat(done.get("statut").asText()).isEqualTo("TERMINE");
        assertThat(done.get("paye").asBoolean()).isTrue();
        JsonNode dashboard = shop.call(GET, api + "/dashboard", null, 200);
        assertThat(dashboard.get("payees").asInt()).isEqualTo(1);
        // With one paid order of 360, the average basket equals that order's amount.
        assertThat(dashboard.get("panierMoyen").asDouble()).isEqualTo(360);
    }

    /** Needs the Suite Pay stand-in (stubs/start.sh): the payer completes the deposit there. */
    @Test
    void dukaPayOrderBecomesPaidWhenTheDepositCompletes() throws Exception {
        ShopFixture shop = ShopFixture.register(mvc);
        // Registering a payment account is what allows the SUITE_PAY mode; without it the same
        // order gets 409, as the refusal test shows.
        shop.call(POST, "/api/ecommerce/suite-pay/" + shop.structureId + "/register", Map.of("email", "ana@example.com"), 200);
        // No config was saved for this shop, yet the slug endpoint already returns an address
        // usable for ordering.
        String slug = shop.call(GET, "/api/storefront/" + shop.structureId + "/slug", null, 200).get("slug").asText();
        String product = shop.product("Savon", 5, Map.of("availableOnWeb", true));
        JsonNode order = shop.call(POST, "/boutique/" + slug + "/orders", Map.of("clientPhone", "+237699000000",
                "paymentMode", "SUITE_PAY", "lignes", List.of(Map.of("id", product, "quantite", 2))), 200);
        // The payment link ends with the reference the payment provider assigned to the deposit.
        assertThat(order.get("paymentUrl").asText()).endsWith("/pay/" + order.get("suitePayRef").asText());
        assertThat(order.get("cashierAlertSent").asBoolean()).isFalse();

        // The first sync runs while the deposit is still open, so the order must stay unpaid.
        dukaPaySync.syncPendingDukaPay();
        assertThat(paymentStatut(shop, order)).isEqualTo("NON_PAYE");
        // This test-only route on the stub server completes the deposit, as a payer would.
        HttpResponse<String> paid = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:8091/_test/deposits/" + order.get("suitePayRef").asText() + "/complete"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(paid.statusCode()).isEqualTo(200);
        // Only a sync run after the completion moves the order to paid.
        dukaPaySync.syncPendingDukaPay();
        assertThat(paymentStatut(shop, order)).isEqualTo("PAYE");
    }

    /**
     * Reads one order's payment status through the shop's order detail route.
     */
    private static String paymentStatut(ShopFixture shop, JsonNode order) throws Exception {
        return shop.call(GET, "/api/storefront/" + shop.structureId + "/orders/" + order.get("id").asText(), null, 200)
                .get("paymentStatut").asText();
    }

    @Test
    void orderRefusesWhatTheShopDoesNotSell() throws Exception {
        ShopFixture shop = ShopFixture.register(mvc);
        // A second shop supplies a web product that belongs to someone else and a rival claim on
        // the slug.
        ShopFixture other = ShopFixture.register(mvc);
        String slug = shop.call(GET, "/api/storefront/" + shop.structureId + "/slug", null, 200).get("slug").asText();
        String offline = shop.product("Caché", 5, Map.of());
        String foreign = other.product("Ailleurs", 5, Map.of("availableOnWeb", true));
        String online = shop.product("Savon", 5, Map.of("availableOnWeb", true));

        // Each case is refused: a product not on the web, another shop's product, and a quantity
        // of zero.
        order(shop, slug, offline, 1, null, 400);
        order(shop, slug, foreign, 1, null, 400);
        order(shop, slug, online, 0, null, 400);
        // A line with no quantity and a body with no phone are refused as well.
        shop.call(POST, "/boutique/" + slug + "/orders", Map.of("lignes", List.of(Map.of("id", online))), 400);
        // Duka Pay needs a Suite Pay account registered for the shop.
        order(shop, slug, online, 1, "SUITE_PAY", 409);
        // A random slug that no shop holds gives 404.
        order(shop, "nulle-part-" + UUID.randomUUID(), online, 1, null, 404);
        // None of the refused attempts left an order behind.
        assertThat(shop.call(GET, "/api/storefront/" + shop.structureId + "/orders", null, 200)
                .get("totalElements").asInt()).isZero();

        // Another shop cannot take this shop's address.
        other.call(PUT, "/api/storefront/" + other.structureId + "/config", Map.of("slug", slug), 409);
    }

    @Test
    void shopKeepsItsAddressWhenItsSettingsRowIsKeyedBySubscription() throws Exception {
        ShopFixture shop = ShopFixture.register(mvc);
        String api = "/api/storefront/" + shop.structureId;
        String slug = "abo-" + UUID.randomUUID().toString().substring(0, 8);
        shop.call(PUT, api + "/config", Map.of("slug", slug, "nomBoutique", "Chez Ana"), 200);
        // The settings row is moved from the structure id to the structure's subscription id,
        // straight in the database.
        jdbc.update("UPDATE tenant_storefront_settings SET tenant_id = (SELECT abonnement_id FROM structure WHERE id = ?)"
                + " WHERE tenant_id = ?", shop.structureId, shop.structureId);

        // Saving the same slug again succeeds instead of returning 409 as if another shop held it,
        // so the re-keyed row is still found as this shop's own.
        shop.call(PUT, api + "/config", Map.of("slug", slug, "nomBoutique", "Chez Ana 2"), 200);
        assertThat(shop.call(POST, api + "/publier", null, 200).get("brandName").asText()).isEqualTo("Chez Ana 2");
    }

    /**
     * Places an order and passes the expected HTTP status to `shop.call`; with a null mode the
     * paymentMode key is left out.
     */
    private static void order(ShopFixture shop, String slug, String product, int qty, String mode, int status)
            throws Exception {
        // The map is copied into a `HashMap` because `Map.of` is immutable and paymentMode may
        // still need to be added.
        Map<String, Object> body = new HashMap<>(Map.of("clientPhone", "+237699000000",
                "lignes", List.of(Map.of("id", product, "quantite", qty))));
        if (mode != null) {
            body.put("paymentMode", mode);
        }
        shop.call(POST, "/boutique/" + slug + "/orders", body, status);
    }
}
