/*
 * Exercises the accounting API end to end through MockMvc against one registered shop, whose
 * exercice, OHADA chart and journals are set up once in books(). The PER_CLASS lifecycle lets that
 * @BeforeAll be an instance method and keeps shop and exercice shared by every test, so entries
 * posted by one test stay in the same books as the others. Helpers turn account numbers into chart
 * ids, post a two-line validated entry, fetch a named report for the shared exercice and read
 * draft totals straight from the database. Tests that need a ledger of their own register a second
 * shop.
 */
package com.pelralio.suite.store.compta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.ShopFixture;
import com.pelralio.suite.store.config.security.api.ApiJwtService;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

/** Accounting: OHADA chart and journals, entries (/api/compta/ecritures), reports and sales posted automatically. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ComptaJobsTest extends IntegrationTest {

    /**
     * Issues an access token for the first shop's user, which is then sent as a bearer header
     * against another shop's resources.
     */
    @Autowired
    private ApiJwtService apiJwtService;

    /**
     * Registered once and reused by every test, so its ledger accumulates entries across tests.
     */
    private ShopFixture shop;
    /**
     * Id returned by openExercice; the default exerciceId for posted entries and reports.
     */
    private String exercice;

    /**
     * Runs once before any test because of the PER_CLASS lifecycle; the chart must be initialised
     * before compte() can resolve any account number.
     */
    @BeforeAll
    void books() throws Exception {
        shop = ShopFixture.register(mvc);
        exercice = shop.openExercice();
        shop.call(POST, "/api/compta/referentiel/plan-ohada/init?structureId=" + shop.structureId
                + "&apiObjetId=" + shop.apiObjetId, null, 200);
        shop.call(POST, "/api/compta/journaux/init?structureId=" + shop.structureId, null, 200);
    }

    /**
     * Looks up a chart account by its number and returns its id as text; each call is a separate
     * request, so every post() costs two lookups.
     */
    private String compte(long numero) throws Exception {
        return shop.call(GET, "/api/compta/referentiel/plan-ohada/by-numero?structureId=" + shop.structureId
                + "&numero=" + numero, null, 200).path("id").asText();
    }

    /**
     * Sends a debit line on debitAccount and a credit line on creditAccount to create-and-validate
     * and asserts the given HTTP status. Debit and credit are separate arguments so unbalanced
     * amounts such as 1000 against 900 can be sent, and callers pass 400 or 422 to read the error
     * body.
     */
    private JsonNode post(String exerciceId, long debitAccount, long creditAccount, double debit, double credit, int status)
            throws Exception {
        return shop.call(POST, "/api/compta/ecritures/saisies/create-and-validate?structureId=" + shop.structureId
                + "&exerciceId=" + exerciceId, List.of(
                        Map.of("compteId", compte(debitAccount), "debit", debit, "credit", 0, "libele", "test"),
                        Map.of("compteId", compte(creditAccount), "debit", 0, "credit", credit, "libele", "test")), status);
    }

    /**
     * Always reports on the shared exercice, so figures include entries from every test run before
     * it.
     */
    private JsonNode report(String name) throws Exception {
        return shop.call(GET, "/api/compta/reporting/" + name + "?structureId=" + shop.structureId
                + "&exerciceId=" + exercice, null, 200);
    }

    /**
     * Sums debit and credit per account number over the shop's BROUILLON lines that are not
     * soft-deleted, mapping each number to [debit, credit]. Lines whose label ends in " Loyer
     * mars" are left out because the expense test posts into this same shop, so the expected map
     * does not depend on test order.
     */
    private Map<Long, List<Double>> drafts() {
        Map<Long, List<Double>> byAccount = new HashMap<>();
        jdbc.query("SELECT p.numero_compte, sum(e.debit) AS d, sum(e.credit) AS c FROM compta_ecriture e"
                + " JOIN compta_plan_comptable_ohada p ON p.id = e.compte_id WHERE e.structure_id = ?"
                + " AND e.statut = 'BROUILLON' AND e.delete_at IS NULL AND e.libele NOT LIKE '% Loyer mars' GROUP BY 1", rs -> {
                    // GROUP BY 1 yields one row per account number, so each put adds a new key and
                    // never overwrites one.
                    byAccount.put(rs.getLong(1), List.of(rs.getDouble(2), rs.getDouble(3)));
                }, shop.structureId);
        return byAccount;
    }

    // ---- jobs ----

    @Test
    void validatedCashSaleFeedsBalanceBilanAndIncomeStatement() throws Exception {
        // Cash 571 debited and sales 701 credited for 1000, validated in one call.
        post(exercice, 571, 701, 1000, 1000, 200);

        JsonNode balance = report("balance");
        // The balance must report equal debit and credit totals overall.
        assertTrue(balance.path("equilibree").asBoolean());
        // findParents gathers every object holding a numeroCompte field at any depth; the filter
        // keeps the cash account's line.
        JsonNode caisse = balance.path("lignes").findParents("numeroCompte").stream()
                .filter(l -> l.path("numeroCompte").asLong() == 571).findFirst().orElseThrow();
        assertEquals(1000.0, caisse.path("soldeDebiteur").asDouble());
        // The same 1000 must appear as cash on the bilan, as sale of goods in the income statement
        // and as turnover in the summary.
        assertEquals(1000.0, report("bilan").at("/actif/disponibilites/valeurNette").asDouble());
        assertEquals(1000.0, report("compte-resultat").at("/venteMarchandises/exerciceN").asDouble());
        assertEquals(1000.0, report("synthese").at("/chiffreAffaires/valeurN").asDouble());
    }

    @Test
    void paidSaleIsPostedAsDraftEntries() throws Exception {
        // A PRODUIT category, whose id later keys its own automation mapping.
        String category = shop.call(POST, "/api/category", Map.of("structureId", shop.structureId, "apiObjetId",
                shop.apiObjetId, "titre", "Hygiene", "categoryType", "PRODUIT"), 201).path("id").asText();
        // counterpart accounts, set as the automation screen does
        String[][] mappings = {{"CLIENT_CREANCE", "411", null, null}, {"TVA_COLLECTEE", "443", null, null},
                {"TRESORERIE_ESPECE", "571", null, null}, {category, "603", "701", "311"}};
        // Each row holds type, charge account, revenue account and stock account; null numbers are
        // sent as JSON null rather than looked up, so only the category row carries revenue 701
        // and stock 311.
        for (String[] m : mappings) {
            shop.call(POST, "/api/compta/automatisation", ShopFixture.JSON.createObjectNode()
                    .put("structureId", shop.structureId).put("type", m[0]).put("compteChargePlanId", compte(Long.parseLong(m[1])))
                    .put("compteRevenuPlanId", m[2] == null ? null : compte(Long.parseLong(m[2])))
                    .put("compteStockPlanId", m[3] == null ? null : compte(Long.parseLong(m[3]))), 200);
        }
        String p = shop.product("Shampoing", 10, Map.of("category", "hygiene"));
        ObjectNode sale = shop.sale(p, 2, "PAYE"); // 2 x 150, bought at 100
        ((ObjectNode) sale.at("/pannier/equipements/0")).put("categoryId", category);
        shop.call(POST, "/api/vente/process-payment", sale, 201);

        // invoice 411/701, cash payment 571/411, cost of sale 603/311: all waiting for validation
        assertEquals(Map.of(411L, List.of(300.0, 300.0), 701L, List.of(0.0, 300.0), 571L, List.of(300.0, 0.0),
                603L, List.of(200.0, 0.0), 311L, List.of(0.0, 200.0)), drafts());
    }

    @Test
    void approvedExpenseOfACategoryMappedOnceIsPostedToItsChargeAndTheCash() throws Exception {
        // A DEPENSE category, mapped below to charge account 622.
        String category = shop.call(POST, "/api/category", Map.of("structureId", shop.structureId, "apiObjetId",
                shop.apiObjetId, "titre", "Loyer", "categoryType", "DEPENSE"), 201).path("id").asText();
        // Map.of cannot hold nulls, so the revenue and stock keys are simply left out of these
        // requests.
        shop.call(POST, "/api/compta/automatisation", Map.of("structureId", shop.structureId,
                "type", "TRESORERIE_ESPECE", "compteChargePlanId", compte(571)), 200);
        // saved once with its charge account only: its revenue field is stored blank
        shop.call(POST, "/api/compta/automatisation", Map.of("structureId", shop.structureId,
                "type", category, "compteChargePlanId", compte(622)), 200);
        // A cash expense of 80 in the new category, created pending before approval.
        String depense = shop.call(POST, "/api/depense", Map.of("structureId", shop.structureId, "apiObjetId",
                shop.apiObjetId, "categoryId", category, "label", "Loyer mars", "sommeDepense", 80,
                "payementType", "ESPECE"), 201).path("id").asText();
        // Approval is what triggers the posting checked below.
        shop.call(POST, "/api/depense/" + depense + "/approuver?validateByAccountId=" + shop.userId, null, 200);

        // Exactly two rows are expected, ordered by account number: 571 credited 80 and 622
        // debited 80. Their label ending matches the pattern drafts() excludes.
        assertEquals(List.of(List.of(571.0, 0.0, 80.0), List.of(622.0, 80.0, 0.0)), jdbc.query(
                "SELECT p.numero_compte, e.debit, e.credit FROM compta_ecriture e JOIN compta_plan_comptable_ohada p"
                        + " ON p.id = e.compte_id WHERE e.structure_id = ? AND e.libele LIKE '% Loyer mars' ORDER BY 1",
                (rs, i) -> List.of(rs.getDouble(1), rs.getDouble(2), rs.getDouble(3)), shop.structureId));
    }

    @Test
    void expenseIsApprovedOrRejectedOnlyByAUserOfItsShop() throws Exception {
        // A second shop owns the expenses, so the first shop's user is an outsider to them.
        ShopFixture other = ShopFixture.register(mvc);
        String bearer = "Bearer " + apiJwtService.issueTokenPair(shop.userId).accessToken();
        // No categoryId is sent, so these expenses have no mapping of their own.
        Map<String, Object> body = Map.of("structureId", other.structureId, "apiObjetId", other.apiObjetId,
                "label", "Loyer avril", "sommeDepense", 80, "payementType", "ESPECE");
        String approved = other.call(POST, "/api/depense", body, 201).path("id").asText();
        String rejected = other.call(POST, "/api/depense", body, 201).path("id").asText();

        // Approving with the outsider's token must be refused with 403.
        mvc.perform(request(POST, "/api/depense/" + approved + "/approuver").param("validateByAccountId", shop.userId)
                .header("Authorization", bearer)).andExpect(status().isForbidden());
        // Rejecting is refused the same way.
        mvc.perform(request(POST, "/api/depense/" + rejected + "/rejeter").header("Authorization", bearer))
                .andExpect(status().isForbidden());
        // Both rows must still hold the pending state as stored, so neither refused call changed
        // anything.
        assertEquals(List.of("EN_ATTENTTE", "EN_ATTENTTE"), jdbc.queryForList("SELECT depense_state FROM depense"
                + " WHERE id IN (?, ?)", String.class, approved, rejected));
    }

    @Test
    void reversingAValidatedEntryCancelsIt() throws Exception {
        // 500 debited on bank 521 and credited on 7011; the returned id is the saisie.
        String saisie = post(exercice, 521, 7011, 500, 500, 200).path("id").asText();
        // Id of the entry's first line, used for the delete attempt.
        String ligne = shop.call(GET, "/api/compta/ecritures/saisies/" + saisie + "/lignes?structureId=" + shop.structureId,
                null, 200).get(0).path("id").asText();
        // a validated line is immutable
        shop.call(DELETE, "/api/compta/ecritures/lignes/" + ligne + "?structureId=" + shop.structureId, null, 400);

        // The reversal posts the opposite amounts, so 521 ends with 500 debit, 500 credit and a
        // debit balance of 500 - 500 = 0.
        shop.call(POST, "/api/compta/ecritures/correction/contre-passer/" + saisie + "?structureId=" + shop.structureId, null, 200);
        JsonNode banque = report("balance").path("lignes").findParents("numeroCompte").stream()
                .filter(l -> l.path("numeroCompte").asLong() == 521).findFirst().orElseThrow();
        assertEquals(List.of(500.0, 500.0, 0.0), List.of(banque.path("totalDebit").asDouble(),
                banque.path("totalCredit").asDouble(), banque.path("soldeDebiteur").asDouble()));
    }

    @Test
    void saleWithAGlobalDiscountIsPostedOnItsInvoiceTotal() throws Exception {
        // A fresh shop so the 411/701 sums below contain only this sale.
        ShopFixture other = ShopFixture.register(mvc);
        other.openExercice();
        other.call(POST, "/api/compta/referentiel/plan-ohada/init?structureId=" + other.structureId
                + "&apiObjetId=" + other.apiObjetId, null, 200);
        other.call(POST, "/api/compta/journaux/init?structureId=" + other.structureId, null, 200);
        String category = other.call(POST, "/api/category", Map.of("structureId", other.structureId, "apiObjetId",
                other.apiObjetId, "titre", "Hygiene", "categoryType", "PRODUIT"), 201).path("id").asText();
        String[][] mappings = {{"CLIENT_CREANCE", "411", null, null}, {"TVA_COLLECTEE", "443", null, null},
                {"TRESORERIE_ESPECE", "571", null, null}, {category, "603", "701", "311"}};
        // Resolves each number once; HashMap.get(null) returns null, so the null cells of the
        // mapping rows stay null in the request.
        Map<String, String> comptes = new HashMap<>();
        for (String numero : List.of("411", "443", "571", "603", "701", "311")) {
            comptes.put(numero, other.call(GET, "/api/compta/referentiel/plan-ohada/by-numero?structureId="
                    + other.structureId + "&numero=" + numero, null, 200).path("id").asText());
        }
        for (String[] m : mappings) {
            other.call(POST, "/api/compta/automatisation", ShopFixture.JSON.createObjectNode()
                    .put("structureId", other.structureId).put("type", m[0]).put("compteChargePlanId", comptes.get(m[1]))
                    .put("compteRevenuPlanId", comptes.get(m[2])).put("compteStockPlanId", comptes.get(m[3])), 200);
        }
        // 2 x 150 less a discount of 50 on the whole invoice
        ObjectNode sale = other.sale(other.product("Shampoing", 10, Map.of()), 2, "PAYE");
        ((ObjectNode) sale.get("pannier")).put("remise", 50).put("montantTotal", 250).put("montantTotalHt", 250)
                .put("montantRecu", 250);
        ((ObjectNode) sale.at("/pannier/equipements/0")).put("categoryId", category);
        ((ObjectNode) sale.at("/selectedTransactions/0")).put("montant", 250);
        other.call(POST, "/api/vente/process-payment", sale, 201);

        // invoice 411/701 on the discounted total, cash payment 571/411
        assertEquals(List.of(List.of(411.0, 250.0, 250.0), List.of(701.0, 0.0, 250.0)), jdbc.query(
                "SELECT p.numero_compte, sum(e.debit), sum(e.credit) FROM compta_ecriture e JOIN compta_plan_comptable_ohada p"
                        + " ON p.id = e.compte_id WHERE e.structure_id = ? AND p.numero_compte IN (411, 701) GROUP BY 1 ORDER BY 1",
                (rs, i) -> List.of(rs.getDouble(1), rs.getDouble(2), rs.getDouble(3)), other.structureId));
    }

    @Test
    void periodBalanceCountsOnlyTheEntriesDatedInThePeriod() throws Exception {
        // Entries are dated within the current year.
        int year = LocalDate.now().getYear();
        // Each pair is month and amount: 300 on the 10th of February, 200 on the 10th of March.
        for (int[] entry : new int[][] {{2, 300}, {3, 200}}) { // 300 in February, 200 in March
            shop.call(POST, "/api/compta/ecritures/saisies/create-and-validate?structureId=" + shop.structureId
                    + "&exerciceId=" + exercice + "&dateOperation=" + LocalDate.of(year, entry[0], 10) + "T10:00:00Z", List.of(
                            Map.of("compteId", compte(605), "debit", entry[1], "credit", 0, "libele", "test"),
                            Map.of("compteId", compte(401), "debit", 0, "credit", entry[1], "libele", "test")), 200);
        }

        // The period runs from the first instant to the last second of March, UTC.
        JsonNode march = shop.call(GET, "/api/compta/reporting/balance/periode?structureId=" + shop.structureId
                + "&exerciceId=" + exercice + "&dateDebut=" + year + "-03-01T00:00:00Z&dateFin=" + year + "-03-31T23:59:59Z",
                null, 200);
        JsonNode achats = march.path("lignes").findParents("numeroCompte").stream()
                .filter(l -> l.path("numeroCompte").asLong() == 605).findFirst().orElseThrow();
        // Only March's 200 counts; February's 300 falls outside the period.
        assertEquals(200.0, achats.path("totalDebit").asDouble());
    }

    @Test
    void fixedAssetsInProgressAndSharePremiumsAreShownOnTheirOwnBilanLinesOnly() throws Exception {
        // 500 debited on 2291 and credited on 1051.
        post(exercice, 2291, 1051, 500, 500, 200);

        JsonNode bilan = report("bilan");
        // The 500 must sit on the in-progress assets and share premium lines, with land and share
        // capital left at zero.
        assertEquals(List.of(0.0, 500.0, 0.0, 500.0), List.of(bilan.at("/actif/terrains/valeurNette").asDouble(),
                bilan.at("/actif/immobilisationsEnCours/valeurNette").asDouble(),
                bilan.at("/passif/capitalSocialOuIndividuel/valeurNette").asDouble(),
                bilan.at("/passif/primesDEmissionFusion/valeurNette").asDouble()));
    }

    // ---- rules the entries rest on ----

    @Test
    void invalidEntriesAreRefusedAndNothingIsStored() throws Exception {
        // Random id for an exercice that exists only in the database.
        String closed = UUID.randomUUID().toString();
        // Inserted directly with CLOTURE status and a year-2000 range, so entries posted against
        // it must be refused.
        jdbc.update("INSERT INTO compta_exercice (id, structure_id, nom, date_debut, date_fin, statut, create_at, update_at)"
                + " VALUES (?, ?, '2000', '2000-01-01', '2000-12-31', 'CLOTURE', now(), now())", closed, shop.structureId);
        // Saisie count before the three refused posts.
        Integer before = jdbc.queryForObject("SELECT count(*) FROM compta_saisie WHERE structure_id = ?", Integer.class,
                shop.structureId);

        // 1000 against 900 is unbalanced and answers 422.
        assertTrue(post(exercice, 571, 701, 1000, 900, 422).path("error").asText().contains("pas équilibrée"));
        // Account 132 cannot take entries, which answers 400.
        assertTrue(post(exercice, 132, 701, 10, 10, 400).path("error").asText().contains("n'est pas mouvementable"));
        // An exercice that is not open answers 422, and the error names the required status.
        assertTrue(post(closed, 571, 701, 10, 10, 422).path("error").asText().contains("OUVERT"));
        // An unchanged count shows that none of the three refused calls stored a saisie.
        assertEquals(before, jdbc.queryForObject("SELECT count(*) FROM compta_saisie WHERE structure_id = ?",
                Integer.class, shop.structureId));
    }
}
