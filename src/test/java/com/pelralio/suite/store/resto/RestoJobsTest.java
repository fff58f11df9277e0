/*
 * Exercises the restaurant API under /api/resto through mvc, starting each test from a fresh
 * structure that the BeforeEach method builds with two waiters, one dish, a zone, a table and a
 * kitchen print config. Requests go through call, which serialises a Java map or list to JSON,
 * checks the expected HTTP status and parses the reply, so a wrong status fails the test before
 * any assertion runs. Most tests open a table order for waiterAna with commande, then drive
 * payment, kitchen printing, splitting or edit locks, and assert on the returned state or on the
 * facture and transaction tables. The scope query string set last in setup ties later calls to
 * this structure.
 */
package com.pelralio.suite.store.resto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.IntegrationTest;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Restaurant jobs (commandes, kitchen, payment, split, edit locks) through /api/resto/**. */
class RestoJobsTest extends IntegrationTest {

    /**
     * A plain mapper, separate from any Spring-configured one; it writes request bodies and reads
     * replies in call.
     */
    static final ObjectMapper OM = new ObjectMapper();
    static final String COMMANDES = "/api/resto/commandes";

    /**
     * Filled by restaurant() before each test; scope is the query string appended to most URLs.
     */
    String structureId, apiObjetId, waiterAna, waiterBob, plat, table, printConfig, scope;

    /** A structure with two waiters, a dish in a kitchen category, a zone, a table and a kitchen print config. */
    @BeforeEach
    void restaurant() throws Exception {
        // A random apiObjetId keeps each test's structure apart from every other run in the shared
        // database.
        apiObjetId = "poste-" + UUID.randomUUID();
        structureId = call(post("/api/structure"), Map.of("apiObjetId", apiObjetId, "name", "Resto"), 201).get("id").asText();
        waiterAna = user("Ana");
        waiterBob = user("Bob");
        // Made up on the spot and never created as a row; the same value goes into the dish and
        // into the print config's categoryIdsJson, which is what links the dish's lines to that
        // config.
        String cat = "cat-" + UUID.randomUUID();
        // The dish is priced 1000, but order lines carry their own prixUnitaire, and the totals
        // below follow that line price.
        plat = call(post("/api/equipement?employerId=" + waiterAna), Map.of("name", "Poulet " + UUID.randomUUID(),
                "structureId", structureId, "apiObjetId", apiObjetId, "equipementType", "PLAT", "categoryId", cat, "prix", 1000), 201)
                .get("id").asText();
        String zone = call(post("/api/resto/zones"), Map.of("structureId", structureId, "apiObjetId", apiObjetId, "nom", "Salle"), 201)
                .get("id").asText();
        table = call(post("/api/resto/tables"), Map.of("structureId", structureId, "apiObjetId", apiObjetId, "zoneId", zone,
                "nom", "T1", "capacite", 4), 201).get("id").asText();
        printConfig = call(post("/api/resto/bon-print-configs"), Map.of("structureId", structureId, "apiObjetId", apiObjetId,
                "name", "Cuisine", "categoryIdsJson", "[\"" + cat + "\"]"), 201).get("id").asText();
        // Used by most calls; later URLs append more parameters with "&", relying on this string
        // already starting with "?".
        scope = "?structureId=" + structureId + "&apiObjetId=" + apiObjetId;
    }

    @Test
    void tableCommandeOpensEmptyTakesLinesAndShowsAsOpenForItsWaiter() throws Exception {
        // Opened with no lines at all, so the order starts OUVERTE with the invoice EN_ATTENTE.
        JsonNode c = call(post(COMMANDES + "?acteurUserAccountId=" + waiterAna), Map.of("structureId", structureId, "apiObjetId", apiObjetId,
                "tableId", table, "modeService", "SUR_PLACE", "userAccountId", waiterAna, "vendeurId", waiterAna), 201);
        assertThat(c.get("statut").asText()).isEqualTo("OUVERTE");
        assertThat(c.get("factureStatus").asText()).isEqualTo("EN_ATTENTE");
        String id = c.get("id").asText();

        // One line of 2 × 2500 brings the total to 5000 while the order stays open.
        JsonNode after = call(post(COMMANDES + "/" + id + "/lignes" + scope + "&acteurUserAccountId=" + waiterAna), List.of(ligne(2, 2500)), 201);
        assertThat(after.get("total").asDouble()).isEqualTo(5000);
        assertThat(after.get("statut").asText()).isEqualTo("OUVERTE");
        // A line on the table marks it OCCUPEE.
        assertThat(call(get("/api/resto/tables/" + table + scope), null, 200).get("statut").asText()).isEqualTo("OCCUPEE");

        JsonNode mine = call(get("/api/resto/tables/" + table + "/open-commandes" + scope + "&acteurUserAccountId=" + waiterAna), null, 200);
        assertThat(mine.get("commandes").get(0).get("id").asText()).isEqualTo(id);
        // For Bob the table reports Ana as the holder and hides her commandes.
        JsonNode other = call(get("/api/resto/tables/" + table + "/open-commandes" + scope + "&acteurUserAccountId=" + waiterBob), null, 200);
        assertThat(other.get("locked").asBoolean()).isTrue();
        assertThat(other.get("lockedByServeurId").asText()).isEqualTo(waiterAna);
        assertThat(other.get("commandes")).isEmpty();
        // Ana has exactly one open order on this new structure.
        assertThat(call(get(COMMANDES + "/ouvertes/count" + scope + "&vendeurId=" + waiterAna + "&includeUnassigned=false"), null, 200)
                .get("count").asLong()).isEqualTo(1);
        // A random table id is answered with 404.
        call(post(COMMANDES + "?acteurUserAccountId=" + waiterAna), Map.of("structureId", structureId, "apiObjetId", apiObjetId, "tableId", UUID.randomUUID().toString(),
                "modeService", "SUR_PLACE", "userAccountId", waiterAna, "vendeurId", waiterAna), 404); // unknown table
    }

    @Test
    void kitchenPrintSendsPendingQuantitiesAndCancelTakesThemBack() throws Exception {
        JsonNode c = commande(2, 2500);
        String id = c.get("id").asText(), ligneId = c.get("lignes").get(0).get("id").asText();
        // One clientRequestId, sent again below to replay the same print.
        String req = UUID.randomUUID().toString();

        // The first print is a CREATION slip sending both pending units, so envoyee for this
        // config becomes 2.
        JsonNode printed = call(post(COMMANDES + "/" + id + "/kitchen/print" + scope), Map.of("clientRequestId", req, "printConfigId", printConfig), 200);
        assertThat(printed.get("typeBon").asText()).isEqualTo("CREATION");
        assertThat(printed.get("deltas").get(0).get("quantite").asDouble()).isEqualTo(2);
        assertThat(printed.at("/state/statut").asText()).isEqualTo("EN_PREPARATION");
        assertThat(printed.at("/state/lignes/0/parConfig/0/envoyee").asDouble()).isEqualTo(2);

        // The same clientRequestId returns alreadyProcessed with the original bonId instead of
        // producing a second slip.
        JsonNode replay = call(post(COMMANDES + "/" + id + "/kitchen/print" + scope), Map.of("clientRequestId", req, "printConfigId", printConfig), 200);
        assertThat(replay.get("alreadyProcessed").asBoolean()).isTrue();
        assertThat(replay.get("bonId").asText()).isEqualTo(printed.get("bonId").asText());

        // Cancels 1 of the 2 sent units: envoyee drops from 2 to 1 and that unit becomes pending
        // again.
        JsonNode cancelled = call(post(COMMANDES + "/" + id + "/kitchen/cancel" + scope), Map.of("clientRequestId", UUID.randomUUID().toString(),
                "printConfigId", printConfig, "cancelQuantities", Map.of(ligneId, 1)), 200);
        assertThat(cancelled.get("typeBon").asText()).isEqualTo("ANNULATION");
        assertThat(cancelled.at("/state/lignes/0/parConfig/0/envoyee").asDouble()).isEqualTo(1);
        assertThat(cancelled.at("/state/lignes/0/parConfig/0/pending").asDouble()).isEqualTo(1);
    }

    @Test
    void paymentCashesCommandeFreesTableAndClosingTurnsItIntoAFacture() throws Exception {
        String id = commande(2, 2500).get("id").asText();
        // Pays the whole 5000 in one cash transaction with AVEC_FACTURE.
        JsonNode paid = call(post(COMMANDES + "/" + id + "/payer" + scope + "&acteurUserAccountId=" + waiterAna), Map.of("venteMode", "AVEC_FACTURE",
                "transactions", List.of(Map.of("montant", 5000, "payementType", "ESPECE"))), 200);
        assertThat(paid.get("statut").asText()).isEqualTo("ENCAISSEE");
        assertThat(paid.get("factureStatus").asText()).isEqualTo("PAYE");
        assertThat(paid.get("resteAPayer").asDouble()).isZero();
        // Full payment frees the table again.
        assertThat(call(get("/api/resto/tables/" + table + scope), null, 200).get("statut").asText()).isEqualTo("LIBRE");
        assertThat(call(get(COMMANDES + "/" + id + "/transactions-commande" + scope), null, 200)).hasSize(1);

        // Closing converts the one cashed order into a facture and moves the order to CLOTUREE.
        assertThat(call(post(COMMANDES + "/fermeture-caisse/convertir-factures" + scope), null, 200).get("converted").asInt()).isEqualTo(1);
        assertThat(call(get(COMMANDES + "/" + id + scope), null, 200).get("statut").asText()).isEqualTo("CLOTUREE");
        // queryForMap requires exactly one row; the structure is new, so the only facture is this
        // one.
        Map<String, Object> facture = jdbc.queryForMap(
                "SELECT id, montant_total, from_resto FROM facture WHERE structure_id = ?", structureId);
        // Read through Number, so the assertion holds whatever numeric type the driver returns.
        assertThat(((Number) facture.get("montant_total")).doubleValue()).isEqualTo(5000);
        assertThat(facture.get("from_resto")).isEqualTo(true);
        // The cash transaction is re-attached to the new facture and sums to the full 5000.
        assertThat(jdbc.queryForObject("SELECT sum(montant) FROM transaction WHERE facture_id = ?",
                Double.class, facture.get("id"))).isEqualTo(5000);
    }

    @Test
    void directCashingIsTurnedIntoAFactureAtClosing() throws Exception {
        String id = commande(2, 2500).get("id").asText();
        // encaisser takes only the author, with no transaction list, unlike payer.
        JsonNode cashed = call(post(COMMANDES + "/" + id + "/encaisser" + scope + "&acteurUserAccountId=" + waiterAna),
                Map.of("auteurUserAccountId", waiterAna), 200);
        assertThat(cashed.get("statut").asText()).isEqualTo("ENCAISSEE");
        assertThat(cashed.get("factureStatus").asText()).isEqualTo("PAYE");

        // A directly cashed order is converted at closing just like one paid through payer.
        assertThat(call(post(COMMANDES + "/fermeture-caisse/convertir-factures" + scope), null, 200).get("converted").asInt()).isEqualTo(1);
        assertThat(call(get(COMMANDES + "/" + id + scope), null, 200).get("statut").asText()).isEqualTo("CLOTUREE");
        assertThat(jdbc.queryForObject("SELECT montant_total FROM facture WHERE structure_id = ? AND from_resto",
                Double.class, structureId)).isEqualTo(5000);
    }

    @Test
    void splitCutsTheBillIntoPartsPricedFromTheirLines() throws Exception {
        // Two lines: 2 × 2500 and 1 × 3000, total 8000.
        JsonNode c = call(post(COMMANDES + "?acteurUserAccountId=" + waiterAna), commandeBody(List.of(ligne(2, 2500), ligne(1, 3000))), 201);
        String a = c.get("lignes").get(0).get("id").asText(), b = c.get("lignes").get(1).get("id").asText();
        // Jean takes line b whole; Marie takes one of the two units of line a through a quantity
        // allocation.
        JsonNode parts = call(post(COMMANDES + "/" + c.get("id").asText() + "/split" + scope + "&acteurUserAccountId=" + waiterAna), Map.of("parts", List.of(
                Map.of("label", "Jean", "ligneIds", List.of(b)),
                Map.of("label", "Marie", "lignesAlloueesJson", "[{\"ligneCommandeId\":\"" + a + "\",\"quantite\":1}]"))), 200);
        assertThat(parts).hasSize(2);
        // Each part is priced from its lines: Jean 1 × 3000 = 3000 and Marie 1 × 2500 = 2500.
        assertThat(parts.get(0).get("montant").asDouble()).isEqualTo(3000);
        assertThat(parts.get(1).get("montant").asDouble()).isEqualTo(2500);
        assertThat(parts.get(1).get("statutPaiement").asText()).isEqualTo("NON_PAYE");
    }

    @Test
    void tableEditLockIsHeldThenReleasedForTheNextWaiter() throws Exception {
        // Ends with the acteur parameter so that each call appends the waiter's id.
        String lock = "/api/resto/tables/" + table + "/edit-lock" + scope + "&acteurUserAccountId=";
        assertThat(call(post(lock + waiterAna), null, 200).get("editLockUserId").asText()).isEqualTo(waiterAna);
        // Bob gets 403 with EDIT_LOCKED, and details names Ana as the holder.
        JsonNode refused = call(post(lock + waiterBob), null, 403);
        assertThat(refused.get("code").asText()).isEqualTo("EDIT_LOCKED");
        assertThat(refused.get("details").asText()).isEqualTo(waiterAna);
        // Once Ana releases the lock, Bob can take it.
        assertThat(call(delete(lock + waiterAna), null, 200).get("released").asBoolean()).isTrue();
        assertThat(call(post(lock + waiterBob), null, 200).get("editLockUserId").asText()).isEqualTo(waiterBob);
    }

    // ── Fault paths ──────────────────────────────────────────────────────────

    @Test
    void kitchenConflictsAnswer409WithTheCurrentState() throws Exception {
        JsonNode c = commande(2, 2500);
        String id = c.get("id").asText(), ligneId = c.get("lignes").get(0).get("id").asText();
        String req = UUID.randomUUID().toString();
        // This first print sends both units, leaving nothing pending.
        call(post(COMMANDES + "/" + id + "/kitchen/print" + scope), Map.of("clientRequestId", req, "printConfigId", printConfig), 200);

        // A new print with nothing pending is 409, and the body still carries the current state,
        // showing 2 sent.
        JsonNode nothing = call(post(COMMANDES + "/" + id + "/kitchen/print" + scope),
                Map.of("clientRequestId", UUID.randomUUID().toString(), "printConfigId", printConfig), 409);
        assertThat(nothing.get("code").asText()).isEqualTo("KITCHEN_NOTHING_TO_PRINT");
        assertThat(nothing.at("/state/lignes/0/parConfig/0/envoyee").asDouble()).isEqualTo(2);

        // Cancelling 3 when only 2 were sent is a KITCHEN_CONFLICT.
        JsonNode tooMuch = call(post(COMMANDES + "/" + id + "/kitchen/cancel" + scope), Map.of("clientRequestId", UUID.randomUUID().toString(),
                "printConfigId", printConfig, "cancelQuantities", Map.of(ligneId, 3)), 409);
        assertThat(tooMuch.get("code").asText()).isEqualTo("KITCHEN_CONFLICT");
        assertThat(tooMuch.at("/state/lignes/0/quantiteEnvoyee").asDouble()).isEqualTo(2);

        // Reusing the print's clientRequestId on a cancel is refused as already processed, even
        // though the action differs.
        JsonNode reused = call(post(COMMANDES + "/" + id + "/kitchen/cancel" + scope), Map.of("clientRequestId", req, "printConfigId", printConfig), 409);
        assertThat(reused.get("code").asText()).isEqualTo("KITCHEN_ALREADY_PROCESSED");

        // a line cannot go below what the kitchen already received
        call(put(COMMANDES + "/" + id + "/lignes" + scope + "&acteurUserAccountId=" + waiterAna),
                List.of(Map.of("id", ligneId, "quantite", 1, "prixUnitaire", 2500)), 400);
    }

    @Test
    void payingMoreThanDueIsRefusedAndLessLeavesAnAdvanceToComplete() throws Exception {
        String id = commande(2, 2500).get("id").asText();
        String pay = COMMANDES + "/" + id + "/payer" + scope + "&acteurUserAccountId=" + waiterAna;
        // 6000 exceeds the 5000 due: refused with 400, and the check below shows no transaction
        // was stored.
        call(post(pay), Map.of("transactions", List.of(Map.of("montant", 6000, "payementType", "ESPECE"))), 400);
        assertThat(call(get(COMMANDES + "/" + id + "/transactions-commande" + scope), null, 200)).isEmpty();

        // 2000 of 5000 leaves 3000 to pay, and the invoice is AVANCES.
        JsonNode partial = call(post(pay), Map.of("transactions", List.of(Map.of("montant", 2000, "payementType", "ESPECE"))), 200);
        assertThat(partial.get("factureStatus").asText()).isEqualTo("AVANCES");
        assertThat(partial.get("resteAPayer").asDouble()).isEqualTo(3000);

        // The remaining 3000 with another payment type brings montantPaye to 5000 and the invoice
        // to PAYE.
        JsonNode rest = call(post(pay), Map.of("transactions", List.of(Map.of("montant", 3000, "payementType", "MTN_MONEY"))), 200);
        assertThat(rest.get("factureStatus").asText()).isEqualTo("PAYE");
        assertThat(rest.get("montantPaye").asDouble()).isEqualTo(5000);
    }

    @Test
    void splitRefusesImpossiblePartsAndCashedCommandes() throws Exception {
        JsonNode c = commande(2, 2500);
        String id = c.get("id").asText(), a = c.get("lignes").get(0).get("id").asText();
        String split = COMMANDES + "/" + id + "/split" + scope + "&acteurUserAccountId=" + waiterAna;
        // Allocates 3 units of a line that holds only 2.
        call(post(split), Map.of("parts", List.of(Map.of("label", "X",
                "lignesAlloueesJson", "[{\"ligneCommandeId\":\"" + a + "\",\"quantite\":3}]"))), 400);
        // A negative part amount is refused.
        call(post(split), Map.of("parts", List.of(Map.of("label", "X", "montant", -1, "ligneIds", List.of(a)))), 400);

        // After full payment, even a well-formed split is refused.
        call(post(COMMANDES + "/" + id + "/payer" + scope + "&acteurUserAccountId=" + waiterAna),
                Map.of("transactions", List.of(Map.of("montant", 5000, "payementType", "ESPECE"))), 200);
        call(post(split), Map.of("parts", List.of(Map.of("label", "X", "ligneIds", List.of(a)))), 400);
    }

    @Test
    void locksAndCommandesHeldByAnotherWaiterAreRefused() throws Exception {
        // a waiter cannot open a second commande on a table another waiter is editing
        commande(1, 2500);
        // Ana's commande already holds the table, so Bob opening another one on it gets 403.
        call(post(COMMANDES + "?acteurUserAccountId=" + waiterBob), commandeBody(List.of(ligne(1, 2500))), 403);

        // A takeaway order has no table, so it is locked through the commande's own edit-lock
        // endpoint.
        JsonNode takeaway = call(post(COMMANDES + "?acteurUserAccountId=" + waiterAna), Map.of("structureId", structureId, "apiObjetId", apiObjetId,
                "modeService", "A_EMPORTER", "userAccountId", waiterAna, "lignes", List.of(ligne(1, 2500))), 201);
        String lock = COMMANDES + "/" + takeaway.get("id").asText() + "/edit-lock" + scope + "&acteurUserAccountId=";
        call(post(lock + waiterAna), null, 200);
        assertThat(call(post(lock + waiterBob), null, 403).get("code").asText()).isEqualTo("EDIT_LOCKED");
        // Bob cannot keep alive a lock he does not hold.
        call(post(COMMANDES + "/" + takeaway.get("id").asText() + "/edit-lock/heartbeat" + scope + "&acteurUserAccountId=" + waiterBob), null, 403);
        // and only the owner edits the lines
        call(post(COMMANDES + "/" + takeaway.get("id").asText() + "/lignes" + scope + "&acteurUserAccountId=" + waiterBob), List.of(ligne(1, 2500)), 400);
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private String user(String name) throws Exception {
        // The bounds always yield eight digits, so each phone is "+2376" followed by eight digits,
        // drawn at random to avoid clashes.
        String phone = "+2376" + ThreadLocalRandom.current().nextInt(10_000_000, 99_999_999);
        // Creates the waiter as a collaborator of this test's structure and returns the new
        // account id.
        return call(post("/api/user-account/create-collaborateur"), Map.of("firstName", name, "lastName", "Serveur",
                "phone", phone, "password", "secret12", "structureId", structureId, "apiObjetId", apiObjetId), 201).get("id").asText();
    }

    private Map<String, Object> ligne(double quantite, double prix) {
        // Each line uses the setup dish; only the quantity and the unit price vary.
        return Map.of("platId", plat, "libellePlat", "Poulet DG", "quantite", quantite, "prixUnitaire", prix);
    }

    private Map<String, Object> commandeBody(List<Map<String, Object>> lignes) {
        // Map.of rejects null values, so every id here must already be set by setup before this is
        // called.
        return Map.of("structureId", structureId, "apiObjetId", apiObjetId, "tableId", table, "modeService", "SUR_PLACE",
                "userAccountId", waiterAna, "lignes", lignes);
    }

    /** A table commande opened by waiterAna with one line. */
    private JsonNode commande(double quantite, double prix) throws Exception {
        // Expects 201 and returns the created order, whose lignes array holds the single line.
        return call(post(COMMANDES + "?acteurUserAccountId=" + waiterAna), commandeBody(List.of(ligne(quantite, prix))), 201);
    }

    private JsonNode call(MockHttpServletRequestBuilder req, Object body, int expected) throws Exception {
        // A null body sends no content and no content type, as the lock and read calls need.
        if (body != null) {
            req.contentType(MediaType.APPLICATION_JSON).content(OM.writeValueAsString(body));
        }
        // Decoded explicitly as UTF-8, so accented text in replies reads correctly.
        String out = mvc.perform(req).andExpect(status().is(expected)).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
        // An empty reply yields null, so callers that expect no body must not dereference the
        // result.
        return out.isBlank() ? null : OM.readTree(out);
    }
}
