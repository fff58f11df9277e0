/*
 * Drives the till's sales endpoints through MockMvc via one ShopFixture, then checks both the JSON
 * replies and the rows they leave in the database with jdbc. The lifecycle is per class, so every
 * test shares one shop, one user and one open accounting period. Each test creates its own product
 * or promo code and asserts only on rows keyed by that product's or invoice's id. Sale bodies come
 * from the fixture and are edited in place before being posted. Two tests call FactureService or
 * UniqueIndexMigration directly rather than going through HTTP.
 */
package com.pelralio.suite.store.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.ShopFixture;
import com.pelralio.suite.store.config.UniqueIndexMigration;
import com.pelralio.suite.store.services.FactureService;

import jakarta.persistence.EntityNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

/** Sales as the till runs them: /api/vente, /api/facture, /api/devis, /api/code-promo-client. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SalesJobsTest extends IntegrationTest {

    /**
     * Set once in shop() and shared by every test; its userId, structureId, apiObjetId and
     * clientId fill the request bodies.
     */
    private ShopFixture shop;

    /**
     * Injected so one test can run the migration's init again, the way a server start would.
     */
    @Autowired
    private UniqueIndexMigration uniqueIndexMigration;

    /**
     * Used to call deleteFacture directly, so a repeated delete shows up as an exception instead
     * of an HTTP status.
     */
    @Autowired
    private FactureService factureService;

    @BeforeAll
    void shop() throws Exception {
        shop = ShopFixture.register(mvc);
        shop.openExercice(); // invoice rectification requires an open accounting period
    }

    /**
     * Posts a sale body and expects 201; the reply is the created invoice, carrying id, reference
     * and factureStatus.
     */
    private JsonNode sell(ObjectNode sale) throws Exception {
        return shop.call(POST, "/api/vente/process-payment", sale, 201);
    }

    // ---- jobs ----

    @Test
    void saleWritesInvoiceWithdrawsStockAndRecordsPayment() throws Exception {
        // The second argument is the starting stock, 10 units here, which the later stock
        // assertions count down from.
        String p = shop.product("Savon", 10, Map.of());
        JsonNode facture = sell(shop.sale(p, 2, "PAYE"));
        String id = facture.path("id").asText();

        assertEquals("PAYE", facture.path("factureStatus").asText());
        assertTrue(facture.path("reference").asText().startsWith("FAC-"));
        // The invoice's first line records the 2 units that were sold.
        assertEquals(2.0, shop.call(GET, "/api/facture/" + id + "/equipements", null, 200).get(0).path("qteSelectionne").asDouble());
        // 10 in stock minus the 2 sold leaves 8.
        assertEquals(8.0, shop.stock(p));
        // The withdrawal is logged as a RETRAIT movement whose reason is vente, totalling the 2
        // units.
        assertEquals(2.0, jdbc.queryForObject("SELECT sum(quantite) FROM mouvement_stock WHERE equipement_id = ?"
                + " AND mouvement_type = 'RETRAIT' AND mouvement_raison_type = 'vente'", Double.class, p));
        // queryForObject needs exactly one row, so the sale wrote a single transaction; its 300
        // covers both units, 150 each as the fixture prices them.
        assertEquals(300.0, jdbc.queryForObject("SELECT montant FROM transaction WHERE facture_id = ?", Double.class, id));
    }

    @Test
    void saleWithoutADepositaryIsRecorded() throws Exception {
        String p = shop.product("Bougie", 5, Map.of());
        // path returns a read-only JsonNode view, hence the cast to ObjectNode before removing
        // depositaire from the invoice part of the body.
        ObjectNode sale = shop.sale(p, 1, "PAYE");
        ((ObjectNode) sale.path("factureToInsert")).remove("depositaire");

        assertEquals("PAYE", sell(sale).path("factureStatus").asText());
        // 5 in stock minus the 1 sold leaves 4.
        assertEquals(4.0, shop.stock(p));
    }

    @Test
    void cashDrawerOpensOnceThenCloses() throws Exception {
        // Opening the drawer with a float of 5000 returns the drawer report, whose id is compared
        // when the drawer is closed.
        JsonNode rapport = shop.call(POST, "/api/vente/ouverture-caisse",
                Map.of("userId", shop.userId, "montantFondCaisse", 5000), 201);
        assertEquals(5000.0, rapport.path("montantFondDeCaisse").asDouble());
        // A second opening by the same user while the first is still open is refused with 400.
        shop.call(POST, "/api/vente/ouverture-caisse", Map.of("userId", shop.userId, "montantFondCaisse", 10), 400);
        shop.call(GET, "/api/vente/ouverture-caisse?userId=" + shop.userId + "&structureId=" + shop.structureId, null, 200);
        // queryForObject needs a single fond_caisse row for this seller, so the refused opening
        // wrote nothing and the float is still 5000.
        assertEquals(5000.0, jdbc.queryForObject("SELECT montant_total FROM fond_caisse WHERE vendeur_id = ?",
                Double.class, shop.userId));
        // The 2000 to 2100 window takes in any creation date; the first entry of the page holds
        // the 5000 float.
        assertEquals(5000.0, shop.call(GET, "/api/fond-caisse/date-range?structureId=" + shop.structureId
                + "&startDate=2000-01-01T00:00:00Z&endDate=2100-01-01T00:00:00Z&sortBy=create_at", null, 200)
                .path("content").path(0).path("montantTotal").asDouble());

        // Closing with 5300 counted returns the same report as the opening, now carrying the real
        // amount and a closing date.
        JsonNode ferme = shop.call(POST, "/api/vente/fermeture-caisse", Map.of("userId", shop.userId, "enCaisse", 5300), 200);
        assertEquals(rapport.path("id").asText(), ferme.path("id").asText());
        assertEquals(5300.0, ferme.path("montantReelCaisse").asDouble());
        assertFalse(ferme.path("dateFermetureCaisse").isNull());
        // Once the drawer is closed there is nothing left to close, so the second closing answers
        // 404.
        shop.call(POST, "/api/vente/fermeture-caisse", Map.of("userId", shop.userId, "enCaisse", 0), 404);
    }

    @Test
    void laterPaymentSettlesAnAdvanceInvoice() throws Exception {
        String p = shop.product("Sucre", 5, Map.of());
        // One unit billed at 150 as an advance: 50 paid now and 100 left to pay.
        ObjectNode sale = shop.sale(p, 1, "AVANCES");
        ((ObjectNode) sale.path("pannier")).put("resteApayer", 100).put("montantRecu", 50);
        ((ObjectNode) sale.at("/selectedTransactions/0")).put("montant", 50);
        // The same body is reused for the second payment, so it carries the same lines; only the
        // pannier id, the amounts and the status change before it is posted again.
        String id = sell(sale).path("id").asText();

        ((ObjectNode) sale.path("pannier")).put("id", id).put("resteApayer", 0).put("montantRecu", 150);
        ((ObjectNode) sale.at("/selectedTransactions/0")).put("montant", 100).put("payementType", "ORANGE_MONEY");
        ((ObjectNode) sale.path("factureToInsert")).put("factureStatus", "PAYE");
        // The second payment names the invoice through pannier.id and brings montantRecu to 150 =
        // 50 + 100, with resteApayer 0.
        JsonNode paid = shop.call(POST, "/api/vente/process-nouveau-payment", sale, 200);

        assertEquals("PAYE", paid.path("factureStatus").asText());
        assertEquals(0.0, paid.path("resteApayer").asDouble());
        // The later 100 paid by ORANGE_MONEY is stored as a recovery of a debt (is_recouvrement),
        // not as a new sale.
        assertEquals(Boolean.TRUE, jdbc.queryForObject("SELECT is_recouvrement FROM transaction WHERE facture_id = ?"
                + " AND payement_type = 'ORANGE_MONEY' AND montant = 100", Boolean.class, id));
        assertEquals(4.0, shop.stock(p)); // the later payment moves no stock
    }

    @Test
    void deletingAnInvoiceReturnsStockAndCancelsPayments() throws Exception {
        String p = shop.product("Riz", 5, Map.of());
        // 3 of the 5 units are sold, leaving 2 before the delete.
        String id = sell(shop.sale(p, 3, "PAYE")).path("id").asText();

        // An empty body is refused with 400 and changes nothing, so the next delete is the one
        // that runs.
        shop.call(DELETE, "/api/facture/" + id, Map.of(), 400); // a motif is required
        shop.call(DELETE, "/api/facture/" + id, Map.of("motif", "erreur de caisse"), 200);

        // The delete puts back all 3 units: 2 + 3 = 5.
        assertEquals(5.0, shop.stock(p));
        // Transactions are soft-deleted: rows stay, but none of them keeps delete_at empty.
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM transaction WHERE facture_id = ? AND delete_at IS NULL",
                Integer.class, id));
        // The with-deleted read still finds the removed invoice and returns the motif given on
        // delete.
        assertEquals("erreur de caisse", shop.call(GET, "/api/facture/" + id + "/with-deleted", null, 200)
                .path("deleteMotifDescription").asText());
    }

    @Test
    void deletingAnInvoiceAgainReturnsNoMoreStock() throws Exception {
        String p = shop.product("Mil", 5, Map.of());
        // Same steps as the test above: 3 of 5 sold, then deleted once through HTTP.
        String id = sell(shop.sale(p, 3, "PAYE")).path("id").asText();
        shop.call(DELETE, "/api/facture/" + id, Map.of("motif", "erreur de caisse"), 200);

        // the same delete retried once the first one has gone through
        assertThrows(EntityNotFoundException.class, () -> factureService.deleteFacture(id, "erreur de caisse"));
        // Stock stays at 5, not 8: the retried delete returned nothing more.
        assertEquals(5.0, shop.stock(p));
        // Only one movement with the deleteFacture reason exists for the product, written by the
        // first delete.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM mouvement_stock WHERE equipement_id = ?"
                + " AND mouvement_raison_type = 'deleteFacture'", Integer.class, p));
    }

    @Test
    void packListedOnTwoLinesIsStoredAndReturnedWithBothQuantities() throws Exception {
        String p = shop.product("Crayon", 10, Map.of());
        // The pack holds 2 Crayons per unit and is created through the forfait endpoint; its id is
        // what gets sold.
        String pack = shop.call(POST, "/api/equipement/forfait?employerId=" + shop.userId, Map.of("forfait", Map.of(
                "structureId", shop.structureId, "apiObjetId", shop.apiObjetId, "name", "Kit " + UUID.randomUUID(),
                "prix", 100, "margeProduit", 50), "equipements", List.of(Map.of("id", p, "qteSelectionne", 2,
                "costumPrix", 150))), 201).path("id").asText();
        // The fixture builds a line for 2 units; it is then cut to 1 unit and copied, so the cart
        // holds two lines of one pack each.
        ObjectNode sale = shop.sale(pack, 2, "PAYE"); // the same pack on two lines of one unit each
        ((ObjectNode) sale.at("/pannier/equipements/0")).put("equipementType", "FORFAITS").put("qteSelectionne", 1);
        ((ArrayNode) sale.at("/pannier/equipements")).add(sale.at("/pannier/equipements/0").deepCopy());
        // deepCopy above gives the second line its own node, so the two lines are not the same
        // object.
        String id = sell(sale).path("id").asText();

        // 2 packs × 2 Crayons = 4 taken from 10, leaving 6.
        assertEquals(6.0, shop.stock(p));
        // The invoice keeps rows for the pack's component, and the component's quantities add up
        // to the 4 Crayons.
        assertEquals(4.0, jdbc.queryForObject("SELECT sum(qte_selectionne) FROM facture_equipement WHERE facture_id = ?"
                + " AND equipement_id = ?", Double.class, id, p));
        shop.call(DELETE, "/api/facture/" + id, Map.of("motif", "erreur de caisse"), 200);
        // Deleting the invoice puts the 4 Crayons back: 6 + 4 = 10.
        assertEquals(10.0, shop.stock(p));
    }

    @Test
    void rectifyingAnInvoiceReplacesItAndWithdrawsOnlyTheDifference() throws Exception {
        String p = shop.product("Huile", 10, Map.of());
        // The original invoice sells 2 units for 300.
        String oldId = sell(shop.sale(p, 2, "PAYE")).path("id").asText();

        ObjectNode rect = shop.sale(p, 3, "PAYE"); // 3 units for 450: 300 already paid + 150 more
        // oldFacture names the invoice to replace; a rectification posted with this body later
        // fails once that invoice has itself been replaced.
        rect.putObject("oldFacture").put("id", oldId).put("structureId", shop.structureId);
        JsonNode rectified = shop.call(POST, "/api/vente/rectifier-facture", rect, 201);

        // 10 − 3 = 7, not 10 − 2 − 3 = 5: only the one extra unit leaves stock.
        assertEquals(7.0, shop.stock(p));
        // The old invoice keeps a pointer to the new one in remplacee_par_facture_id, which makes
        // a chain.
        assertEquals(rectified.path("id").asText(), jdbc.queryForObject(
                "SELECT remplacee_par_facture_id FROM facture WHERE id = ?", String.class, oldId));
        // Live transactions on the old and new invoices add up to the new total of 450.
        assertEquals(450.0, jdbc.queryForObject("SELECT sum(t.montant) FROM transaction t WHERE t.delete_at IS NULL"
                + " AND t.facture_id IN (?, ?)", Double.class, oldId, rectified.path("id").asText()));
        // only the last invoice of a chain can be rectified
        assertTrue(shop.call(POST, "/api/vente/rectifier-facture", rect, 400).path("message").asText().contains("remplacée"));
    }

    @Test
    void promoCodeSaleRecordsUsageCappedAtTheCodeDiscount() throws Exception {
        // The code takes 6 characters of a random UUID, so each run gets a code of its own in the
        // shared structure.
        String code = "PROMO" + UUID.randomUUID().toString().substring(0, 6);
        // 10 % discount and a 5 % rebate (restourne), both in percent mode.
        Map<String, Object> body = Map.of("structureId", shop.structureId, "apiObjetId", shop.apiObjetId, "codePromo", code,
                "remise", 10, "remisePercentMode", true, "restourne", 5, "restournePercentMode", true);
        JsonNode promo = shop.call(POST, "/api/code-promo-client", body, 201);
        shop.call(POST, "/api/code-promo-client", body, 400); // same code twice in one structure

        // 2 units at 150 make 300 gross; 10 % off is 30, which leaves 270 net.
        ObjectNode sale = shop.sale(shop.product("Lait", 5, Map.of()), 2, "PAYE"); // 300 gross, 10 % off
        ((ObjectNode) sale.path("pannier")).put("montantTotal", 270).put("remise", 30).put("montantRecu", 270);
        ((ObjectNode) sale.at("/selectedTransactions/0")).put("montant", 270);
        sale.putObject("codePromoClient").put("id", promo.path("id").asText()).put("codePromo", code);
        sale.put("codePromoRemiseAmount", 50); // more than the code allows
        // The invoice id is what the usage row is looked up by.
        String id = sell(sale).path("id").asText();

        Map<String, Object> usage = jdbc.queryForMap("SELECT montant_facture_brut, montant_remise_applique,"
                + " montant_facture_net, montant_ristourne_applique FROM code_promo_usage WHERE facture_id = ?", id);
        // The requested 50 is cut to 30, the code's 10 % of 300; the rebate is 5 % of the gross
        // 300 = 15, not of the net 270.
        assertEquals(Map.of("montant_facture_brut", 300.0, "montant_remise_applique", 30.0,
                "montant_facture_net", 270.0, "montant_ristourne_applique", 15.0), usage);

        // The stats call posts the same cart together with the code; the code's totals are then
        // read back.
        shop.call(POST, "/api/vente/code-promo-stats", Map.of("pannier", sale.path("pannier"), "codePromoClient", promo), 200);
        JsonNode stats = shop.call(GET, "/api/code-promo-client/" + promo.path("id").asText(), null, 200);
        // The code's totals are now 300 billed, 15 of rebate earned and one use.
        assertEquals(300.0, stats.path("montantTotal").asDouble());
        assertEquals(15.0, stats.path("montantAcquit").asDouble());
        assertEquals("1", stats.path("abonnement").asText());
    }

    @Test
    void quoteForANewCustomerCreatesAProspectAndBecomesAnInvoice() throws Exception {
        String p = shop.product("Ciment", 10, Map.of());
        // No clientId is sent, only a name and a phone number; the number ends in digits taken
        // from nanoTime so that runs differ.
        JsonNode devis = shop.call(POST, "/api/devis", Map.of("structureId", shop.structureId, "apiObjetId", shop.apiObjetId,
                "vendeurId", shop.userId, "montantTotal", 300,
                "client", Map.of("nomComplet", "Jean Prospect", "telephone", "655" + System.nanoTime() % 1_000_000)), 201);
        String devisId = devis.path("id").asText();
        // The new customer is created with client status PROSPECT.
        assertEquals("PROSPECT", jdbc.queryForObject("SELECT client_status FROM client WHERE id = ?", String.class,
                devis.path("clientId").asText()));
        // Quote lines are posted as a JSON array of one product line.
        shop.call(POST, "/api/devis/" + devisId + "/equipements", new Object[] {Map.of("id", p, "structureId", shop.structureId,
                "equipementType", "PRODUIT", "prix", 100, "qteSelectionne", 2)}, 200);
        assertEquals(1, shop.call(GET, "/api/devis/" + devisId + "/equipements", null, 200).size());

        ObjectNode sale = shop.sale(p, 2, "PAYE");
        ((ObjectNode) sale.path("factureToInsert")).put("devisId", devisId);
        String factureId = sell(sale).path("id").asText();
        assertEquals(factureId, shop.call(GET, "/api/facture/devis/" + devisId, null, 200).path("id").asText());
    }

    @Test
    void quotePaidInAdvanceKeepsItsStatusWhenTheServerRestarts() throws Exception {
        // The quote is stored with status AVANCE for the shop's existing customer.
        String devisId = shop.call(POST, "/api/devis", Map.of("structureId", shop.structureId, "apiObjetId", shop.apiObjetId,
                "vendeurId", shop.userId, "clientId", shop.clientId, "montantTotal", 300, "devisStatus", "AVANCE"), 201)
                .path("id").asText();
        // Running the migration's init again stands for a server start; the quote's status must
        // come through unchanged.
        uniqueIndexMigration.init();
        assertEquals("AVANCE", jdbc.queryForObject("SELECT devis_status FROM devis_client WHERE id = ?", String.class, devisId));
    }

    @Test
    void quoteLineMarkedAsDirectServiceLeavesTheCatalogueProductAlone() throws Exception {
        String p = shop.product("Peinture", 10, Map.of());
        String devisId = shop.call(POST, "/api/devis", Map.of("structureId", shop.structureId, "apiObjetId", shop.apiObjetId,
                "vendeurId", shop.userId, "clientId", shop.clientId, "montantTotal", 300), 201).path("id").asText();
        // The line reuses the catalogue product's id but is typed DEVIS_SERVICE_DIRECT with its
        // own name and price.
        shop.call(POST, "/api/devis/" + devisId + "/equipements", new Object[] {Map.of("id", p, "structureId", shop.structureId,
                "equipementType", "DEVIS_SERVICE_DIRECT", "name", "Pose", "prix", 100, "qteSelectionne", 2)}, 200);

        // The catalogue row keeps its PRODUIT type and all 10 units.
        assertEquals(Map.of("equipement_type", "PRODUIT", "qte_restante", 10.0), jdbc.queryForMap(
                "SELECT equipement_type, qte_restante FROM equipement WHERE id = ? AND delete_at IS NULL", p));
    }

    // ---- rules the sale rests on ----

    @Test
    void saleIsRefusedBeyondStockOrForASellerOutsideTheStructure() throws Exception {
        String p = shop.product("Farine", 3, Map.of());
        // Asking for 5 when 3 are left fails with 500, and the message names the quantity rule.
        JsonNode refused = shop.call(POST, "/api/vente/process-payment", shop.sale(p, 5, "PAYE"), 500);
        assertTrue(refused.path("message").asText().contains("supérieure à la quantité restante"), refused.toString());
        // The refused sale leaves stock at 3 and no invoice line, so none of it was kept.
        assertEquals(3.0, shop.stock(p));
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM facture_equipement WHERE equipement_id = ?", Integer.class, p));

        // A random employerId stands for a seller who does not belong to the shop's structure.
        ObjectNode outsider = shop.sale(p, 1, "PAYE").put("employerId", UUID.randomUUID().toString());
        assertTrue(shop.call(POST, "/api/vente/process-payment", outsider, 400).path("message").asText()
                .contains("n'est pas autorisé à vendre"));
        // The refused seller moves no stock either.
        assertEquals(3.0, shop.stock(p));
    }

    @Test
    void expiredPromoCodeEarnsNoStats() throws Exception {
        // The code carries a large rebate but expired in 2020, so it is already past its date.
        JsonNode promo = shop.call(POST, "/api/code-promo-client", Map.of("structureId", shop.structureId,
                "apiObjetId", shop.apiObjetId, "codePromo", "OLD" + UUID.randomUUID().toString().substring(0, 6),
                "restourne", 500, "expireAt", "2020-01-01T00:00:00Z"), 201);
        // The cart is built for a product id x that was never created; the call still answers 200.
        shop.call(POST, "/api/vente/code-promo-stats",
                Map.of("pannier", shop.sale("x", 2, "PAYE").path("pannier"), "codePromoClient", promo), 200);
        JsonNode stats = shop.call(GET, "/api/code-promo-client/" + promo.path("id").asText(), null, 200);
        // An expired code adds neither rebate earned nor billed total.
        assertEquals(0.0, stats.path("montantAcquit").asDouble());
        assertEquals(0.0, stats.path("montantTotal").asDouble());
    }
}
