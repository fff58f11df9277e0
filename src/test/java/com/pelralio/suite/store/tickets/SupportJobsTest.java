/*
 * Integration tests drive the admin console and the public announcement API through MockMvc, then
 * check the outcome in responses, flash attributes and database rows read through jdbc. Before
 * each test, bootstrapAdmin logs in as the seeded "admin" account. Admin requests go through the
 * as helper, which adds that login and a CSRF token and expects a redirect, so refusals show up as
 * flash messages rather than error statuses. The ticket tests follow one ticket through its status
 * workflow and history. The announcement test follows an upload through listing, media download,
 * seen marking and deactivation.
 */
package com.pelralio.suite.store.tickets;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.ShopFixture;
import com.pelralio.suite.store.admin.security.AdminPrincipal;
import com.pelralio.suite.store.models.AdminAccount;
import com.pelralio.suite.store.repositories.AdminAccountRepository;

import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.Arrays;
import java.util.UUID;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Support tickets handled in the admin console, and in-app announcements read by the apps. */
class SupportJobsTest extends IntegrationTest {

    /**
     * Used only to load the seeded admin account that every authenticated request acts as.
     */
    @Autowired
    AdminAccountRepository adminAccounts;

    /**
     * Kept for its id, which the assignment step sends as assignedAdminId.
     */
    AdminAccount account;
    /**
     * One token reused by every admin request in a test.
     */
    UsernamePasswordAuthenticationToken admin;

    /**
     * orElseThrow fails the test at once if the seeded "admin" account is absent; passing
     * authorities to the token constructor marks it as already authenticated.
     */
    @BeforeEach
    void bootstrapAdmin() {
        account = adminAccounts.findByUsernameIgnoreCase("admin").orElseThrow();
        AdminPrincipal p = new AdminPrincipal(account);
        admin = new UsernamePasswordAuthenticationToken(p, null, p.getAuthorities());
    }

    /**
     * Creation redirects to /admin/tickets/{id}, so the ticket id is cut from the redirect URL
     * rather than read from a body.
     */
    @Test
    void ticketGoesFromCreationToClosureThroughAllowedStatuses() throws Exception {
        ShopFixture shop = ShopFixture.register(mvc);
        String url = as(post("/admin/structures/" + shop.structureId + "/tickets")
                .param("reportedByUserId", shop.userId).param("subject", "Caisse bloquée")
                .param("description", "La caisse ne démarre plus").param("category", "SUPPORT_TECHNIQUE")
                .param("subcategory", "APP_NE_DEMARRE_PAS").param("priority", "HAUTE").param("interventionType", "ANYDESK"))
                .andReturn().getResponse().getRedirectedUrl();
        assertThat(url).startsWith("/admin/tickets/");
        String id = url.substring("/admin/tickets/".length());
        assertThat(field(id, "ticket_number")).startsWith("TKT-" + Year.now().getValue() + "-");
        assertThat(field(id, "contact_name")).isEqualTo("Boutique test");

        // No agent yet: the ticket cannot be worked on.
        moveTo(id, "EN_COURS").andExpect(flash().attribute("adminMsgErr", Matchers.startsWith("Assignez un agent")));
        // Assignment comes first because the status change just before it was refused for lack of
        // an agent.
        as(post("/admin/tickets/" + id + "/assign").param("assignedAdminId", account.getId()))
                .andExpect(flash().attribute("adminMsgOk", "Agent assigné."));
        moveTo(id, "EN_COURS").andExpect(flash().attribute("adminMsgOk", "Statut mis à jour."));
        // The first agent message stamps first_response_at, which is checked right after.
        as(post("/admin/tickets/" + id + "/message").param("body", "Nous regardons."));
        assertThat(field(id, "first_response_at")).isNotNull();

        // The rating must lie in 1..5, so 6 is refused and the ticket stays open for the next
        // close call.
        as(post("/admin/tickets/" + id + "/close").param("satisfactionRating", "6"))
                .andExpect(flash().attribute("adminMsgErr", "Note de satisfaction entre 1 et 5."));
        as(post("/admin/tickets/" + id + "/close").param("satisfactionRating", "5"));
        assertThat(field(id, "status")).isEqualTo("FERME");
        // A closed ticket cannot move to REJETE, and the refusal adds no history row.
        moveTo(id, "REJETE").andExpect(flash().attribute("adminMsgErr", "Transition interdite : Fermé → Rejeté"));
        // Only close was called after EN_COURS, yet the history holds RESOLU before FERME, so
        // closing records both transitions.
        assertThat(jdbc.queryForList("SELECT to_status FROM ticket_status_history WHERE ticket_id = ? ORDER BY create_at",
                String.class, id)).containsExactly("NOUVEAU", "ASSIGNE", "EN_COURS", "RESOLU", "FERME");

        // A new message on a closed ticket reopens it.
        as(post("/admin/tickets/" + id + "/message").param("body", "Le souci revient."));
        assertThat(field(id, "status")).isEqualTo("EN_COURS");
        // Three rows while only two messages were posted here, so the create, assign or close flow
        // stores one message of its own.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM ticket_message WHERE ticket_id = ?", Integer.class, id))
                .isEqualTo(3);
    }

    /**
     * The reporter comes from another shop, so the ticket is refused and the count of zero shows
     * nothing was saved.
     */
    @Test
    void ticketReporterMustBelongToTheStructure() throws Exception {
        ShopFixture shop = ShopFixture.register(mvc);
        ShopFixture other = ShopFixture.register(mvc);
        as(post("/admin/structures/" + shop.structureId + "/tickets").param("reportedByUserId", other.userId)
                .param("subject", "Sujet").param("category", "SUPPORT_TECHNIQUE").param("subcategory", "BUG_LOGICIEL")
                .param("priority", "FAIBLE").param("interventionType", "TELEPHONE"))
                .andExpect(flash().attribute("adminMsgErr", "L'employé signaleur doit appartenir à la structure."));
        assertThat(jdbc.queryForObject("SELECT count(*) FROM support_ticket WHERE structure_id = ?", Integer.class,
                shop.structureId)).isZero();
    }

    @Test
    void ticketContextCountsAllTicketsOfTheStructure() throws Exception {
        ShopFixture shop = ShopFixture.register(mvc);
        String url = null;
        // Eleven tickets are created on one shop, and only the last redirect URL is kept.
        for (int i = 1; i <= 11; i++) {
            url = as(post("/admin/structures/" + shop.structureId + "/tickets").param("reportedByUserId", shop.userId)
                    .param("subject", "Sujet " + i).param("category", "SUPPORT_TECHNIQUE").param("subcategory", "BUG_LOGICIEL")
                    .param("priority", "FAIBLE").param("interventionType", "TELEPHONE"))
                    .andReturn().getResponse().getRedirectedUrl();
        }
        // The detail page of the last ticket must report all 11 tickets of the structure in its
        // client context header.
        assertThat(mvc.perform(get(url).with(authentication(admin))).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8))
                .contains("Contexte client (<span>11</span> tickets)");
    }

    @Test
    void appAnnouncementIsPendingServedThenSeen() throws Exception {
        // A random app key keeps this announcement apart from rows left by other tests.
        String app = "app-" + UUID.randomUUID().toString().substring(0, 8);
        // Only the content matters here: the same bytes are later compared with what the media
        // endpoint returns.
        byte[] png = new byte[1200];
        png[0] = (byte) 0x89;
        // APP scope without an application is refused and nothing is stored.
        announcement("APP", "", png).andExpect(status().isOk());
        announcement("APP", app, png).andExpect(redirectedUrl("/admin/announcements"));
        // The id is found by the unique random app key.
        String id = jdbc.queryForObject("SELECT id FROM in_app_announcement WHERE app_key = ?", String.class, app);

        String user = UUID.randomUUID().toString();
        // A user with no seen rows gets the announcement, with its MIME type but without the
        // internal storageName field.
        mvc.perform(get("/api/announcements/pending").param("userId", user).param("appKey", app))
                .andExpect(jsonPath("$[0].id").value(id)).andExpect(jsonPath("$[0].mimeType").value("image/png"))
                .andExpect(jsonPath("$[0].storageName").doesNotExist());
        // Another app key must not list this APP-scoped announcement.
        mvc.perform(get("/api/announcements/pending").param("userId", user).param("appKey", app + "x"))
                .andExpect(jsonPath("$[?(@.id == '" + id + "')]").isEmpty());

        String media = "/api/announcements/" + id + "/media";
        assertThat(mvc.perform(get(media)).andReturn().getResponse().getContentAsByteArray()).isEqualTo(png);
        // Range bytes=0-9 is inclusive, so the 206 response carries exactly the first 10 bytes.
        assertThat(mvc.perform(get(media).header("Range", "bytes=0-9")).andExpect(status().isPartialContent())
                .andReturn().getResponse().getContentAsByteArray()).isEqualTo(Arrays.copyOf(png, 10));

        // Marking seen twice still returns 200 and stores one row, as the count below checks.
        mvc.perform(post("/api/announcements/" + id + "/seen").param("userId", user)).andExpect(status().isOk());
        mvc.perform(post("/api/announcements/" + id + "/seen").param("userId", user)).andExpect(status().isOk());
        assertThat(jdbc.queryForObject("SELECT count(*) FROM announcement_seen WHERE announcement_id = ?",
                Integer.class, id)).isEqualTo(1);
        // Once seen, the announcement no longer appears for that user.
        mvc.perform(get("/api/announcements/pending").param("userId", user).param("appKey", app))
                .andExpect(jsonPath("$").isEmpty());

        // After deactivation the media returns 404, and even a new user gets an empty pending
        // list.
        as(post("/admin/announcements/" + id + "/deactivate"));
        mvc.perform(get(media)).andExpect(status().isNotFound());
        mvc.perform(get("/api/announcements/pending").param("userId", UUID.randomUUID().toString()).param("appKey", app))
                .andExpect(jsonPath("$").isEmpty());
    }

    /**
     * The caller picks the expected result, because this helper does not go through as: a refused
     * upload answers 200 and a stored one redirects. "on" is the value a checked checkbox sends.
     */
    private ResultActions announcement(String scope, String app, byte[] png) throws Exception {
        return mvc.perform(multipart("/admin/announcements").file(new MockMultipartFile("file", "promo.png", "image/png", png))
                .param("title", "Nouveauté").param("description", "La caisse fait le café").param("mediaType", "IMAGE")
                .param("scope", scope).param("appKey", app).param("active", "on")
                .with(authentication(admin)).with(csrf()));
    }

    /**
     * Goes through as, so even a refused transition is a redirect, and the outcome is read from
     * the adminMsgOk or adminMsgErr flash.
     */
    private ResultActions moveTo(String id, String newStatus) throws Exception {
        return as(post("/admin/tickets/" + id + "/status").param("newStatus", newStatus));
    }

    /**
     * Every admin form post carries the admin login and a CSRF token and must answer with a
     * redirect, or the test fails here.
     */
    private ResultActions as(MockHttpServletRequestBuilder req) throws Exception {
        return mvc.perform(req.with(authentication(admin)).with(csrf())).andExpect(status().is3xxRedirection());
    }

    /**
     * The ::text cast returns enums and timestamps as strings, and a NULL column comes back as
     * null. The column name is spliced into the SQL, so only the fixed names used by these tests
     * are passed.
     */
    private String field(String ticketId, String column) {
        return jdbc.queryForObject("SELECT " + column + "::text FROM support_ticket WHERE id = ?", String.class, ticketId);
    }
}
