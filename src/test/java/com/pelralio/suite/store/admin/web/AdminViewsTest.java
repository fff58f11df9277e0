/*
 * Drives server-rendered pages through MockMvc and checks their HTML for expected strings. It
 * covers an admin form whose post leads to a detail page and a filtered list, a structure detail
 * for a shop registered through the API, the public partner registration feeding the admin pending
 * list, and the storefront of a shop with a web product. Admin requests carry an authentication
 * token built before each test from the stored "admin" account; public pages are called without
 * it. Random codes, phones and names make collisions between runs on the same database unlikely.
 */
package com.pelralio.suite.store.admin.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.admin.security.AdminPrincipal;
import com.pelralio.suite.store.repositories.AdminAccountRepository;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Renders one view of each family (admin form, list, detail; partner page; storefront) with data made in the test. */
class AdminViewsTest extends IntegrationTest {

    @Autowired
    AdminAccountRepository adminAccounts;

    /**
     * Rebuilt before each test by bootstrapAdmin and attached to requests by asAdmin.
     */
    UsernamePasswordAuthenticationToken admin;

    @BeforeEach
    void bootstrapAdmin() {
        // orElseThrow fails the test when no account named "admin" (case ignored) exists, so the
        // test database must hold one.
        AdminPrincipal p = new AdminPrincipal(adminAccounts.findByUsernameIgnoreCase("admin").orElseThrow());
        // The token is injected directly with its authorities, with no login step, so null
        // credentials are enough.
        admin = new UsernamePasswordAuthenticationToken(p, null, p.getAuthorities());
    }

    @Test
    void promoCodeFormCreatesCodeShownInListAndDetail() throws Exception {
        // Before posting, the empty form is checked for its action, two field names and the
        // AFFILIATION text.
        assertThat(page(asAdmin(get("/admin/promo-codes/new"))))
                .contains("action=\"/admin/promo-codes/new\"", "name=\"codePromo\"", "name=\"remisePercentMode\"", "AFFILIATION");
        // A random six-digit suffix gives each run its own promo code.
        String code = "VW" + ThreadLocalRandom.current().nextInt(100_000, 999_999);
        // The form post needs csrf() while the GETs do not. The controller must redirect with the
        // flash message, and the redirect target is the detail URL used below.
        String detailUrl = mvc.perform(asAdmin(post("/admin/promo-codes/new")).with(csrf())
                        .param("codePromo", code).param("codePromoType", "REDUCTION").param("description", "Rentrée " + code)
                        .param("remise", "12").param("remisePercentMode", "true").param("restourne", "3")
                        .param("expireAtLocal", "2030-01-31T10:00").param("nomDuPromoteur", "Jean Promo"))
                .andExpect(status().is3xxRedirection()).andExpect(flash().attribute("msg", "Code promo créé."))
                .andReturn().getResponse().getRedirectedUrl();
        assertThat(detailUrl).startsWith("/admin/promo-codes/");

        // The remise of 12 in percent mode is expected as "12.0 %". The expiry, entered as
        // date-time-local text, is expected back in day/month/year hour:minute form.
        assertThat(page(asAdmin(get(detailUrl))))
                .contains("Code promo " + code, "Rentrée " + code, "12.0 %", "Jean Promo", "31/01/2030 10:00");
        // A search by the code must show a link whose text is the code and whose href is the
        // detail URL.
        assertThat(page(asAdmin(get("/admin/promo-codes").param("q", code))))
                .contains(">" + code + "</a>", "href=\"" + detailUrl + "\"", "12.0 %");
    }

    @Test
    void structureDetailShowsRegisteredShopAndItsUser() throws Exception {
        Shop shop = registerShop();
        // The apostrophe in the tab label appears HTML-escaped. "Utilisateurs (1)" holds because
        // registration asked for one user.
        assertThat(page(asAdmin(get("/admin/structures/" + shop.structureId))))
                .contains("<h1>" + shop.company + "</h1>", "Douala", "Vue d&#39;ensemble", "Utilisateurs (1)");
        // The users tab must show the first name followed by the company, which registerShop sends
        // as the last name, plus the phone.
        assertThat(page(asAdmin(get("/admin/structures/" + shop.structureId).param("tab", "users"))))
                .contains("Ana " + shop.company, shop.phone, "action=\"/admin/structures/" + shop.structureId + "/users\"");
    }

    @Test
    void partnerRegistrationPageFeedsAdminPendingList() throws Exception {
        // There is no asAdmin here: the registration page and its post are reached without
        // authentication.
        assertThat(page(get("/partner/register"))).contains("action=\"/partner/register\"", "name=\"raisonSociale\"", "name=\"acceptCgu\"");
        String name = "Partenaire " + UUID.randomUUID().toString().substring(0, 8);
        // The email uses System.nanoTime and the phone a random number, so each run registers a
        // new partner. No csrf() is added to this post.
        mvc.perform(post("/partner/register").param("raisonSociale", name).param("email", "p" + System.nanoTime() + "@example.com")
                        .param("telephone", "2376" + ThreadLocalRandom.current().nextLong(10_000_000L, 99_999_999L))
                        .param("pays", "Cameroun").param("ville", "Kribi").param("acceptCgu", "true"))
                .andExpect(redirectedUrl("/partner/activate"));
        // The new partner, found by its name, must appear in the pending tab with status
        // PENDING_REVIEW.
        assertThat(page(asAdmin(get("/admin/local-partners").param("tab", "pending").param("q", name))))
                .contains(name, "PENDING_REVIEW", "Kribi");
    }

    @Test
    void storefrontListsProductPublishedOnWeb() throws Exception {
        Shop shop = registerShop();
        String product = "Savon " + UUID.randomUUID().toString().substring(0, 6);
        // The product is posted as JSON to the API with availableOnWeb set, and 201 is expected.
        mvc.perform(post("/api/equipement").param("employerId", shop.userId).contentType(MediaType.APPLICATION_JSON)
                        .content("""
                                {"id":"%s","structureId":"%s","apiObjetId":"%s","name":"%s","description":"Au karité",
                                 "prix":1500,"qteInitial":5,"qteRestante":5,"availableOnWeb":true}"""
                                .formatted(UUID.randomUUID(), shop.structureId, shop.apiObjetId, product)))
                .andExpect(status().isCreated());
        // The storefront slug is not built by the test but read from the tenantSlug field of the
        // config endpoint.
        String slug = JsonPath.read(page(get("/api/storefront/" + shop.structureId + "/config")), "$.tenantSlug");

        String html = page(get("/boutique/" + slug));
        // The comparison is done in lower case, so it holds whatever case the page uses for the
        // product name.
        assertThat(html.toLowerCase()).contains(product.toLowerCase());
        // The page title must be the company, and the description, the price 1500 and the orders
        // form action must appear.
        assertThat(html).contains("<title>" + shop.company + "</title>", "Au karité", "1500",
                "action=\"/boutique/" + slug + "/orders\"");
    }

    private record Shop(String company, String phone, String userId, String structureId, String apiObjetId) {}

    /** TRIAL registration then licence activation, as the apps do it. */
    private Shop registerShop() throws Exception {
        // The company name embeds the phone, so each registered shop has its own heading.
        String phone = "69" + ThreadLocalRandom.current().nextLong(10_000_000L, 99_999_999L);
        String company = "Vues " + phone;
        // page() asserts 200 on both calls, so a failed registration stops the test here.
        String reg = page(post("/api/register/complete").contentType(MediaType.APPLICATION_JSON).content("""
                {"step1Data":{"businessType":{"id":"boutique","name":"Boutique"}},
                 "step2Data":{"subscriptionMode":"TRIAL","numberOfStructures":1,"numberOfUsers":1},
                 "step3Data":{"userInfo":{"firstName":"Ana","lastName":"%s","phone":"%s","password":"secret123"},
                   "companyInfo":{"companyName":"%s","tva":0},"addressInfo":{"street":"Rue 1","city":"Douala","country":"Cameroun"}},
                 "metadata":{"countryCode":"CM","callingCode":"237"}}""".formatted(company, phone, company)));
        String account = page(post("/api/register/validate-licence-and-create-account").contentType(MediaType.APPLICATION_JSON)
                .content("{\"licenceKey\":\"%s\",\"phone\":\"%s\",\"password\":\"secret123\"}"
                        .formatted(JsonPath.<String>read(reg, "$.licenceKey"), phone)));
        // The ids come from the first entry of userAccountList.
        return new Shop(company, phone, JsonPath.read(account, "$.userAccountList[0].id"),
                JsonPath.read(account, "$.userAccountList[0].structureId"), JsonPath.read(account, "$.userAccountList[0].apiObjetId"));
    }

    private MockHttpServletRequestBuilder asAdmin(MockHttpServletRequestBuilder req) {
        return req.with(authentication(admin));
    }

    /**
     * Any status other than 200 fails the test. The body is read as UTF-8 so that accented text
     * compares correctly.
     */
    private String page(RequestBuilder req) throws Exception {
        return mvc.perform(req).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }
}
