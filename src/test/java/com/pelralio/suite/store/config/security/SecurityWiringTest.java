package com.pelralio.suite.store.config.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.config.security.api.ApiSecurityProperties;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/** Admin form login and the /api/** JWT chain (enforce-api-auth toggled on the shared context's bean). */
class SecurityWiringTest extends IntegrationTest {

    /**
     * This is the same bean the running security chain reads, so changing its flag takes effect on
     * the next request.
     */
    @Autowired
    ApiSecurityProperties apiSecurity;

    @Test
    void anonymousAdminIsSentToLogin() throws Exception {
        // Without a session, /admin redirects to a URL ending in /admin/login.
        mvc.perform(get("/admin")).andExpect(status().is3xxRedirection()).andExpect(redirectedUrlPattern("**/admin/login"));
    }

    @Test
    void bootstrapAdminSignsIn() throws Exception {
        // The same session is passed to both requests, so the GET carries the login made by the
        // POST.
        MockHttpSession session = new MockHttpSession();
        // The form POST needs a CSRF token, and the login takes a secret key alongside the
        // username and password.
        mvc.perform(post("/admin/login").session(session).with(csrf())
                        .param("username", "admin").param("password", "admin-dev").param("secretKey", "admin-dev-secret"))
                .andExpect(redirectedUrl("/admin"));
        mvc.perform(get("/admin").session(session)).andExpect(status().isOk());
    }

    @Test
    void apiCallWithoutTokenIsRefusedWhenEnforced() throws Exception {
        // With enforcement on, an /api route with no Authorization header answers 401.
        enforced(() -> mvc.perform(get("/api/auth/completed-abonnement")
                        .param("userId", "u").param("structureId", "s").param("abonnementId", "a"))
                .andExpect(status().isUnauthorized()));
    }

    @Test
    void apiPublicRouteNeedsNoToken() throws Exception {
        // This route stays open even with enforcement on.
        enforced(() -> mvc.perform(get("/api/connexion/server-time")).andExpect(status().isOk()));
    }

    @Test
    void loginTokenIsAcceptedWhenEnforced() throws Exception {
        enforced(() -> {
            String login = registerAndLogin();
            // The access token and the user, structure and subscription ids all come from the
            // login response body.
            mvc.perform(get("/api/auth/completed-abonnement")
                            .header("Authorization", "Bearer " + JsonPath.read(login, "$.accessToken"))
                            .param("userId", JsonPath.<String>read(login, "$.authenticatedUserId"))
                            .param("structureId", JsonPath.<String>read(login, "$.structureList[0].id"))
                            .param("abonnementId", JsonPath.<String>read(login, "$.abonnement.id")))
                    .andExpect(status().isOk());
        });
    }

    @Test
    void refreshTokenGivesNewPair() throws Exception {
        enforced(() -> {
            String login = registerAndLogin();
            String refresh = JsonPath.read(login, "$.refreshToken");
            String body = mvc.perform(post("/api/auth/refresh").contentType(MediaType.APPLICATION_JSON)
                            .content("{\"refreshToken\":\"" + refresh + "\"}"))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            // Refreshing gives a pair for the same user, with both tokens different from the ones
            // issued at login.
            assertThat(JsonPath.<String>read(body, "$.userId")).isEqualTo(JsonPath.read(login, "$.authenticatedUserId"));
            assertThat(JsonPath.<String>read(body, "$.accessToken")).isNotBlank().isNotEqualTo(JsonPath.read(login, "$.accessToken"));
            assertThat(JsonPath.<String>read(body, "$.refreshToken")).isNotBlank().isNotEqualTo(refresh);
        });
    }

    /** TRIAL registration, account creation from the licence, then POST /api/auth/login as the apps do. */
    private String registerAndLogin() throws Exception {
        // `nextInt`'s upper bound is exclusive, so the suffix has eight digits and each call
        // registers under a different random phone.
        String phone = "+2289" + ThreadLocalRandom.current().nextInt(10_000_000, 99_999_999);
        // `%1$s` is filled twice with the same phone, once for the user and once for the company.
        String registration = """
                {"step1Data":{"businessType":{"id":"bt","name":"Boutique"}},
                 "step2Data":{"subscriptionMode":"TRIAL","durationMonths":1,"numberOfStructures":1,"numberOfUsers":1},
                 "step3Data":{"userInfo":{"firstName":"Ama","lastName":"Test","phone":"%1$s","email":"sec@example.com","password":"Secret123"},
                   "companyInfo":{"companyName":"Sec Shop","companyEmail":"sec@example.com","companyPhone":"%1$s","tva":0},
                   "addressInfo":{"street":"1 rue","city":"Lome","country":"Togo","postalCode":"00"}},
                 "metadata":{"countryCode":"TG","callingCode":"228","packageName":"com.pelralio.suite"}}""".formatted(phone);
        // The licence key returned by registration is what the next step needs to create the login
        // account.
        String licence = JsonPath.read(postJson("/api/register/complete", registration), "$.licenceKey");
        postJson("/api/register/validate-licence-and-create-account",
                "{\"licenceKey\":\"%s\",\"phone\":\"%s\",\"password\":\"Secret123\"}".formatted(licence, phone));
        // The phone number is sent in the emailOrphone field, and the raw JSON is returned for the
        // callers to read with JsonPath.
        return postJson("/api/auth/login", "{\"emailOrphone\":\"%s\",\"password\":\"Secret123\"}".formatted(phone));
    }

    private String postJson(String url, String json) throws Exception {
        // Every step must return 200, so a failing step stops the chain there with its own
        // assertion.
        MvcResult r = mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(json))
                .andExpect(status().isOk()).andReturn();
        return r.getResponse().getContentAsString();
    }

    private void enforced(ThrowingRunnable body) throws Exception {
        // The previous value is kept so that the `finally` block can put it back even when the
        // body throws.
        boolean before = apiSecurity.isEnforceApiAuth();
        apiSecurity.setEnforceApiAuth(true);
        try {
            body.run();
        } finally {
            apiSecurity.setEnforceApiAuth(before);
        }
    }

    /**
     * `Runnable` cannot throw checked exceptions, and the `MockMvc` calls inside the bodies throw
     * `Exception`.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }
}
