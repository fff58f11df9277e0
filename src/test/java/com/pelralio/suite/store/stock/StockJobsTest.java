/*
 * Drives the back-office stock endpoints: products, movements, suppliers and their payments,
 * bundles, transfers between structures, stock summaries, and order and delivery notes. Most tests
 * share one shop registered in @BeforeAll and assert only on rows for the product or supplier they
 * created. Tests that change shop-wide settings, or act as another owner, register a shop of their
 * own. supplier, restock and withdraw build the common request bodies, and as sends a raw request
 * with a chosen bearer token and returns only the status. The last tests call
 * StockLotFefoAllocator directly on lots and lines built in memory by lot and line.
 */
package com.pelralio.suite.store.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.ShopFixture;
import com.pelralio.suite.store.config.security.api.ApiJwtService;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.support.StockLotFefoAllocator;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/** Stock as the back office runs it: /api/equipement, /api/mouvement-stock, suppliers, order and delivery notes. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StockJobsTest extends IntegrationTest {

    /**
     * Query fragment for a window from 2000 to 2100, so the listing endpoints return everything.
     */
    private static final String ALL_TIME = "startDate=2000-01-01T00:00:00Z&endDate=2100-01-01T00:00:00Z";

    /**
     * Shared shop for all tests but those that register their own.
     */
    private ShopFixture shop;

    /**
     * Issues the token of another shop's owner for the permission test.
     */
    @Autowired
    private ApiJwtService apiJwtService;

    @BeforeAll
    void shop() throws Exception {
        shop = ShopFixture.register(mvc);
    }

    /**
     * Creates a supplier under a random name and returns its id.
     */
    private String supplier() throws Exception {
        return shop.call(POST, "/api/fourniseur", Map.of("structureId", shop.structureId, "apiObjetId", shop.apiObjetId,
                "nom", "Grossiste " + UUID.randomUUID()), 201).path("id").asText();
    }

    /**
     * One restock line bought at 90 and sold at 150; a null supplierId leaves fournisseurId out.
     * extra is merged last, so its keys override these defaults.
     */
    private JsonNode restock(String productId, double qty, String supplierId, Map<String, Object> extra) throws Exception {
        // A HashMap is needed here because the map from Map.of cannot be changed.
        Map<String, Object> line = new HashMap<>(Map.of("equipementId", productId, "prixAchat", 90,
                "prixVente", 150, "quantityAjouter", qty, "equipementType", "PRODUIT"));
        if (supplierId != null) line.put("fournisseurId", supplierId);
        line.putAll(extra);
        // Expects 200 and returns the updated products, in the order of the detail lines.
        return shop.call(POST, "/api/mouvement-stock/restockage", Map.of("employerId", shop.userId,
                "structureId", shop.structureId, "apiObjetId", shop.apiObjetId, "details", List.of(line)), 200);
    }

    /**
     * One withdrawal line for either the vente or the destockage url; the quantity goes into both
     * quantite and quantityAjouter. allowNegative lets stock drop below zero, and status is the
     * HTTP status expected.
     */
    private JsonNode withdraw(String url, String productId, double qty, boolean allowNegative, int status) throws Exception {
        return shop.call(POST, url, Map.of("employerId", shop.userId, "structureId", shop.structureId,
                "apiObjetId", shop.apiObjetId, "isRetraitNegative", allowNegative, "details", List.of(Map.of(
                        "equipementId", productId, "quantite", qty, "quantityAjouter", qty, "equipementType", "PRODUIT"))), status);
    }

    // ---- jobs ----

    @Test
    void changingTheTaxRateTwiceKeepsTheSalePrice() throws Exception {
        // Its own shop, because the tax rate applies to the whole structure.
        ShopFixture own = ShopFixture.register(mvc);
        String p = own.product("Thé", 1, Map.of());
        // The rate is set to 20 and then to 10; with 10 as the final rate the margin is 50 − 10 =
        // 40.
        own.call(PATCH, "/api/structure/" + own.structureId + "/tva", Map.of("tva", 20), 200);
        own.call(PATCH, "/api/structure/" + own.structureId + "/tva", Map.of("tva", 10), 200);

        // Purchase 100 sold 150: margin + rate stays 50 whatever the rate.
        assertEquals(40.0, own.call(GET, "/api/equipement/" + p, null, 200).path("margeProduit").asDouble(), 1e-6);
    }

    @Test
    void newProductStartsWithACreationMovementAndADatedLot() throws Exception {
        // The expiry date is 2027-04-16.
        String p = shop.product("Yaourt", 12, Map.of("perimeAt", "2027-04-16T00:00:00Z"));

        // The lot number is LOT- followed by the expiry date as yyMMdd: 2027-04-16 gives
        // LOT-270416.
        assertEquals("LOT-270416", jdbc.queryForObject("SELECT numero_de_lot FROM equipement WHERE id = ?", String.class, p));
        // Creating the product writes one AJOUT movement for the starting 12 units, with the
        // creationProduit reason.
        assertEquals(Map.of("quantite", 12.0, "mouvement_type", "AJOUT"), jdbc.queryForMap(
                "SELECT quantite, mouvement_type FROM mouvement_stock WHERE equipement_id = ?"
                        + " AND mouvement_raison_type = 'creationProduit'", p));
        // The supply history keeps the starting 12 under the dated lot.
        assertEquals(12.0, jdbc.queryForObject("SELECT quantity_modifier FROM historique_approv WHERE equipement_id = ?"
                + " AND numero_de_lot = 'LOT-270416'", Double.class, p));
    }

    @Test
    void restockingAddsStockAndOpensTheSupplierDebt() throws Exception {
        String p = shop.product("Bougie", 10, Map.of());
        String supplier = supplier();
        // Adds 20 units from the new supplier.
        JsonNode updated = restock(p, 20, supplier, Map.of());

        // 10 + 20 = 30 in stock.
        assertEquals(30.0, updated.get(0).path("qteRestante").asDouble());
        JsonNode debt = shop.call(GET, "/api/paiement-fournisseur/fournisseur/" + supplier + "?structureId=" + shop.structureId,
                null, 200).path("content").get(0);
        // The debt is 20 × 90 = 1800, none of it paid yet.
        assertEquals(1800.0, debt.path("montantAPaye").asDouble());
        assertEquals(1800.0, debt.path("resteApaye").asDouble());
        // The receipt note tied to the supplier payment carries the same 1800.
        assertEquals(1800.0, jdbc.queryForObject("SELECT montant FROM bond_reception WHERE payment_fournisseur_id = ?",
                Double.class, debt.path("id").asText()));
        // the stock history screens list the movement and the supply report
        JsonNode moves = shop.call(GET, "/api/mouvement-stock/by-raison-type?structureId=" + shop.structureId
                + "&mouvementRaisonType=restockage", null, 200).path("content");
        // The restock movement shows up when listing by the restockage reason.
        assertTrue(moves.findValuesAsText("equipementId").contains(p));
        JsonNode additions = shop.call(GET, "/api/mouvement-stock/by-type?structureId=" + shop.structureId
                + "&mouvementType=AJOUT&sortBy=createAt&" + ALL_TIME, null, 200).path("content");
        assertEquals(2, additions.findValuesAsText("equipementId").stream().filter(p::equals).count()); // creation + restock
        // A supply report titled Restockage is written for the restock.
        JsonNode reports = shop.call(GET, "/api/rapport-approvisionnement/by-date-range?structureId=" + shop.structureId
                + "&" + ALL_TIME, null, 200).path("content");
        assertTrue(reports.findValuesAsText("titre").stream().anyMatch(t -> t.startsWith("Restockage")));
    }

    @Test
    void payingASupplierReducesTheDebtAndBooksAnExpense() throws Exception {
        String supplier = supplier();
        // The product starts empty, and 10 units at 90 make a debt of 900.
        restock(shop.product("Pile", 0, Map.of()), 10, supplier, Map.of());
        String payment = shop.call(GET, "/api/paiement-fournisseur/fournisseur/" + supplier + "?structureId=" + shop.structureId,
                null, 200).path("content").get(0).path("id").asText();

        // Pays 500 in cash on the 900 owed.
        JsonNode paid = shop.call(PATCH, "/api/paiement-fournisseur/" + payment, Map.of("structureId", shop.structureId,
                "employeAccountId", shop.userId, "montantPayer", 500, "payementTypes", List.of("ESPECE")), 200);
        assertEquals(500.0, paid.path("montantPayer").asDouble());
        // 900 − 500 = 400 left to pay.
        assertEquals(400.0, paid.path("resteApaye").asDouble());
        // The payment is booked as an expense of 500.
        assertEquals(500.0, jdbc.queryForObject("SELECT somme_depense FROM depense WHERE payment_fournisseur_id = ?",
                Double.class, payment));
        // a payment can only be settled from its own structure
        shop.call(PATCH, "/api/paiement-fournisseur/" + payment, Map.of("structureId", UUID.randomUUID().toString(),
                "employeAccountId", shop.userId, "montantPayer", 100), 400);
    }

    @Test
    void supplierStatsFilteredOnOneSupplierLeaveOthersOutOfSparklinesAndCategories() throws Exception {
        // This supplier is owed 10 × 90 = 900, with nothing paid.
        String supplier = supplier();
        restock(shop.product("Sel", 0, Map.of()), 10, supplier, Map.of());
        String other = supplier();
        // The other supplier is owed 20 × 90 = 1800, and 500 of it is then paid.
        restock(shop.product("Poivre", 0, Map.of()), 20, other, Map.of());
        String otherPayment = shop.call(GET, "/api/paiement-fournisseur/fournisseur/" + other + "?structureId="
                + shop.structureId, null, 200).path("content").get(0).path("id").asText();
        shop.call(PATCH, "/api/paiement-fournisseur/" + otherPayment, Map.of("structureId", shop.structureId,
                "employeAccountId", shop.userId, "montantPayer", 500, "payementTypes", List.of("ESPECE")), 200);

        // The window runs in UTC from two days ago to the end of tomorrow, so today's rows fall
        // inside it.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        JsonNode stats = shop.call(GET, "/api/paiement-fournisseur/stats?structureId=" + shop.structureId + "&fournisseurId="
                + supplier + "&startDate=" + today.minusDays(2) + "T00:00:00Z&endDate=" + today.plusDays(1) + "T23:59:59Z",
                null, 200);
        // only the selected supplier's 900 owed and nothing paid on it; its line has no category
        int paid = 0;
        // Sums every point of the paid sparkline for the filtered supplier.
        for (JsonNode v : stats.path("sparklineMontantPayerData")) paid += v.asInt();
        // The last point of the remaining-debt sparkline is the latest amount still owed.
        JsonNode reste = stats.path("sparklineResteApayerData");
        // The three values are compared in one list: 0 paid, 900 still owed, and 900 under the
        // Sans catégorie key.
        assertEquals(List.of(0, 900, Map.of("Sans catégorie", 900.0)), List.of(paid, reste.get(reste.size() - 1).asInt(),
                ShopFixture.JSON.convertValue(stats.path("categorieStats"), Map.class)));

        // a deleted payment's settlement leaves the unfiltered paid sparkline, as it leaves the total
        shop.call(DELETE, "/api/paiement-fournisseur/" + otherPayment + "?structureId=" + shop.structureId, null, 200);
        // Unfiltered stats over the same window, after the other supplier's payment was deleted.
        JsonNode all = shop.call(GET, "/api/paiement-fournisseur/stats?structureId=" + shop.structureId + "&startDate="
                + today.minusDays(2) + "T00:00:00Z&endDate=" + today.plusDays(1) + "T23:59:59Z", null, 200);
        paid = 0;
        for (JsonNode v : all.path("sparklineMontantPayerData")) paid += v.asInt();
        // The paid sparkline adds up to the same total as totalMontantPayer, even with other
        // tests' suppliers in the shared shop.
        assertEquals(all.path("totalMontantPayer").asInt(), paid);
    }

    @Test
    void destockingWithdrawsAndRecordsASupplyReport() throws Exception {
        String p = shop.product("Verre", 10, Map.of());
        // 10 − 2 = 8.
        assertEquals(8.0, withdraw("/api/mouvement-stock/destockage", p, 2, false, 200).get(0).path("qteRestante").asDouble());
        // One RETRAIT movement with the destockage reason.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM mouvement_stock WHERE equipement_id = ?"
                + " AND mouvement_raison_type = 'destockage' AND mouvement_type = 'RETRAIT'", Integer.class, p));
    }

    @Test
    void plainStockAddIsCreatedAndRaisesStock() throws Exception {
        String p = shop.product("Savon", 10, Map.of());
        // A single movement posted directly, not through the restock endpoint, is created with
        // 201.
        shop.call(POST, "/api/mouvement-stock", Map.of("employerId", shop.userId, "structureId", shop.structureId,
                "apiObjetId", shop.apiObjetId, "equipementId", p, "equipementType", "PRODUIT", "quantite", 5,
                "mouvementType", "AJOUT", "mouvementRaisonType", "restockage"), 201);
        // 10 + 5 = 15.
        assertEquals(15.0, shop.stock(p));
    }

    @Test
    void quickTransferMakesACopyInTheTargetOnceAndReusesIt() throws Exception {
        String p = shop.product("Gomme", 10, Map.of());
        // The target structure is created with a tax rate of 0, and its id comes from the reply.
        String depot = shop.call(POST, "/api/structure", Map.of("apiObjetId", shop.apiObjetId, "name", "Dépôt", "tva", 0),
                201).path("id").asText();
        // Two units from p go to the depot; only the source id is given, not a target product.
        Map<String, Object> transfer = Map.of("structureSourceId", shop.structureId, "structureTargetIds", List.of(depot),
                "employerId", shop.userId, "apiObjetId", shop.apiObjetId, "details", List.of(Map.of("equipementIdSource", p,
                        "sourceId", p, "targetStructureId", depot, "quantite", 2, "equipementType", "PRODUIT")));

        String copy = shop.call(POST, "/api/mouvement-stock/transfert-rapide", transfer, 200).get(0).path("id").asText();
        // The second identical transfer answers with the same copy id instead of making a new
        // product.
        assertEquals(copy, shop.call(POST, "/api/mouvement-stock/transfert-rapide", transfer, 200).get(0).path("id").asText());
        // Two transfers of 2 units each: 10 − 4 = 6 at the source and 4 in the copy.
        assertEquals(6.0, shop.stock(p));
        assertEquals(4.0, shop.stock(copy));
    }

    @Test
    void customPriceByQuantityAnswersItsPrice() throws Exception {
        String p = shop.product("Eau", 10, Map.of());
        // The Carton price of 120 applies from 6 units up.
        shop.call(POST, "/api/custom-prise", Map.of("structureId", shop.structureId, "apiObjetId", shop.apiObjetId,
                "equipementId", p, "name", "Carton", "prix", 120, "qteMin", 6), 201);
        // A quantity of 6 meets the minimum, so the reply is 120.
        assertEquals(120.0, shop.call(GET, "/api/custom-prise?qte=6&equipementId=" + p, null, 200).asDouble());
    }

    @Test
    void updatedBundleKeepsItsLinesInTheStructure() throws Exception {
        String p = shop.product("Crayon", 10, Map.of());
        // A HashMap so the bundle's id can be added before the update.
        Map<String, Object> forfait = new HashMap<>(Map.of("structureId", shop.structureId, "apiObjetId", shop.apiObjetId,
                "name", "Kit " + UUID.randomUUID(), "prix", 100, "margeProduit", 50));
        List<Map<String, Object>> lines = List.of(Map.of("id", p, "qteSelectionne", 2, "costumPrix", 150));
        String id = shop.call(POST, "/api/equipement/forfait?employerId=" + shop.userId, Map.of("forfait", forfait,
                "equipements", lines), 201).path("id").asText();
        forfait.put("id", id);
        // Updates the bundle with the same lines, using its own id.
        shop.call(PUT, "/api/equipement/forfait/" + id + "?employerId=" + shop.userId, Map.of("forfait", forfait,
                "equipements", lines), 200);
        // Exactly one live produit_forfaits row remains, in the shop's structure.
        assertEquals(List.of(shop.structureId), jdbc.queryForList("SELECT structure_id FROM produit_forfaits"
                + " WHERE forfait_id = ? AND delete_at IS NULL", String.class, id));
        // The bundle can be looked up from its component product.
        assertEquals(id, shop.call(GET, "/api/produit-forfaits/by-equipement/" + p, null, 200).at("/0/forfaitId").asText());
    }

    @Test
    void transferMovesStockToAnotherStructure() throws Exception {
        String p = shop.product("Cahier", 10, Map.of());
        // The depot's id is chosen by the test and sent with the create request.
        String depot = UUID.randomUUID().toString();
        shop.call(POST, "/api/structure", Map.of("id", depot, "apiObjetId", shop.apiObjetId, "name", "Dépôt", "tva", 0), 201);
        // Creates the product in the depot, linked to p through sourceId, to receive the transfer.
        String target = shop.call(POST, "/api/equipement/other-structure", Map.of("structureId", depot,
                "apiObjetId", shop.apiObjetId, "sourceId", p, "name", "CAHIER", "prix", 100, "equipementType", "PRODUIT"),
                201).path("id").asText();
        Map<String, Object> transfer = Map.of("structureSourceId", shop.structureId, "structureTargetId", depot,
                "employerId", shop.userId, "apiObjetId", shop.apiObjetId, "details", List.of(Map.of(
                        "equipementIdSource", p, "equipementIdTarget", target, "quantite", 4, "equipementType", "PRODUIT")));

        // Moves 4 units from p to the depot product.
        shop.call(POST, "/api/mouvement-stock/transfert", transfer, 200);
        assertEquals(6.0, shop.stock(p));
        assertEquals(4.0, shop.stock(target));
    }

    @Test
    void transferToAProductTheTargetLacksMovesStockToTheNewCopy() throws Exception {
        String p = shop.product("Agenda", 10, Map.of());
        String depot = shop.call(POST, "/api/structure", Map.of("apiObjetId", shop.apiObjetId, "name", "Dépôt", "tva", 0),
                201).path("id").asText();
        // equipementIdTarget is a random id that matches no product in the depot.
        Map<String, Object> transfer = Map.of("structureSourceId", shop.structureId, "structureTargetId", depot,
                "employerId", shop.userId, "apiObjetId", shop.apiObjetId, "details", List.of(Map.of(
                        "equipementIdSource", p, "equipementIdTarget", UUID.randomUUID().toString(), "quantite", 4,
                        "equipementType", "PRODUIT")));

        // The reply's first element is the copy created in the depot.
        String copy = shop.call(POST, "/api/mouvement-stock/transfert", transfer, 200).get(0).path("id").asText();
        // 10 − 4 = 6 at the source and 4 in the new copy.
        assertEquals(6.0, shop.stock(p));
        assertEquals(4.0, shop.stock(copy));
    }

    @Test
    void supplierUpdateLeavesAnotherSuppliersCollaboratorAlone() throws Exception {
        // The first supplier is created with one collaborator, Awa.
        JsonNode first = shop.call(POST, "/api/fourniseur", Map.of("structureId", shop.structureId, "apiObjetId", shop.apiObjetId,
                "nom", "Grossiste " + UUID.randomUUID(), "supplierCollaboratorList", List.of(Map.of("nom", "Awa"))), 201);
        String collaborator = first.at("/supplierCollaboratorList/0/id").asText();
        String second = supplier();
        // The second supplier's update lists the first supplier's collaborator id under a new
        // name.
        shop.call(PUT, "/api/fourniseur/" + second, Map.of("id", second, "structureId", shop.structureId,
                "apiObjetId", shop.apiObjetId, "nom", "Grossiste " + UUID.randomUUID(),
                "supplierCollaboratorList", List.of(Map.of("id", collaborator, "nom", "Paul"))), 200);

        // The row still belongs to the first supplier and keeps the name Awa.
        assertEquals(Map.of("fournisseur_id", first.path("id").asText(), "nom", "Awa"), jdbc.queryForMap(
                "SELECT fournisseur_id, nom FROM supplier_collaborator WHERE id = ?", collaborator));
    }

    @Test
    void orderNoteKeepsItsLinesAndDeliveryNoteFollowsTheInvoice() throws Exception {
        String p = shop.product("Stylo", 10, Map.of());
        Map<String, Object> line = Map.of("id", p, "name", "STYLO", "qteSelectionne", 2, "equipementType", "PRODUIT");
        // An order note with status EN_COURS and one line for 2 Stylos.
        JsonNode commande = shop.call(POST, "/api/bon-commande", Map.of("structureId", shop.structureId,
                "apiObjetId", shop.apiObjetId, "userAccountId", shop.userId, "commandeStatus", "EN_COURS",
                "equipements", List.of(line)), 201);
        assertEquals(p, commande.path("equipements").get(0).path("id").asText());
        // The EN_COURS note is stored as one row.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM bon_commande WHERE id = ?", Integer.class,
                commande.path("id").asText()));
        // a pending (EN_ATTENTE) order is answered but never stored
        assertNull(shop.call(POST, "/api/bon-commande", Map.of("structureId", shop.structureId, "commandeStatus", "EN_ATTENTE",
                "equipements", List.of(line)), 201).path("id").textValue());

        // The invoice for 2 units that the delivery note refers to.
        String facture = shop.call(POST, "/api/vente/process-payment", shop.sale(p, 2, "PAYE"), 201).path("id").asText();
        // The delivery note delivers 1 of the 2 units billed.
        shop.call(POST, "/api/bon-livraison", Map.of("structureId", shop.structureId, "factureId", facture,
                "clientId", shop.clientId, "bondLivraisonStatus", "EN_COURS",
                "lignes", List.of(Map.of("equipementId", p, "qteLivre", 1, "qteFact", 2))), 200);
        // The first delivery note found for that invoice.
        JsonNode bl = shop.call(GET, "/api/bon-livraison/facture/" + facture + "?structureId=" + shop.structureId, null, 200).get(0);
        assertTrue(bl.path("reference").asText().startsWith("BL-"));
        // The delivered quantity is stored as 1.
        assertEquals(1.0, jdbc.queryForObject("SELECT qte_livre FROM bon_livraison_equipement WHERE bon_livraison_id = ?",
                Double.class, bl.path("id").asText()));
    }

    @Test
    void stockSummaryGivesTheLatestSummaryOnceAnOlderOneExists() throws Exception {
        String p = shop.product("Cahier", 10, Map.of());
        Map<String, Object> rebon = Map.of("equipementId", p, "structureId", shop.structureId,
                "employerId", shop.userId, "apiObjetId", shop.apiObjetId);
        // The first summary for this product.
        String first = shop.call(POST, "/api/mouvement-stock/rebon", rebon, 200).path("id").asText();
        // a summary older than 90 days is followed by a new one
        jdbc.update("UPDATE mouvement_stock SET create_at = now() - interval '100 days' WHERE id = ?", first);
        // Because the first summary has been aged by 100 days, this call makes a new one.
        String latest = shop.call(POST, "/api/mouvement-stock/rebon", rebon, 200).path("id").asText();

        // A third call soon after returns the latest summary instead of making another.
        assertEquals(latest, shop.call(POST, "/api/mouvement-stock/rebon", rebon, 200).path("id").asText());
    }

    @Test
    void stockSummaryLeavesTheRemainingStockAsItWas() throws Exception {
        String p = shop.product("Classeur", 10, Map.of());
        // Destocks 3, leaving 7.
        withdraw("/api/mouvement-stock/destockage", p, 3, false, 200);
        Map<String, Object> rebon = Map.of("equipementId", p, "structureId", shop.structureId,
                "employerId", shop.userId, "apiObjetId", shop.apiObjetId);
        // Makes the first summary after the withdrawal.
        String first = shop.call(POST, "/api/mouvement-stock/rebon", rebon, 200).path("id").asText();
        // Making a summary leaves the remaining stock at 7.
        assertEquals(7.0, shop.stock(p));

        // a later summary holds only what moved since the older one
        jdbc.update("UPDATE mouvement_stock SET create_at = now() - interval '100 days' WHERE id = ?", first);
        // Restocks 5 with no supplier once the first summary has been aged.
        restock(p, 5, null, Map.of());
        // The new summary counts only the 5 added since the older one.
        assertEquals(5.0, shop.call(POST, "/api/mouvement-stock/rebon", rebon, 200).path("quantite").asDouble());
        // 7 + 5 = 12 in stock.
        assertEquals(12.0, shop.stock(p));
    }

    @Test
    void anotherShopsOwnerCannotWriteToThisShopsPackagesServicesOrStock() throws Exception {
        ShopFixture other = ShopFixture.register(mvc);
        // Token of the other shop's owner; every request below sends it in place of the default
        // credentials.
        String bearer = "Bearer " + apiJwtService.issueTokenPair(other.userId).accessToken();
        String p = shop.product("Règle", 10, Map.of());
        List<Map<String, Object>> lines = List.of(Map.of("id", p, "qteSelectionne", 1, "costumPrix", 150));
        // A random upper-case tag lets the names written in this test be found with LIKE.
        String tag = UUID.randomUUID().toString().toUpperCase();
        Map<String, Object> forfait = new HashMap<>(Map.of("structureId", shop.structureId, "apiObjetId", shop.apiObjetId,
                "name", "KIT " + tag, "prix", 100, "margeProduit", 50));
        String id = shop.call(POST, "/api/equipement/forfait?employerId=" + shop.userId, Map.of("forfait", forfait,
                "equipements", lines), 201).path("id").asText();
        // Same bundle id under a new name, for the update that should be refused.
        forfait.putAll(Map.of("id", id, "name", "AUTRE " + tag));

        // Creating a service in this shop's structure as the other owner gets 403.
        assertEquals(403, as(bearer, POST, "/api/equipement/service?employerId=" + other.userId, Map.of("structureId",
                shop.structureId, "apiObjetId", shop.apiObjetId, "name", "COUPE " + tag, "prix", 100, "margeProduit", 50)));
        // Creating a bundle in this shop's structure gets 403.
        assertEquals(403, as(bearer, POST, "/api/equipement/forfait?employerId=" + other.userId, Map.of("forfait",
                Map.of("structureId", shop.structureId, "name", "LOT " + tag, "prix", 100, "margeProduit", 50),
                "equipements", lines)));
        // Renaming this shop's bundle gets 403.
        assertEquals(403, as(bearer, PUT, "/api/equipement/forfait/" + id + "?employerId=" + other.userId,
                Map.of("forfait", forfait, "equipements", lines)));
        // Changing this shop's product prices gets 403.
        assertEquals(403, as(bearer, PUT, "/api/equipement/approvisionnement?employerId=" + other.userId,
                List.of(Map.of("equipementId", p, "prixAchat", 1, "prixVente", 150))));
        // Only the original KIT name exists, so none of the refused writes stored a row.
        assertEquals(List.of("KIT " + tag), jdbc.queryForList("SELECT name FROM equipement WHERE name LIKE ?",
                String.class, "%" + tag));
        // The product keeps its prix of 100 after the refused price change.
        assertEquals(100.0, jdbc.queryForObject("SELECT prix FROM equipement WHERE id = ?", Double.class, p));
    }

    /**
     * Sends the body as JSON with the given Authorization header and returns the status alone; the
     * caller compares it.
     */
    private int as(String bearer, HttpMethod method, String url, Object body) throws Exception {
        return mvc.perform(request(method, url).header("Authorization", bearer).contentType(MediaType.APPLICATION_JSON)
                .content(ShopFixture.JSON.writeValueAsString(body))).andReturn().getResponse().getStatus();
    }

    // ---- rules the stock rests on ----

    @Test
    void saleTakesTheLotThatExpiresFirst() throws Exception {
        // 5 units in a lot that expires at the end of 2028; by the lot-number rule it is
        // LOT-281231.
        String p = shop.product("Jus", 5, Map.of("perimeAt", "2028-12-31T00:00:00Z"));
        // 5 more units in LOT-B, which expires in 2027, earlier than the first lot.
        restock(p, 5, null, Map.of("perimeAt", "2027-03-31T00:00:00Z", "numeroDeLot", "LOT-B"));

        // Sells 7, more than either lot holds alone.
        withdraw("/api/mouvement-stock/vente", p, 7, false, 200);
        List<Map<String, Object>> taken = jdbc.queryForList("SELECT h.numero_de_lot AS lot, sum(m.quantite) AS qte"
                + " FROM mouvement_stock m JOIN historique_approv h ON h.id = m.historique_approv_id WHERE m.equipement_id = ?"
                + " AND m.mouvement_raison_type = 'vente' GROUP BY 1 ORDER BY 1", p);
        // LOT-B, which expires first, gives all 5 and the later lot gives the other 2; the query
        // orders rows by lot name, so LOT-281231 comes first.
        assertEquals(List.of(Map.of("lot", "LOT-281231", "qte", 2.0), Map.of("lot", "LOT-B", "qte", 5.0)), taken);
        // 10 − 7 = 3.
        assertEquals(3.0, shop.stock(p));
    }

    @Test
    void stockCannotGoNegativeUnlessTheWithdrawalAllowsIt() throws Exception {
        // Only 2 units in stock.
        String p = shop.product("Sel", 2, Map.of());
        // A sale of 5 is refused with 400 when negative stock is not allowed.
        assertTrue(withdraw("/api/mouvement-stock/vente", p, 5, false, 400).path("message").asText()
                .contains("supérieure à la quantité restante"));
        // A destock of 3 is refused in the same way.
        withdraw("/api/mouvement-stock/destockage", p, 3, false, 400);
        assertEquals(2.0, shop.stock(p)); // nothing of the refused sale was kept

        // With isRetraitNegative set, the same sale goes through.
        withdraw("/api/mouvement-stock/vente", p, 5, true, 200);
        // 2 − 5 = −3.
        assertEquals(-3.0, shop.stock(p));
    }

    @Test
    void fefoAllocatorSplitsAcrossLotsAndKeepsExplicitChoices() {
        // Lots with 3, 4 and 2 units; C is the one that ends up with nothing left.
        HistoriqueApprov a = lot("A", 3), b = lot("B", 4), empty = lot("C", 2);
        // Already sold per lot id: all 2 of C and 1 of A.
        Map<String, Double> sold = Map.of("C", 2.0, "A", 1.0);
        // Asks for 6 units with no lot; the lambda answers each lot's sold quantity, and 0 for an
        // id it does not know.
        List<MouvementDetails> out = StockLotFefoAllocator.allocateVenteLine(line(6, null),
                List.of(empty, a, b), id -> sold.getOrDefault(id, 0.0));
        // C is used up, A has 2 left, B gives 4: 6 = 2 + 4
        assertEquals(List.of("A:2.0", "B:4.0"), out.stream().map(d -> d.getHistoriqueApprovId() + ":" + d.getQuantite()).toList());

        // 9 units against B's 4.
        List<MouvementDetails> beyond = StockLotFefoAllocator.allocateVenteLine(line(9, null), List.of(b), id -> 0.0);
        // 9 − 4 = 5 stays on a second detail line.
        assertEquals(5.0, beyond.get(1).getQuantite()); // what no lot covers stays without lot
        assertNull(beyond.get(1).getHistoriqueApprovId());

        // A line that already names a lot, LOT-X.
        MouvementDetails chosen = line(6, "LOT-X");
        // The result is a one-element list equal to the line passed in; no lot is split.
        assertEquals(List.of(chosen), StockLotFefoAllocator.allocateVenteLine(chosen, List.of(a, b), id -> 0.0));
    }

    /**
     * Builds a lot with no expiry date whose lot number is LOT- followed by its id.
     */
    private static HistoriqueApprov lot(String id, double qty) {
        HistoriqueApprov h = new HistoriqueApprov();
        h.setId(id);
        h.setNumeroDeLot("LOT-" + id);
        h.setQuantityModifier(qty);
        return h;
    }

    /**
     * Builds a sale line for product p of type PRODUIT; lot may be null.
     */
    private static MouvementDetails line(double qty, String lot) {
        MouvementDetails d = new MouvementDetails();
        d.setEquipementId("p");
        d.setQuantite(qty);
        d.setEquipementType(EquipementType.PRODUIT);
        d.setNumeroDeLot(lot);
        return d;
    }
}
