/*
 * Drives registration, licence redemption, login, password reset, promo code accounting and local
 * partner onboarding through the HTTP API with the inherited mvc, and checks results both in
 * response JSON and directly in the database through jdbc. Most tests follow one chain:
 * completeRegistration posts the signup payload and returns a licence key, createAccount redeems
 * that key for the same phone and PASSWORD, and login then signs in with them. Phones, promo codes
 * and partner emails are drawn at random so repeated runs do not collide on unique values.
 * ShopFixture.register supplies ready-made shops for the cross-shop access tests.
 */
package com.pelralio.suite.store.registration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.ShopFixture;
import com.pelralio.suite.store.admin.service.AdminLocalPartnerService;
import com.pelralio.suite.store.admin.service.AdminPromoCodeService;
import com.pelralio.suite.store.admin.service.AdminPromoCodeService.PromoCodeForm;
import com.pelralio.suite.store.config.security.api.ApiJwtService;
import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.enums.CodePromoType;
import com.pelralio.suite.store.repositories.RegistrationPromoCodeRepository;
import com.pelralio.suite.store.services.RegistrationPromoCodeService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/** Registration, licence, login and local partner jobs. Needs the stand-ins (stubs/start.sh): partner mails go to SMTP. */
class RegistrationJobsTest extends IntegrationTest {

    /**
     * Sent at registration inside payload, again at account creation and at login, so all three
     * steps agree only because they share this value; it also passes the password rule that
     * "short" fails.
     */
    private static final String PASSWORD = "secret123";

    /**
     * Parses every response body in body() and serialises the structure request in
     * freeShopCannotOpenASecondStructure.
     */
    @Autowired
    private ObjectMapper json;
    @Autowired
    private AdminLocalPartnerService adminLocalPartnerService;
    @Autowired
    private AdminPromoCodeService adminPromoCodeService;
    /**
     * Used to check the partner's stored hash after the reset, since a hash cannot be compared to
     * the plain password directly.
     */
    @Autowired
    private PasswordEncoder passwordEncoder;
    /**
     * Issues tokens straight for a fixture user, so the cross-shop tests call protected endpoints
     * as one shop's owner without a login round trip.
     */
    @Autowired
    private ApiJwtService apiJwtService;
    /**
     * Called inside hand-made transactions to record promo code usages without going through HTTP.
     */
    @Autowired
    private RegistrationPromoCodeService registrationPromoCodeService;
    @Autowired
    private RegistrationPromoCodeRepository registrationPromoCodeRepository;
    /**
     * Lets the promo test open two transactions and interleave them on purpose.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    @Test
    void trialRegistrationGivesLicenceThenAccountThenLogin() throws Exception {
        String phone = phone();
        String key = completeRegistration(phone);
        // The character right after this six-character prefix, at index 6, is the one
        // tamperedLicenceKeyIsRefused alters.
        assertThat(key).startsWith("SUITE-");

        // Redeeming the key creates the account; the reply carries the structure list and the
        // abonnement that the lines below read.
        JsonNode account = body(createAccount(key, phone).andExpect(status().isOk()));
        String structureId = account.at("/structureList/0/id").asText();
        assertThat(account.at("/abonnement/subscriptionMode").asText()).isEqualTo("TRIAL");
        assertThat(account.at("/abonnement/licenceKey").asText()).isEqualTo(key);
        // Exactly one user row must exist for this phone inside the newly created structure.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM user_account WHERE phone = ? AND structure_id = ?",
                Integer.class, phone, structureId)).isEqualTo(1);

        login(phone, PASSWORD).andExpect(status().isOk())
                .andExpect(jsonPath("$.accessToken").isNotEmpty())
                .andExpect(jsonPath("$.userAccountList[0].phone").value(phone));
        // The same phone with a wrong password must get 401, not a generic error.
        login(phone, "wrong-pass").andExpect(status().isUnauthorized());
        // the app's sign-in with an empty licence key keeps the stored one
        postJson("/api/connexion/completed", "{\"phone\":\"%s\",\"password\":\"%s\",\"licenceKey\":\"\"}"
                .formatted(phone, PASSWORD)).andExpect(status().isOk());
        // Reads the key straight from the abonnement row to prove that the empty licenceKey sent
        // above did not overwrite it.
        assertThat(jdbc.queryForObject("SELECT licence_key FROM abonnement WHERE id = ?", String.class,
                account.at("/abonnement/id").asText())).isEqualTo(key);
    }

    @Test
    void ownerCannotReadOrEditAnotherShopsAccounts() throws Exception {
        // Two independent shops; the bearer token belongs to mine's owner, and each request below
        // aims at other's data.
        ShopFixture mine = ShopFixture.register(mvc);
        ShopFixture other = ShopFixture.register(mvc);
        String bearer = "Bearer " + apiJwtService.issueTokenPair(mine.userId).accessToken();
        String otherAbonnement = jdbc.queryForObject("SELECT id FROM abonnement WHERE api_objet_id = ? LIMIT 1",
                String.class, other.apiObjetId);

        // Reading another shop's abonnement is refused even though the query parameters name that
        // shop consistently.
        mvc.perform(get("/api/abonnement/" + otherAbonnement + "/completed").header("Authorization", bearer)
                        .param("structureId", other.structureId).param("userId", other.userId))
                .andExpect(status().isForbidden());
        // Here the caller's own user and structure are passed and only abonnementId belongs to the
        // other shop: mixing ids is refused too.
        mvc.perform(get("/api/auth/completed-abonnement").header("Authorization", bearer)
                        .param("userId", mine.userId).param("structureId", mine.structureId).param("abonnementId", otherAbonnement))
                .andExpect(status().isForbidden());
        // Tries to move the other shop's user into the caller's structure; the query after it
        // confirms the row kept its structure.
        mvc.perform(put("/api/user-account").header("Authorization", bearer).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"%s\",\"structureId\":\"%s\",\"firstName\":\"Autre\"}"
                                .formatted(other.userId, mine.structureId)))
                .andExpect(status().isForbidden());
        assertThat(jdbc.queryForObject("SELECT structure_id FROM user_account WHERE id = ?", String.class, other.userId))
                .isEqualTo(other.structureId);
    }

    @Test
    void ownerCannotReadAnotherShopsAccountOrRoles() throws Exception {
        ShopFixture mine = ShopFixture.register(mvc);
        ShopFixture other = ShopFixture.register(mvc);
        String bearer = "Bearer " + apiJwtService.issueTokenPair(mine.userId).accessToken();

        // Control case: the same token reads its own user, so the 403 on the next line comes from
        // ownership and not from a bad token.
        mvc.perform(get("/api/user-account/" + mine.userId).header("Authorization", bearer)).andExpect(status().isOk());
        mvc.perform(get("/api/user-account/" + other.userId).header("Authorization", bearer)).andExpect(status().isForbidden());
        mvc.perform(get("/api/access-role/user/" + mine.userId).header("Authorization", bearer)).andExpect(status().isOk());
        mvc.perform(get("/api/access-role/user/" + other.userId).header("Authorization", bearer)).andExpect(status().isForbidden());
        // findValuesAsText collects every structureId field at any depth, so the check covers each
        // role returned by the listing.
        JsonNode roles = body(mvc.perform(get("/api/access-role/all").header("Authorization", bearer)).andExpect(status().isOk()));
        assertThat(roles.findValuesAsText("structureId")).contains(mine.structureId).doesNotContain(other.structureId);
    }

    @Test
    void localSyncContextIsKeptForAUserOfTheStructureOnly() throws Exception {
        ShopFixture mine = ShopFixture.register(mvc);
        ShopFixture other = ShopFixture.register(mvc);
        // Reused to fetch each structure's own abonnement id, so each posted context is internally
        // consistent and only the user-to-structure link differs.
        String abonnement = "SELECT abonnement_id FROM structure WHERE id = ?";
        String context = "{\"userId\":\"%s\",\"abonnementId\":\"%s\",\"structureId\":\"%s\"}";

        // Sent without an Authorization header; the user is named only in the body.
        postJson("/api/connexion/sync-local-context", context.formatted(mine.userId,
                jdbc.queryForObject(abonnement, String.class, mine.structureId), mine.structureId)).andExpect(status().isOk());
        // Same user, but the other shop's abonnement and structure: refused.
        postJson("/api/connexion/sync-local-context", context.formatted(mine.userId,
                jdbc.queryForObject(abonnement, String.class, other.structureId), other.structureId))
                .andExpect(status().isForbidden());
        // The single CURRENT row still points at mine's structure, so the refused request left it
        // unchanged.
        assertThat(jdbc.queryForObject("SELECT structure_id::text FROM sync_local_context WHERE id = 'CURRENT'",
                String.class)).isEqualTo(mine.structureId);
    }

    @Test
    void wrongResetCodeVoidsTheCodeSent() throws Exception {
        String phone = phone();
        createAccount(completeRegistration(phone), phone).andExpect(status().isOk());
        postJson("/api/connexion/get-code-reset-pass", "{\"phone\":\"%s\"}".formatted(phone)).andExpect(status().isOk());
        // The sent code is read from the reset_code table, because the test has no way to receive
        // it.
        String code = jdbc.queryForObject("SELECT code FROM reset_code WHERE phone = ?", String.class, phone);
        // Adds one and wraps within four digits, keeping the zero padding: 0427 becomes 0428 and
        // 9999 becomes 0000, so the value always differs from the real code.
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        String reset = "{\"phone\":\"%s\",\"code\":\"%s\",\"newPassword\":\"newpass456\"}";

        postJson("/api/connexion/reset-password", reset.formatted(phone, wrong)).andExpect(status().isBadRequest());
        // The correct code is refused now as well, because the wrong attempt voided it.
        postJson("/api/connexion/reset-password", reset.formatted(phone, code)).andExpect(status().isBadRequest());
        // The old password still works, which proves no reset took place.
        login(phone, PASSWORD).andExpect(status().isOk());
    }

    @Test
    void registrationRefusesInvalidPayloadAndDuplicatePhone() throws Exception {
        String phone = phone();
        // "short" fails validation; the error message starts with the VALIDATION_ERROR code, and
        // the phone stays free for the next step.
        postJson("/api/register/complete", payload(phone, "short"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("VALIDATION_ERROR")));

        createAccount(completeRegistration(phone), phone).andExpect(status().isOk());
        // The same phone after a complete account exists gets 409 with PHONE_ALREADY_EXISTS.
        postJson("/api/register/complete", payload(phone, PASSWORD))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("PHONE_ALREADY_EXISTS")));
    }

    @Test
    void tamperedLicenceKeyIsRefused() throws Exception {
        String phone = phone();
        String key = completeRegistration(phone);
        char c = key.charAt(6);
        // Swaps only that character between A and B, so the key differs in exactly one place:
        // SUITE-A… becomes SUITE-B… and anything else becomes SUITE-A….
        String tampered = key.substring(0, 6) + (c == 'A' ? 'B' : 'A') + key.substring(7);
        createAccount(tampered, phone)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("INVALID_LICENCE")));
        // A refused key must not create any user row for the phone.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM user_account WHERE phone = ?", Integer.class, phone))
                .isZero();
    }

    @Test
    void expiredSubscriptionLoginIsRefusedWithPaymentRequired() throws Exception {
        String phone = phone();
        JsonNode account = body(createAccount(completeRegistration(phone), phone).andExpect(status().isOk()));
        // Moves expiry one day into the past directly in the database instead of waiting for it.
        jdbc.update("UPDATE abonnement SET expire_at = now() - interval '1 day' WHERE id = ?",
                account.at("/abonnement/id").asText());

        // The credentials are right, so the 402 comes only from the expired abonnement.
        login(phone, PASSWORD).andExpect(status().isPaymentRequired());
    }

    @Test
    void interleavedRegistrationsKeepTheirOwnPromoCode() throws Exception {
        // Random suffix keeps the code unique across runs and tests.
        String code = "PROMO" + ThreadLocalRandom.current().nextInt(1_000_000);
        adminPromoCodeService.create(new PromoCodeForm(code, "", CodePromoType.REDUCTION, 20.0, true, 10.0, true,
                false, null, false, null, "Promoteur", "", ""));
        // One trial and one paid registration are started before either finishes, so their steps
        // can be interleaved.
        String trialPhone = phone(), paidPhone = phone();
        String trialKey = completeRegistration(trialPhone);
        // Rewrites the shared payload by string replacement into a 12-month direct payment
        // carrying the promo code; this reply holds a payment id instead of a licence key.
        String paymentId = body(postJson("/api/register/complete", payload(paidPhone, PASSWORD).replace("TRIAL", "DIRECT_PAYMENT")
                .replace("\"durationMonths\":1", "\"durationMonths\":12,\"promoCode\":\"" + code + "\"")).andExpect(status().isOk()))
                .get("id").asText();
        // The trial account is completed between the paid registration and its payment, which is
        // the interleaving under test.
        createAccount(trialKey, trialPhone).andExpect(status().isOk());

        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8091/_test/deposits/" + paymentId
                + "/complete")).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        // The payment id goes in as paymentHistoryId, and confirmation yields the paid licence
        // key.
        String paidKey = body(postJson("/api/register/confirm-payment?paymentHistoryId=" + paymentId, "")
                .andExpect(status().isOk())).get("licenceKey").asText();
        String paidAbonnement = body(createAccount(paidKey, paidPhone).andExpect(status().isOk())).at("/abonnement/id").asText();
        // containsExactly allows only the paid abonnement to be linked to the code; the trial
        // abonnement created in between must not appear.
        assertThat(jdbc.queryForList("SELECT a.id_abonnement FROM registration_promo_code_abonnement a JOIN registration_promo_code p"
                + " ON p.id = a.id_promo_code WHERE p.code_promo = ?", String.class, code)).containsExactly(paidAbonnement);
    }

    @Test
    void promoCodeUsagesRecordedAtTheSameTimeAreBothCounted() throws Exception {
        String code = "PROMO" + ThreadLocalRandom.current().nextInt(1_000_000);
        adminPromoCodeService.create(new PromoCodeForm(code, "", CodePromoType.REDUCTION, 20.0, true, 10.0, true,
                false, null, false, null, "Promoteur", "", ""));
        // The second template uses REQUIRES_NEW, so its work runs in a separate transaction that
        // commits while the first is suspended.
        TransactionTemplate first = new TransactionTemplate(transactionManager);
        TransactionTemplate second = new TransactionTemplate(transactionManager);
        second.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

        // two subscriptions with the code: the second is recorded while the first, which has already
        // read the code, is still running
        first.executeWithoutResult(t -> {
            // The first transaction loads the code and keeps this entity across the nested
            // transaction.
            RegistrationPromoCode promo = registrationPromoCodeRepository.findByCodePromoIgnoreCaseAndDeleteAtIsNull(code).orElseThrow();
            // The nested transaction reads the code afresh, records one usage of 8000 with 800 and
            // commits before the outer work continues.
            second.executeWithoutResult(t2 -> registrationPromoCodeService.savePromoCodeUsageAndUpdateStats(
                    registrationPromoCodeRepository.findByCodePromoIgnoreCaseAndDeleteAtIsNull(code).orElseThrow(),
                    UUID.randomUUID().toString(), 8000.0, 800.0));
            // The outer transaction now records its own usage from the entity it read before that
            // commit.
            registrationPromoCodeService.savePromoCodeUsageAndUpdateStats(promo, UUID.randomUUID().toString(), 8000.0, 800.0);
        });

        // Both usages must count: 8000 + 8000 = 16000 and 800 + 800 = 1600. Map.of holds Doubles,
        // so the columns must come back as Double for the maps to be equal.
        assertThat(jdbc.queryForMap("SELECT montant_total, montant_acquit FROM registration_promo_code WHERE code_promo = ?", code))
                .isEqualTo(Map.of("montant_total", 16000.0, "montant_acquit", 1600.0));
    }

    @Test
    void freeShopCannotOpenASecondStructure() throws Exception {
        String phone = phone();
        // FREE mode, like TRIAL, returns a licence key straight away.
        String key = body(postJson("/api/register/complete", payload(phone, PASSWORD).replace("TRIAL", "FREE"))
                .andExpect(status().isOk())).get("licenceKey").asText();
        JsonNode account = body(createAccount(key, phone).andExpect(status().isOk()));
        // Asks for a second structure on the same abonnement; the refusal is matched on its French
        // message prefix, so rewording that text breaks this test.
        postJson("/api/structure", json.writeValueAsString(Map.of("apiObjetId", account.at("/abonnement/apiObjetId").asText(),
                "abonnementId", account.at("/abonnement/id").asText(), "name", "Deuxième")))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("Limite de structures atteinte")));
    }

    @Test
    void localPartnerRegistersIsActivatedAndResetsPassword() throws Exception {
        // Random email, so only the second register call below is a duplicate.
        String email = "partner-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        String request = """
                {"raisonSociale":"Tech Douala","email":"%s","telephone":"+237677000001","pays":"cm","ville":"Douala","acceptCgu":true}
                """.formatted(email);
        String partnerId = body(postJson("/api/local-partners/register", request).andExpect(status().isOk()))
                .get("id").asText();
        // Posting the identical application again is refused.
        postJson("/api/local-partners/register", request).andExpect(status().isBadRequest());

        // The admin approves the application; the keys reach the partner by mail/WhatsApp.
        adminLocalPartnerService.approve(partnerId, null, null, 7);
        // Two resends; the first key activates the account and the second is sent later as the
        // password-reset code.
        String activationKey = adminLocalPartnerService.resendActivationKey(partnerId, null, 7);
        String spareKey = adminLocalPartnerService.resendActivationKey(partnerId, null, 7);

        String username = "p" + UUID.randomUUID().toString().substring(0, 8);
        // The key is lowercased, and the 200 below shows activation accepts it regardless of case.
        String activate = """
                {"activationKey":"%s","username":"%s","password":"partner123","secretKey":"s3cret"}
                """.formatted(activationKey.toLowerCase(), username);
        postJson("/api/local-partners/activate", activate).andExpect(status().isOk());
        // The same key with another username is refused, so a key activates only once.
        postJson("/api/local-partners/activate", activate.replace(username, username + "x"))
                .andExpect(status().isBadRequest());
        assertThat(jdbc.queryForObject("SELECT statut FROM local_partner WHERE id = ?", String.class, partnerId))
                .isEqualTo("ACTIVE");

        // The email is uppercased, and the request still succeeds for the registered address.
        postJson("/api/local-partners/password-reset/request-code", "{\"email\":\"" + email.toUpperCase() + "\"}")
                .andExpect(status().isOk());
        // Confirmation uses the original-case email and passes spareKey as resetCode.
        postJson("/api/local-partners/password-reset/confirm", """
                {"email":"%s","resetCode":"%s","newPassword":"newpass456"}""".formatted(email, spareKey))
                .andExpect(status().isOk());
        // The activated partner's login lives in admin_account under the chosen username; the new
        // password must match its hash.
        String hash = jdbc.queryForObject("SELECT password_hash FROM admin_account WHERE username = ?",
                String.class, username);
        assertThat(passwordEncoder.matches("newpass456", hash)).isTrue();
    }

    private String completeRegistration(String phone) throws Exception {
        // Fails the test unless registration answers 200, then returns the licenceKey field of the
        // reply.
        return body(postJson("/api/register/complete", payload(phone, PASSWORD)).andExpect(status().isOk()))
                .get("licenceKey").asText();
    }

    private ResultActions createAccount(String key, String phone) throws Exception {
        // Redeems a licence key for the phone with the shared PASSWORD; the status is left for
        // callers to check.
        return postJson("/api/register/validate-licence-and-create-account",
                "{\"licenceKey\":\"%s\",\"phone\":\"%s\",\"password\":\"%s\"}".formatted(key, phone, PASSWORD));
    }

    private ResultActions login(String phone, String password) throws Exception {
        // The field is spelled emailOrphone, and the phone is sent in it.
        return postJson("/api/auth/login",
                "{\"emailOrphone\":\"%s\",\"password\":\"%s\"}".formatted(phone, password));
    }

    /**
     * Callers build the paid and FREE variants by replacing "TRIAL" and "\"durationMonths\":1" as
     * raw substrings, so these must stay spelled exactly as written; the phone fills both the user
     * and the company phone.
     */
    private static String payload(String phone, String password) {
        return """
                {"step1Data":{"businessType":{"id":"boutique","name":"Boutique"}},
                 "step2Data":{"subscriptionMode":"TRIAL","durationMonths":1,"numberOfStructures":1,"numberOfUsers":2},
                 "step3Data":{"userInfo":{"firstName":"Awa","lastName":"Diallo","phone":"%s","email":"awa@example.com","password":"%s"},
                   "companyInfo":{"companyName":"Boutique Awa","companyPhone":"%s"},
                   "addressInfo":{"street":"Rue 1","city":"Douala","country":"Cameroun"}},
                 "metadata":{"countryCode":"CM","callingCode":"237","packageName":"com.suite.store"}}
                """.formatted(phone, password, phone);
    }

    private static String phone() {
        // "+2376" plus eight zero-padded random digits: a draw of 1234 gives +237600001234.
        return "+2376" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
    }

    private ResultActions postJson(String url, String body) throws Exception {
        // Returns the unchecked result so each caller chooses the status to expect.
        return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JsonNode body(ResultActions result) throws Exception {
        // andReturn checks nothing, so callers chain andExpect before handing the result here.
        return json.readTree(result.andReturn().getResponse().getContentAsString());
    }
}
