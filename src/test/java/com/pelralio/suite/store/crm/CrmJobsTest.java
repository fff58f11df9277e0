/*
 * Exercises the CRM, campaign, WhatsApp template, client form, task and notification endpoints
 * through MockMvc. A structure row with a random id is inserted before each test, so clients,
 * segments and counts start empty. Tests about access rules or tasks register full shops through
 * ShopFixture instead. Helpers create clients, a dynamic PROSPECT segment and DRAFT campaigns,
 * send JSON bodies and parse responses into JsonNode. Tests that send messages or upload files
 * also talk over plain HTTP to a local test server, approving a template there and reading back
 * the requests it recorded.
 */
package com.pelralio.suite.store.crm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.ShopFixture;
import com.pelralio.suite.store.config.security.api.ApiJwtService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** CRM jobs: clients, follow-ups, stats, bulk actions, segments, campaigns, client forms, tasks. The sending campaign and the task confirmation need the WhatsApp stand-in (stubs/start.sh). */
class CrmJobsTest extends IntegrationTest {

    /**
     * Parses both MockMvc responses and the local server's HTTP responses.
     */
    @Autowired
    private ObjectMapper json;
    /**
     * Issues an access token for a registered user, used to check that another shop's data is
     * refused.
     */
    @Autowired
    private ApiJwtService apiJwtService;

    /**
     * Replaced before every test by structure().
     */
    private String structureId;

    /**
     * Inserted straight through JDBC, with local_change false, so no API setup is needed before
     * clients can be created.
     */
    @BeforeEach
    void structure() {
        structureId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO structure (id, name, create_at, update_at, local_change) VALUES (?, 'CRM test', now(), now(), false)",
                structureId);
    }

    @Test
    void prospectBecomesClientAndCountsAsConversion() throws Exception {
        String id = client(structureId, "Jean", "+237699111222", "PROSPECT");
        // The status is sent in lower case and must come back in upper case.
        call(put("/api/client/" + id + "/status").param("status", "client"), null)
                .andExpect(status().isOk()).andExpect(jsonPath("$.clientStatus").value("CLIENT"));

        // The transition is recorded in history with a MANUAL trigger.
        assertThat(jdbc.queryForMap("SELECT from_status, to_status, change_trigger FROM client_status_history WHERE client_id = ?", id))
                .containsEntry("from_status", "PROSPECT").containsEntry("to_status", "CLIENT").containsEntry("change_trigger", "MANUAL");
        // kpis is an array of id/value objects; kpi() extracts one value as text.
        JsonNode kpis = body(call(get("/api/client/crm/stats").param("structureId", structureId), null)).get("kpis");
        // The structure holds only this client, so one conversion, one active client and no
        // prospects.
        assertThat(kpi(kpis, "closing_count")).isEqualTo("1");
        assertThat(kpi(kpis, "active_clients")).isEqualTo("1");
        assertThat(kpi(kpis, "active_prospects")).isEqualTo("0");
    }

    @Test
    void manualFollowUpAndRecommendationLifecycle() throws Exception {
        String id = client(structureId, "Awa", "+237699000001", "CLIENT");
        // A manual follow-up stamps its type on the client and stores one follow-up event.
        call(put("/api/client/" + id + "/follow-up"), null)
                .andExpect(status().isOk()).andExpect(jsonPath("$.lastFollowUpType").value("MANUAL"));
        assertThat(jdbc.queryForObject("SELECT count(*) FROM client_follow_up_event WHERE client_id = ?", Integer.class, id))
                .isEqualTo(1);

        String base = "/api/client/crm/follow-up-recommendations";
        // Creating a recommendation marks the client for follow-up, raising the pending count to
        // 1.
        call(post(base).param("structureId", structureId),
                "{\"clientId\":\"" + id + "\",\"priority\":\"HIGH\",\"reason\":\"Pas d'achat\",\"suggestedMessage\":\"Bonjour\"}")
                .andExpect(status().isOk()).andExpect(jsonPath("$.shouldFollowUp").value(true));
        call(get(base + "/count").param("structureId", structureId), null).andExpect(jsonPath("$.count").value(1));
        // No WhatsApp conversation yet: the follow-up must go out as an approved template.
        call(post(base + "/send").param("structureId", structureId), "{\"clientIds\":[\"" + id + "\"]}")
                .andExpect(jsonPath("$.directSent").value(0)).andExpect(jsonPath("$.templateClientIds[0]").value(id));
        // Dismissing removes the recommendation, so the count drops back to 0.
        call(post(base + "/dismiss").param("structureId", structureId), "{\"clientIds\":[\"" + id + "\"]}")
                .andExpect(jsonPath("$.dismissed").value(1));
        call(get(base + "/count").param("structureId", structureId), null).andExpect(jsonPath("$.count").value(0));
    }

    @Test
    void bulkActionSkipsForeignClientsAndUnknownActions() throws Exception {
        String mine = client(structureId, "Paul", "+237699000002", "CLIENT");
        // Created in a random other structure, so it does not belong to the structure in the
        // request.
        String foreign = client(UUID.randomUUID().toString(), "Autre", "+237699000003", "CLIENT");
        // The action carries surrounding spaces; ok 1 below shows it is still recognised.
        String request = "{\"clientIds\":[\"%s\",\"%s\"],\"action\":\" mark_lost \",\"payload\":{\"lostReason\":\"prix\"}}";

        // Each id counts once: the own client succeeds and the foreign one fails.
        call(post("/api/client/crm/bulk").param("structureId", structureId), request.formatted(mine, foreign))
                .andExpect(jsonPath("$.ok").value(1)).andExpect(jsonPath("$.fail").value(1));
        assertThat(jdbc.queryForMap("SELECT is_lost, lost_reason FROM client WHERE id = ?", mine))
                .containsEntry("is_lost", true).containsEntry("lost_reason", "prix");
        // The foreign client stays untouched.
        assertThat(jdbc.queryForObject("SELECT is_lost FROM client WHERE id = ?", Boolean.class, foreign)).isFalse();

        // The same id sent twice with an unknown action counts as two failures and no successes.
        call(post("/api/client/crm/bulk").param("structureId", structureId), request.formatted(mine, mine).replace("mark_lost", "archive"))
                .andExpect(jsonPath("$.ok").value(0)).andExpect(jsonPath("$.fail").value(2));
    }

    @Test
    void bulkActionOnAnotherShopIsRefused() throws Exception {
        ShopFixture mine = ShopFixture.register(mvc);
        ShopFixture other = ShopFixture.register(mvc);
        // Token of the first shop's user, sent against the other shop's structure.
        String token = apiJwtService.issueTokenPair(mine.userId).accessToken();

        call(post("/api/client/crm/bulk").param("structureId", other.structureId).header("Authorization", "Bearer " + token),
                "{\"clientIds\":[\"%s\"],\"action\":\"mark_lost\"}".formatted(other.clientId))
                .andExpect(status().isForbidden());
        // isNotEqualTo(true) accepts both false and null for the untouched flag.
        assertThat(jdbc.queryForObject("SELECT is_lost FROM client WHERE id = ?", Boolean.class, other.clientId)).isNotEqualTo(true);
    }

    @Test
    void dynamicSegmentPreviewKeepsMatchingContactsOnly() throws Exception {
        // Only the prospect matches the segment's single clientStatus EQ PROSPECT rule.
        String prospect = client(structureId, "Marie", "+237699333444", "PROSPECT");
        client(structureId, "Luc", "+237699333555", "CLIENT");
        String segment = createSegment();

        call(post("/api/crm-campaigns/segments/" + segment + "/preview").param("structureId", structureId), null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.count").value(1))
                .andExpect(jsonPath("$.sample[0].peerId").value(prospect));
    }

    @Test
    void campaignClaimIsRejectedWithoutWhatsAppAccount() throws Exception {
        client(structureId, "Marie", "+237699333444", "PROSPECT");
        // No template id is given, so the campaign is created without one.
        String campaign = createCampaign(createSegment(), null);

        // Without a WhatsApp account in the structure, accepting yields REJECTED with a reason
        // that names WhatsApp.
        call(post("/api/crm-campaigns/" + campaign + "/accept").param("structureId", structureId), null)
                .andExpect(jsonPath("$.status").value("REJECTED"))
                .andExpect(jsonPath("$.rejectReason").value(org.hamcrest.Matchers.containsString("WhatsApp")));
        // A rejected campaign cannot be paused.
        call(post("/api/crm-campaigns/" + campaign + "/pause").param("structureId", structureId), null)
                .andExpect(status().isBadRequest());
    }

    @Test
    void acceptedCampaignSendsApprovedTemplateToSegment() throws Exception {
        String prospect = client(structureId, "Marie", "+237699333444", "PROSPECT");
        // System.nanoTime() gives each run a different phone account id, while the account id
        // follows the structure id.
        call(put("/api/crm-whatsapp/account"), """
                {"structureId":"%s","phoneAccountId":"%s","accountId":"waba-%s","token":"tok","displayPhone":"+237690000000","enabled":true}
                """.formatted(structureId, System.nanoTime(), structureId)).andExpect(status().isOk());
        // The response carries both the local id and the id used by the template review.
        JsonNode template = body(call(post("/api/crm-whatsapp/meta-templates").param("structureId", structureId),
                "{\"name\":\"promo_noel\",\"language\":\"fr\",\"category\":\"MARKETING\",\"components\":[{\"type\":\"BODY\",\"text\":\"Bonjour, nos offres de Noel !\"}]}"));
        // Meta's review verdict, given by the stand-in, then read back by the template sync.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:8092/_test/templates/" + template.get("metaTemplateId").asText() + "/approve"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"status\":\"APPROVED\"}")).build(), HttpResponse.BodyHandlers.discarding());
        // The sync must read back the approved status.
        call(post("/api/crm-whatsapp/meta-templates/sync").param("structureId", structureId), null)
                .andExpect(jsonPath("$[0].status").value("APPROVED"));

        // The campaign refers to the template's local id, not its review id.
        String campaign = createCampaign(createSegment(), template.get("id").asText());
        call(post("/api/crm-campaigns/" + campaign + "/accept").param("structureId", structureId), null)
                .andExpect(jsonPath("$.status").value("ACCEPTED"));

        // The run may finish after accept returns, so the detail is polled up to 50 times, 200 ms
        // apart, for about 10 seconds.
        JsonNode detail = null;
        for (int i = 0; i < 50; i++) {
            detail = body(call(get("/api/crm-campaigns/" + campaign).param("structureId", structureId), null));
            if ("COMPLETED".equals(detail.at("/runs/0/status").asText())) break;
            Thread.sleep(200);
        }
        // If polling ends without completion, this fails on the last detail read.
        assertThat(detail.at("/runs/0/status").asText()).isEqualTo("COMPLETED");
        assertThat(detail.at("/runs/0/sent").asInt()).isEqualTo(1);
        // The single delivery must go to the prospect with a provider message id.
        call(get("/api/crm-campaigns/" + campaign + "/runs/" + detail.at("/runs/0/id").asText() + "/deliveries")
                .param("structureId", structureId), null)
                .andExpect(jsonPath("$[0].clientId").value(prospect))
                .andExpect(jsonPath("$[0].status").value("SENT"))
                .andExpect(jsonPath("$[0].providerMessageId").isNotEmpty());
    }

    @Test
    void imageHeaderTemplateUploadsFileWhoseNameHasSpaceAndAccent() throws Exception {
        // A WhatsApp account must exist before a template can be uploaded.
        call(put("/api/crm-whatsapp/account"), """
                {"structureId":"%s","phoneAccountId":"%s","accountId":"waba-%s","token":"tok","displayPhone":"+237690000000","enabled":true}
                """.formatted(structureId, System.nanoTime(), structureId)).andExpect(status().isOk());
        // A space and an accent in the name, plus a UUID so it is unique among recorded uploads.
        String fileName = "Photo été " + UUID.randomUUID() + ".jpg";
        String payload = "{\"name\":\"promo_photo\",\"language\":\"fr\",\"category\":\"MARKETING\",\"components\":["
                + "{\"type\":\"HEADER\",\"format\":\"IMAGE\"},{\"type\":\"BODY\",\"text\":\"Nos nouveautés\"}]}";
        // The file goes in the headerFile part and the template JSON in the payload form
        // parameter.
        mvc.perform(multipart("/api/crm-whatsapp/meta-templates").file(new MockMultipartFile("headerFile", fileName, "image/jpeg", new byte[] {1, 2, 3}))
                        .param("structureId", structureId).param("payload", payload))
                .andExpect(status().isOk()).andExpect(jsonPath("$.metaTemplateId").isNotEmpty());

        // Reads the upload requests recorded by the local server; the exact name must appear as
        // the file_name query value, so it arrives unaltered.
        JsonNode records = json.readTree(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:8092/_records?path=/uploads")).build(), HttpResponse.BodyHandlers.ofString()).body());
        assertThat(StreamSupport.stream(records.spliterator(), false).map(r -> r.at("/query/file_name").asText()))
                .contains(fileName);
    }

    @Test
    void clientFormCompletesOnlyWithRequiredAnswers() throws Exception {
        String clientId = client(structureId, "Awa", "+237699000004", "CLIENT");
        String form = body(call(post("/api/crm-client-form").param("structureId", structureId), "{\"name\":\"Fiche besoin\"}"))
                .get("id").asText();
        // A required number field, so completion needs an answer to it.
        String field = body(call(post("/api/crm-client-form/" + form + "/fields").param("structureId", structureId),
                "{\"label\":\"Budget\",\"type\":\"number\",\"required\":true}")).get("id").asText();
        String url = "/api/crm-client-form/" + form + "/response";

        // Completing with no answers is refused because the required field is empty.
        call(put(url).param("structureId", structureId).param("clientId", clientId), "{\"status\":\"completed\",\"answers\":[]}")
                .andExpect(status().isBadRequest());
        call(put(url).param("structureId", structureId).param("clientId", clientId),
                "{\"status\":\"completed\",\"answers\":[{\"fieldId\":\"%s\",\"valueText\":\"50000\"}]}".formatted(field))
                .andExpect(status().isOk());
        // The stored status is read back in upper case along with the answer.
        call(get(url).param("structureId", structureId).param("clientId", clientId), null)
                .andExpect(jsonPath("$.status").value("COMPLETED"))
                .andExpect(jsonPath("$.answers[0].valueText").value("50000"));
    }

    @Test
    void confirmedTaskSendsWhatsAppConfirmationToClient() throws Exception {
        // A registered shop, so the task's employee account is a real user.
        ShopFixture shop = ShopFixture.register(mvc);
        String clientId = client(shop.structureId, "Awa", "+237699000005", "CLIENT");
        // The UUID makes the label unique, so its message can be picked out of all recorded
        // requests.
        String label = "Pose ecran " + UUID.randomUUID();
        String tache = body(call(post("/api/tache"), """
                {"tache":{"structureId":"%s","clientId":"%s","employeAccountId":"%s","label":"%s","tacheStatus":"A_VENIR","startAt":"2030-01-15T10:30:00Z"}}
                """.formatted(shop.structureId, clientId, shop.userId, label)).andExpect(status().isCreated())).get("id").asText();

        // Moving the task to EN_COURS sends the confirmation, and the response flags it.
        call(put("/api/tache/" + tache), "{\"tache\":{\"tacheStatus\":\"EN_COURS\"}}")
                .andExpect(status().isOk()).andExpect(jsonPath("$.confirmNotificationSend").value(true));

        JsonNode records = json.readTree(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:8092/_records")).build(), HttpResponse.BodyHandlers.ofString()).body());
        // Finds the recorded request whose body contains this task's label.
        JsonNode sent = StreamSupport.stream(records.spliterator(), false)
                .filter(r -> r.path("body").toString().contains(label)).findFirst().orElseThrow();
        assertThat(sent.at("/body/template/name").asText()).isEqualTo("confirmation");
        // The recipient is the client's phone without its leading +: +237699000005 becomes
        // 237699000005.
        assertThat(sent.at("/body/to").asText()).isEqualTo("237699000005");
    }

    @Test
    void notificationCountIsTheUsersOwn() throws Exception {
        String user = UUID.randomUUID().toString();
        // One notification for the user and one for another random recipient in the same
        // structure.
        for (String recipient : new String[] {user, UUID.randomUUID().toString()}) {
            call(post("/api/notification"), """
                    {"structureId":"%s","userId":"%s","title":"Rappel de tâche","type":"TASK_REMINDER"}
                    """.formatted(structureId, recipient)).andExpect(status().isCreated());
        }

        // Only the user's own notification counts, so the count is 1.
        call(get("/api/notification/counts").param("userId", user).param("structureId", structureId), null)
                .andExpect(status().isOk()).andExpect(jsonPath("$").value(1));
    }

    /**
     * The structure is a parameter, so clients can be created outside the current structure; the
     * request must answer 201.
     */
    private String client(String structure, String name, String phone, String clientStatus) throws Exception {
        return body(call(post("/api/client"), """
                {"structureId":"%s","nomComplet":"%s","telephone":"%s","clientStatus":"%s"}
                """.formatted(structure, name, phone, clientStatus)).andExpect(status().isCreated())).get("id").asText();
    }

    /**
     * Dynamic segment in the current structure with a single AND rule matching PROSPECT clients.
     */
    private String createSegment() throws Exception {
        return body(call(post("/api/crm-campaigns/segments"), """
                {"structureId":"%s","name":"Prospects","mode":"DYNAMIC",
                 "criteria":{"op":"AND","rules":[{"field":"clientStatus","cmp":"EQ","value":"PROSPECT"}]}}
                """.formatted(structureId))).get("id").asText();
    }

    private String createCampaign(String segment, String metaTemplateId) throws Exception {
        // The metaTemplateId field is appended only when a value is given; otherwise the JSON goes
        // without it.
        String template = metaTemplateId == null ? "" : ",\"metaTemplateId\":\"" + metaTemplateId + "\"";
        // An IMMEDIATE campaign that must be created in DRAFT status.
        return body(call(post("/api/crm-campaigns"),
                "{\"structureId\":\"%s\",\"name\":\"Noel\",\"segmentId\":\"%s\",\"scheduleKind\":\"IMMEDIATE\"%s}"
                        .formatted(structureId, segment, template))
                .andExpect(jsonPath("$.status").value("DRAFT"))).get("id").asText();
    }

    /**
     * Linear scan by id; returns null when no kpi matches, so the calling assertion then fails.
     */
    private static String kpi(JsonNode kpis, String id) {
        for (JsonNode k : kpis) if (id.equals(k.get("id").asText())) return k.get("value").asText();
        return null;
    }

    private ResultActions call(MockHttpServletRequestBuilder request, String body) throws Exception {
        // Sets the JSON content type and body only when a body is given, changing the builder
        // passed in.
        if (body != null) request.contentType(MediaType.APPLICATION_JSON).content(body);
        return mvc.perform(request);
    }

    private JsonNode body(ResultActions result) throws Exception {
        // Parses the raw response text of an already-performed request.
        return json.readTree(result.andReturn().getResponse().getContentAsString());
    }
}
