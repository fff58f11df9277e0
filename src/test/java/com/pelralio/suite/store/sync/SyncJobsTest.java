/*
 * Integration tests that drive the cloud sync endpoints through the inherited `mvc` and then check
 * both the JSON responses and the database rows through `jdbc`. Every push goes through `push`,
 * which wraps one row JSON (usually from `clientRow`) into a push request. Pulls go through `pull`
 * or an inline request, and responses are parsed by `body`. Each test gets a new random structure
 * id before it runs, so its rows and its latest-version reads stay within that structure. The last
 * two tests call `ServerSyncMigration.init` and the version-numbering database functions directly.
 */
package com.pelralio.suite.store.sync;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.sync.server.ServerSyncMigration;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/** Cloud side of the shop/cloud sync: the push and pull the local server calls. */
class SyncJobsTest extends IntegrationTest {

    /**
     * Pushes come from device A and pulls from device B, so each pull shows that a row written on
     * one device reaches another.
     */
    private static final String DEVICE_A = "11111111-1111-1111-1111-111111111111";
    private static final String DEVICE_B = "22222222-2222-2222-2222-222222222222";

    @Autowired
    private ObjectMapper json;

    @Autowired
    private ServerSyncMigration serverSyncMigration;

    /**
     * Set anew before every test, so the duplicate-name test relies on both of its pushes sharing
     * this value.
     */
    private String structureId;

    @BeforeEach
    void structure() {
        structureId = UUID.randomUUID().toString();
    }

    @Test
    void pushedRowIsPulledByAnotherDeviceWithTheServerVersion() throws Exception {
        // Taken before the push, so a pull since this value sees only this test's row, which the
        // `pullSize` of 1 confirms.
        long before = latestVersion();
        String id = UUID.randomUUID().toString();
        // The device sends version 3, but the response carries the server's own number, which must
        // exceed `before` and match the latest-version endpoint.
        JsonNode pushed = body(push(DEVICE_A, "client", clientRow(id, "Client Local", 3)).andExpect(status().isOk()));
        assertThat(pushed.get("appliedCount").asInt()).isEqualTo(1);
        long version = pushed.get("latestSuiteDataVersion").asLong();
        assertThat(version).isGreaterThan(before).isEqualTo(latestVersion());

        // The pulled change must carry the server-assigned version rather than the 3 the device
        // pushed.
        JsonNode pulled = body(pull(DEVICE_B, before, 50, 0));
        assertThat(pulled.get("pullSize").asInt()).isEqualTo(1);
        assertThat(pulled.at("/changes/0/id").asText()).isEqualTo(id);
        assertThat(pulled.at("/changes/0/suiteDataVersion").asLong()).isEqualTo(version);
        assertThat(pulled.at("/changes/0/rowData/nom_complet").asText()).isEqualTo("Client Local");
    }

    @Test
    void stalePushedVersionIsReplacedByAFreshServerVersion() throws Exception {
        String id = UUID.randomUUID().toString();
        // The first write gets a server version even though the row claims version 1.
        long first = body(push(DEVICE_A, "client", clientRow(id, "Avant", 1))).get("latestSuiteDataVersion").asLong();

        // The device still carries version 1 for this row: the server numbers the write itself.
        long second = body(push(DEVICE_A, "client", clientRow(id, "Après", 1))
                .andExpect(jsonPath("$.appliedCount").value(1))).get("latestSuiteDataVersion").asLong();
        // For example, if `first` was 41, `second` is at least 42, and the stored row holds
        // "Après" with exactly that version.
        assertThat(second).isGreaterThan(first);
        assertThat(jdbc.queryForMap("SELECT nom_complet, suite_data_version FROM client WHERE id = ?", id))
                .containsEntry("nom_complet", "Après").containsEntry("suite_data_version", second);

        // Pulling since `first` returns only the rewritten row, carrying `second`.
        JsonNode pulled = body(pull(DEVICE_B, first, 50, 0));
        assertThat(pulled.at("/changes/0/suiteDataVersion").asLong()).isEqualTo(second);
        assertThat(pulled.get("pullSize").asInt()).isEqualTo(1);
    }

    @Test
    void pushedDuplicateClientNameComesBackAsADataIntegrityConflict() throws Exception {
        // Device A stores a client named "Doublon", and device B then pushes another id with the
        // same name in the same structure, which is expected to be refused rather than applied.
        push(DEVICE_A, "client", clientRow(UUID.randomUUID().toString(), "Doublon", 0));
        String id = UUID.randomUUID().toString();

        push(DEVICE_B, "client", clientRow(id, "Doublon", 0))
                .andExpect(jsonPath("$.appliedCount").value(0))
                .andExpect(jsonPath("$.conflicts[0].id").value(id))
                .andExpect(jsonPath("$.conflicts[0].reason").value("DATA_INTEGRITY_VIOLATION"));
    }

    @Test
    void presencePushIntoAClosedMonthIsRefusedAndLogged() throws Exception {
        // Closes March 2025 for this structure, and `moisClos` must be true before the presence
        // push is tried.
        mvc.perform(post("/api/presence/cloture").contentType(MediaType.APPLICATION_JSON)
                .content("{\"structureId\":\"%s\",\"annee\":2025,\"mois\":3}".formatted(structureId)))
                .andExpect(jsonPath("$.moisClos").value(true));
        String id = UUID.randomUUID().toString();
        // The `horodatage` lies inside the month just closed.
        String row = """
                {"id":"%s","structure_id":"%s","collaborateur_id":"%s","type":"ARRIVEE","horodatage":"2025-03-10T08:00:00",
                 "statut":"VALIDE","origine":"POINTAGE","suite_data_version":0,"local_change":true,
                 "create_at":"2025-03-10T08:00:00Z","update_at":"2025-03-10T08:00:00Z"}
                """.formatted(id, structureId, UUID.randomUUID());

        // Nothing is applied, and the three queries below check that the row is absent and that
        // `MOIS_CLOS` is recorded in both `sync_manual_conflict` and `sync_conflict_log`.
        push(DEVICE_A, "presence_evenement", row)
                .andExpect(jsonPath("$.appliedCount").value(0))
                .andExpect(jsonPath("$.conflicts[0].reason").value("MOIS_CLOS"));
        assertThat(jdbc.queryForObject("SELECT count(*) FROM presence_evenement WHERE id = ?", Integer.class, id)).isZero();
        assertThat(jdbc.queryForObject("SELECT error_code FROM sync_manual_conflict WHERE row_id = ?", String.class, id))
                .isEqualTo("MOIS_CLOS");
        assertThat(jdbc.queryForObject("SELECT error_code FROM sync_conflict_log WHERE row_id = ?", String.class, id))
                .isEqualTo("MOIS_CLOS");
    }

    @Test
    void pullIsPagedAndIncompleteRequestsAreRefused() throws Exception {
        long before = latestVersion();
        push(DEVICE_A, "client", clientRow(UUID.randomUUID().toString(), "Un", 0));
        push(DEVICE_A, "client", clientRow(UUID.randomUUID().toString(), "Deux", 0));

        // With a limit of 1, page 0 holds "Un" and page 1 holds "Deux" in push order, while
        // `pullSize` on page 0 is 2, so it counts every matching change, not just the page.
        JsonNode page0 = body(pull(DEVICE_B, before, 1, 0));
        JsonNode page1 = body(pull(DEVICE_B, before, 1, 1));
        assertThat(page0.get("pullSize").asInt()).isEqualTo(2);
        assertThat(page0.at("/changes/0/rowData/nom_complet").asText()).isEqualTo("Un");
        assertThat(page1.at("/changes/0/rowData/nom_complet").asText()).isEqualTo("Deux");

        // A push without `deviceId` and `syncOrder` gets a 400, as does a pull without `since`,
        // `limit` and `page`.
        mvc.perform(post("/api/sync/manual/push").contentType(MediaType.APPLICATION_JSON)
                .content("{\"structureId\":\"%s\",\"changes\":[]}".formatted(structureId))).andExpect(status().isBadRequest());
        mvc.perform(post("/api/sync/manual/pull").contentType(MediaType.APPLICATION_JSON)
                .content("{\"structureId\":\"%s\",\"deviceId\":\"%s\"}".formatted(structureId, DEVICE_B))).andExpect(status().isBadRequest());
    }

    @Test
    void fileUpdatePushedWithoutItsContentKeepsTheStoredContent() throws Exception {
        String id = UUID.randomUUID().toString();
        // The third `%s` inserts either a `base64` field with its trailing comma or nothing, so
        // the same template builds both pushes.
        String row = """
                {"id":"%s","structure_id":"%s","api_objet_id":"api","file_name":"logo","extension":"png","mime_type":"image/png",
                 "size":3,%s"suite_data_version":0,"local_change":true,"create_at":"2026-01-05T10:00:00Z","update_at":"2026-01-05T10:00:00Z"}
                """;
        push(DEVICE_A, "file_storage", row.formatted(id, structureId, "\"base64\":\"QUJD\",")).andExpect(jsonPath("$.appliedCount").value(1));
        // The second push omits `base64` yet is still applied, and the stored `base64` must remain
        // the value from the first push.
        push(DEVICE_A, "file_storage", row.formatted(id, structureId, "")).andExpect(jsonPath("$.appliedCount").value(1));

        assertThat(jdbc.queryForObject("SELECT base64 FROM file_storage WHERE id = ?", String.class, id)).isEqualTo("QUJD");
    }

    @Test
    void pullReturnsTheRowsOfEveryCountedTable() throws Exception {
        long before = latestVersion();
        push(DEVICE_A, "client", clientRow(UUID.randomUUID().toString(), "Membre", 0));
        String member = UUID.randomUUID().toString();
        // A cloud-side table without update_at.
        jdbc.update("INSERT INTO crm_campaign_segment_member (id, segment_id, structure_id, peer_type, peer_id, create_at)"
                + " VALUES (?, ?, ?, 'CLIENT', 'p1', now())", member, UUID.randomUUID().toString(), structureId);

        // `syncOrder` names both tables, and the expected result has the client first and the
        // member at index 1.
        JsonNode pulled = body(mvc.perform(post("/api/sync/manual/pull").contentType(MediaType.APPLICATION_JSON).content("""
                {"deviceId":"%s","structureId":"%s","since":%d,"limit":50,"page":0,"syncOrder":["client","crm_campaign_segment_member"]}
                """.formatted(DEVICE_B, structureId, before))).andExpect(status().isOk()));
        assertThat(pulled.get("pullSize").asInt()).isEqualTo(2);
        assertThat(pulled.get("changes")).hasSize(2);
        assertThat(pulled.at("/changes/1/id").asText()).isEqualTo(member);
    }

    @Test
    void syncIndexesAreCreatedForAVersionedTableNamedWithAReservedWord() {
        // The table name is quoted because `order` is a reserved word, and `init` must still
        // create both sync indexes for it.
        jdbc.execute("CREATE TABLE \"order\" (id UUID PRIMARY KEY, suite_data_version BIGINT, update_at TIMESTAMPTZ)");
        try {
            serverSyncMigration.init();
            assertThat(jdbc.queryForList("SELECT indexname FROM pg_indexes WHERE tablename = 'order'", String.class))
                    .contains("idx_order_suite_data_version", "idx_order_update_at");
        } finally {
            // Dropped in `finally` so the table does not remain for other tests even when the
            // assertion fails.
            jdbc.execute("DROP TABLE \"order\"");
        }
    }

    @Test
    void batchVersionsDrawnWhileAnotherWriteDrawsOneAreNotGivenTwice() {
        // A large batch keeps the batch draw running long enough for the single draw below to
        // overlap it.
        int count = 200_000;
        // Sequence position before the batch, used to detect that the batch has started drawing.
        long start = jdbc.queryForObject("SELECT last_value FROM suite_data_version_seq", Long.class);
        // Runs on another thread, so the single draw below can happen while the batch is in
        // progress.
        CompletableFuture<Long> batch = CompletableFuture.supplyAsync(() ->
                jdbc.queryForObject("SELECT get_next_suite_data_version_batch(?, ?)", Long.class, UUID.fromString(structureId), count));
        // Waits until the batch is drawing, then draws one version as a trigger does.
        while (!batch.isDone() && jdbc.queryForObject("SELECT last_value FROM suite_data_version_seq", Long.class) < start + 10) {
            // The loop ends once the sequence has moved 10 past `start`, or once the batch has
            // already finished.
            Thread.onSpinWait();
        }
        long single = jdbc.queryForObject("SELECT get_next_suite_data_version(?)", Long.class, UUID.fromString(structureId));

        // The assertion treats the batch as the range first+1 to first+count, so if `first` is
        // 1000, the single version must be at most 1000 or above 201000.
        long first = batch.join();
        assertThat(single).as("outside the batch %d..%d", first + 1, first + count).matches(v -> v <= first || v > first + count);
    }

    /**
     * Only the id, name and version vary, and the structure is always the current test's.
     */
    private String clientRow(String id, String name, long version) {
        return """
                {"id":"%s","structure_id":"%s","nom_complet":"%s","telephone":"+237600000001","client_status":"CLIENT",
                 "suite_data_version":%d,"is_lost":false,"whatsapp_opt_out":false,"local_change":true,
                 "create_at":"2026-01-05T10:00:00Z","update_at":"2026-01-05T10:00:00Z"}
                """.formatted(id, structureId, name, version);
    }

    /**
     * `id` and `update_at` are copied from the row into the change, so a row missing either fails
     * here with a null before any request is sent.
     */
    private ResultActions push(String device, String table, String row) throws Exception {
        JsonNode rowData = json.readTree(row);
        String body = """
                {"deviceId":"%s","structureId":"%s","syncOrder":["%s"],
                 "changes":[{"tableName":"%s","id":"%s","updateAt":"%s","rowData":%s}]}
                """.formatted(device, structureId, table, table, rowData.get("id").asText(), rowData.get("update_at").asText(), row);
        // The request's `syncOrder` names only the pushed table, and no status is asserted, so
        // callers check success or conflicts themselves.
        return mvc.perform(post("/api/sync/manual/push").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * `syncOrder` is fixed to `client`, and any status other than 200 fails the test.
     */
    private ResultActions pull(String device, long since, int limit, int page) throws Exception {
        return mvc.perform(post("/api/sync/manual/pull").contentType(MediaType.APPLICATION_JSON).content("""
                {"deviceId":"%s","structureId":"%s","since":%d,"limit":%d,"page":%d,"syncOrder":["client"]}
                """.formatted(device, structureId, since, limit, page))).andExpect(status().isOk());
    }

    /**
     * Reads the latest version for the current structure only.
     */
    private long latestVersion() throws Exception {
        return body(mvc.perform(get("/api/sync/manual/latest-version").param("structureId", structureId)))
                .get("latestSuiteDataVersion").asLong();
    }

    /**
     * Parses the response body whatever its status, so a status check has to be chained before
     * this call.
     */
    private JsonNode body(ResultActions result) throws Exception {
        return json.readTree(result.andReturn().getResponse().getContentAsString());
    }
}
