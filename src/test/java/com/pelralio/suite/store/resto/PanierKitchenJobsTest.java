/*
 * Exercises the basket kitchen endpoints: sync copies basket lines into kitchen state, print sends
 * quantities to a print config, and cancel takes printed quantities back. Setup creates the
 * structure, a collaborator, a PLAT article and a print config covering the article's category
 * through the API, then inserts a basket with one line of quantity 2 directly with jdbc. Every
 * call posts JSON with the structure and apiObjetId as query parameters. clientRequestId makes
 * print and cancel idempotent, and conflicts come back as 409 carrying the current state.
 */
package com.pelralio.suite.store.resto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.IntegrationTest;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Shop basket kitchen flow (sync, print, cancel) through /api/pannier/{id}/kitchen/**. */
class PanierKitchenJobsTest extends IntegrationTest {

    /**
     * A plain mapper, separate from the application's, used to write request maps and read
     * responses.
     */
    static final ObjectMapper OM = new ObjectMapper();

    String structureId, apiObjetId, panier, cartLine, printConfig, base;

    /**
     * The cloud has no endpoint that opens a basket (baskets come from the shops by sync), so the
     * basket and its line are written as rows; structure, article and print config go through the API.
     */
    @BeforeEach
    void basket() throws Exception {
        apiObjetId = "poste-" + UUID.randomUUID();
        structureId = call("/api/structure", Map.of("apiObjetId", apiObjetId, "name", "Boutique"), 201).get("id").asText();
        String cat = "cat-" + UUID.randomUUID();
        // The random eight-digit number after +2376 gives a different phone on each run.
        String vendeur = call("/api/user-account/create-collaborateur", Map.of("firstName", "Caisse", "lastName", "Un", "phone",
                "+2376" + ThreadLocalRandom.current().nextInt(10_000_000, 99_999_999), "password", "secret12",
                "structureId", structureId, "apiObjetId", apiObjetId), 201).get("id").asText();
        String article = call("/api/equipement?employerId=" + vendeur, Map.of("name", "Brochette " + UUID.randomUUID(),
                "structureId", structureId, "apiObjetId", apiObjetId, "equipementType", "PLAT", "categoryId", cat), 201).get("id").asText();
        // The config lists the article's category, so the basket line falls under this print
        // config.
        printConfig = call("/api/resto/bon-print-configs", Map.of("structureId", structureId, "apiObjetId", apiObjetId,
                "name", "Cuisine", "categoryIdsJson", "[\"" + cat + "\"]"), 201).get("id").asText();
        panier = UUID.randomUUID().toString();
        cartLine = UUID.randomUUID().toString();
        // EN_ATTENTE leaves the basket open to kitchen actions; paidBasketTakesNoKitchenAction
        // switches it to PAYE.
        jdbc.update("INSERT INTO pannier (id, structure_id, api_objet_id, facture_status, create_at, update_at)"
                + " VALUES (?, ?, ?, 'EN_ATTENTE', now(), now())", panier, structureId, apiObjetId);
        // One line for the article with qte_selectionne 2, the quantity that sync and print are
        // expected to report.
        jdbc.update("INSERT INTO pannier_equipement (id, pannier_id, equipement_id, structure_id, api_objet_id, category_id,"
                + " name, qte_selectionne, equipement_type, marge_produit, prix, qte_restante, source_id, create_at, update_at)"
                + " VALUES (?, ?, ?, ?, ?, ?, 'BROCHETTE', 2, 'PLAT', 0, 0, 0, ?, now(), now())",
                cartLine, panier, article, structureId, apiObjetId, cat, article);
        // Ends with a slash so the action name can be appended directly.
        base = "/api/pannier/" + panier + "/kitchen/";
    }

    @Test
    void basketLinesAreSyncedThenPrintedOnce() throws Exception {
        // Map.of() is serialised as {}, an empty JSON body.
        JsonNode state = call(base + "sync" + scope(), Map.of(), 200);
        assertThat(state.at("/lignes/0/pannierLineId").asText()).isEqualTo(cartLine);
        assertThat(state.at("/lignes/0/quantiteDemandee").asDouble()).isEqualTo(2);

        String req = UUID.randomUUID().toString();
        JsonNode printed = call(base + "print" + scope(), Map.of("clientRequestId", req, "printConfigId", printConfig), 200);
        assertThat(printed.at("/deltas/0/quantite").asDouble()).isEqualTo(2);
        assertThat(printed.at("/state/lignes/0/ligneStatut").asText()).isEqualTo("IMPRIMEE");
        // Resending the same clientRequestId answers 200 with alreadyProcessed instead of printing
        // again.
        assertThat(call(base + "print" + scope(), Map.of("clientRequestId", req, "printConfigId", printConfig), 200)
                .get("alreadyProcessed").asBoolean()).isTrue();
    }

    @Test
    void cancelConflictsAnswer409WithStateAndPartialCancelReopensTheLine() throws Exception {
        String req = UUID.randomUUID().toString();
        call(base + "print" + scope(), Map.of("clientRequestId", req, "printConfigId", printConfig), 200);

        // Cancelling 3 when only 2 were printed is a conflict, and the returned state still shows
        // 2 printed.
        JsonNode tooMuch = call(base + "cancel" + scope(), Map.of("clientRequestId", UUID.randomUUID().toString(),
                "printConfigId", printConfig, "cancelQuantities", Map.of(cartLine, 3)), 409);
        assertThat(tooMuch.get("code").asText()).isEqualTo("KITCHEN_CONFLICT");
        assertThat(tooMuch.at("/state/lignes/0/quantiteImprimee").asDouble()).isEqualTo(2);
        // A clientRequestId already used by the print cannot be reused for a cancel.
        assertThat(call(base + "cancel" + scope(), Map.of("clientRequestId", req), 409).get("code").asText())
                .isEqualTo("KITCHEN_ALREADY_PROCESSED");

        // Cancelling 1 of the 2 leaves 1 printed and sets the line back to AJOUTEE.
        JsonNode one = call(base + "cancel" + scope(), Map.of("clientRequestId", UUID.randomUUID().toString(),
                "printConfigId", printConfig, "cancelQuantities", Map.of(cartLine, 1)), 200);
        assertThat(one.at("/state/lignes/0/quantiteImprimee").asDouble()).isEqualTo(1);
        assertThat(one.at("/state/lignes/0/ligneStatut").asText()).isEqualTo("AJOUTEE");
    }

    @Test
    void paidBasketTakesNoKitchenAction() throws Exception {
        // Once the basket is PAYE, both sync and print answer 400.
        jdbc.update("UPDATE pannier SET facture_status = 'PAYE' WHERE id = ?", panier);
        call(base + "sync" + scope(), Map.of(), 400);
        call(base + "print" + scope(), Map.of("clientRequestId", UUID.randomUUID().toString(), "printConfigId", printConfig), 400);
    }

    private String scope() {
        return "?structureId=" + structureId + "&apiObjetId=" + apiObjetId;
    }

    private JsonNode call(String url, Object body, int expected) throws Exception {
        String out = mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(OM.writeValueAsString(body)))
                .andExpect(status().is(expected)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // A blank response body gives null, not a parse error.
        return out.isBlank() ? null : OM.readTree(out);
    }
}
