/*
 * Checks the financial dashboards and the e-mailed PDF report against sales and storefront orders
 * made within the test. Every test registers a shop of its own, so the figures count only that
 * test's data. The request helper builds the common dashboard body: the shop's structure,
 * apiObjetId and a window from one day before to one day after now. JSON calls go through
 * ShopFixture. The PDF tests send multipart requests on MockMvc directly, and one of them sends a
 * bearer token that ApiJwtService issues for another shop's user.
 */
package com.pelralio.suite.store.stats;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.ShopFixture;
import com.pelralio.suite.store.config.security.api.ApiJwtService;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

/** Financial dashboards the apps read (/api/stats-datas), with the storefront section, and the e-mailed report. */
class StatsJobsTest extends IntegrationTest {

    /**
     * Issues tokens for a chosen user, so a request can be sent as the owner of a different shop.
     */
    @Autowired
    private ApiJwtService apiJwtService;

    @Test
    void dashboardCountsSaleStockAndStorefrontOrders() throws Exception {
        // A fresh shop per test keeps earlier sales out of the totals.
        ShopFixture shop = ShopFixture.register(mvc);
        // The structure is read, given the MON_SITE plug-in key and written back whole with PUT
        // before the storefront is used.
        ObjectNode structure = (ObjectNode) shop.call(GET, "/api/structure/" + shop.structureId, null, 200);
        structure.putArray("plugInsKeys").add("MON_SITE");
        shop.call(PUT, "/api/structure/" + shop.structureId, structure, 200);
        // Flagged availableOnWeb so the storefront order below can list it; 10 units in stock.
        String product = shop.product("Savon", 10, Map.of("availableOnWeb", true));

        // Two sold at 150 (bought at 100), 200 paid now, 100 still owed.
        ObjectNode sale = shop.sale(product, 2, "NON_PAYE");
        ((ObjectNode) sale.get("pannier")).put("resteApayer", 100).put("montantRecu", 200);
        ((ObjectNode) sale.at("/selectedTransactions/0")).put("montant", 200);
        // Stored as NON_PAYE with 200 received out of 300.
        shop.call(POST, "/api/vente/process-payment", sale, 201);
        String slug = shop.call(GET, "/api/storefront/" + shop.structureId + "/slug", null, 200).get("slug").asText();
        // A storefront order of one unit, to be paid in the shop (MAGASIN).
        shop.call(POST, "/boutique/" + slug + "/orders", Map.of("clientPhone", "+237699000000", "paymentMode", "MAGASIN",
                "lignes", List.of(Map.of("id", product, "quantite", 1))), 200);

        JsonNode stats = shop.call(POST, "/api/stats-datas/financial", request(shop), 200);
        // Turnover is what was billed, 2 × 150 = 300, whatever has been paid.
        assertThat(stats.get("chiffreDaffaire").asDouble()).isEqualTo(300);
        assertThat(stats.get("totalTransactions").asDouble()).isEqualTo(200);
        assertThat(stats.get("impayeTotal").asDouble()).isEqualTo(100);
        // The 200 paid is grouped under its payment type, ESPECE.
        assertThat(stats.at("/payementTypeStats/ESPECE").asDouble()).isEqualTo(200);
        // Margin is (150 − 100) × 2 = 100.
        assertThat(stats.get("margeTheorique").asDouble()).isEqualTo(100);
        // 10 − 2 sold = 8; the storefront order does not lower this count.
        assertThat(stats.get("qteArticles").asDouble()).isEqualTo(8);
        assertThat(stats.at("/produitLePlusVenduList/0/quantite").asDouble()).isEqualTo(2);
        assertThat(stats.at("/storefrontReport/recues").asInt()).isEqualTo(1);
        // The storefront order is counted at 1 × 150 under its payment mode.
        assertThat(stats.at("/storefrontReport/parModePaiement/0/amount").asDouble()).isEqualTo(150);
        // This shop has no restaurant section, so restoReport is null.
        assertThat(stats.get("restoReport").isNull()).isTrue();

        // Details over the same window list the one invoice and an empty list of invoice lines.
        JsonNode details = shop.call(POST, "/api/stats-datas/financial/details", request(shop), 200);
        assertThat(details.get("facturesList")).hasSize(1);
        assertThat(details.get("factureEquipementsList")).isEmpty();
    }

    @Test
    void productReportGivesADrinkSoldUnderTwoLineNamesEachLinesQuantity() throws Exception {
        ShopFixture shop = ShopFixture.register(mvc);
        // The product is created with the BOISSON type.
        String drink = shop.product("Biere", 10, Map.of("equipementType", "BOISSON"));
        // Two sales of 2 and 3 units, with each line renamed "Biere 2" and "Biere 3".
        for (int qty : new int[] {2, 3}) {
            ObjectNode sale = shop.sale(drink, qty, "PAYE");
            ((ObjectNode) sale.at("/pannier/equipements/0")).put("equipementType", "BOISSON").put("name", "Biere " + qty);
            shop.call(POST, "/api/vente/process-payment", sale, 201);
        }

        // Window from yesterday to tomorrow in UTC, sorted by quantity in ascending order.
        JsonNode report = shop.call(GET, "/api/facture/produit-stats?structureId=" + shop.structureId
                + "&startDate=" + OffsetDateTime.now(ZoneOffset.UTC).minusDays(1) + "&endDate="
                + OffsetDateTime.now(ZoneOffset.UTC).plusDays(1) + "&sortBy=quantite&isAscending=true", null, 200);
        // Two entries, 2 then 3, instead of one of 5: each line name keeps its own row.
        assertThat(report.get("content").findValues("quantite")).extracting(JsonNode::asDouble).containsExactly(2.0, 3.0);
    }

    @Test
    void savedStatsGiveTodaysStockForARangeEndingLater() throws Exception {
        ShopFixture shop = ShopFixture.register(mvc);
        shop.product("Savon", 10, Map.of()); // 10 in stock, sold at 150

        // The end of the range lies 5 days in the future.
        ObjectNode range = request(shop).put("endDate", OffsetDateTime.now().plusDays(5).toString());
        JsonNode stats = shop.call(POST, "/api/stats-datas/financial/get", range, 200);
        // 10 units × 150 = 1500, the stock value at today's sale price.
        assertThat(stats.get("compareStock").asDouble()).isEqualTo(1500);
    }

    @Test
    void dashboardRequestsAreCheckedBeforeAnyQuery() throws Exception {
        ShopFixture shop = ShopFixture.register(mvc);
        // The start of the window lies after its end.
        ObjectNode reversed = request(shop).put("startDate", OffsetDateTime.now().plusDays(1).toString())
                .put("endDate", OffsetDateTime.now().minusDays(1).toString());
        // The reversed window is refused with 400.
        shop.call(POST, "/api/stats-datas/financial", reversed, 400);
        // An empty structureId is refused in the same way on the overview endpoint.
        shop.call(POST, "/api/stats-datas/financial/overview", request(shop).put("structureId", ""), 400);
        // Several structures at once need the user whose rights are checked on each.
        ObjectNode multi = request(shop);
        // The second structure belongs to a newly registered shop.
        multi.putArray("structureIds").add(shop.structureId).add(ShopFixture.register(mvc).structureId);
        shop.call(POST, "/api/stats-datas/financial", multi, 400);
    }

    @Test
    void pdfReportGoesOnlyToConfiguredAddresses() throws Exception {
        ShopFixture shop = ShopFixture.register(mvc);
        // A small file that holds only a PDF header line is enough for these checks.
        MockMultipartFile pdf = new MockMultipartFile("file", "rapport.pdf", "application/pdf", "%PDF-1.4".getBytes());
        // With no report addresses set on the structure, the request is refused and the reply says
        // so.
        mvc.perform(multipart("/api/stats-datas/send-pdf-stats").file(pdf).param("structureId", shop.structureId))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Aucun email de rapport configure pour la structure"));
        ObjectNode structure = (ObjectNode) shop.call(GET, "/api/structure/" + shop.structureId, null, 200);
        // emailsRapport is stored as a JSON array inside a string.
        shop.call(PUT, "/api/structure/" + shop.structureId, structure.put("emailsRapport", "[\"gerant@example.com\"]"), 200);
        // Without the file part, the request is refused even though an address is now set.
        mvc.perform(multipart("/api/stats-datas/send-pdf-stats").param("structureId", shop.structureId))
                .andExpect(status().isBadRequest());
        // With both an address and a file, the report is sent and the reply confirms it.
        mvc.perform(multipart("/api/stats-datas/send-pdf-stats").file(pdf).param("structureId", shop.structureId))
                .andExpect(status().isOk()).andExpect(jsonPath("$.message").value("Rapport PDF envoye par email"));
    }

    @Test
    void pdfReportIsSentOnlyForTheUsersOwnShop() throws Exception {
        ShopFixture mine = ShopFixture.register(mvc);
        ShopFixture other = ShopFixture.register(mvc);
        ObjectNode structure = (ObjectNode) other.call(GET, "/api/structure/" + other.structureId, null, 200);
        other.call(PUT, "/api/structure/" + other.structureId, structure.put("emailsRapport", "[\"gerant@example.com\"]"), 200);
        MockMultipartFile pdf = new MockMultipartFile("file", "rapport.pdf", "application/pdf", "%PDF-1.4".getBytes());

        // mine's token asks for a report on other's structure and gets 403, even though other has
        // an address set.
        mvc.perform(multipart("/api/stats-datas/send-pdf-stats").file(pdf).param("structureId", other.structureId)
                        .header("Authorization", "Bearer " + apiJwtService.issueTokenPair(mine.userId).accessToken()))
                .andExpect(status().isForbidden());
    }

    /**
     * Shared dashboard body; the dates use OffsetDateTime's ISO text, so callers can change a
     * field with put.
     */
    private static ObjectNode request(ShopFixture shop) {
        return ShopFixture.JSON.createObjectNode().put("structureId", shop.structureId).put("apiObjetId", shop.apiObjetId)
                .put("startDate", OffsetDateTime.now().minusDays(1).toString())
                .put("endDate", OffsetDateTime.now().plusDays(1).toString());
    }
}
