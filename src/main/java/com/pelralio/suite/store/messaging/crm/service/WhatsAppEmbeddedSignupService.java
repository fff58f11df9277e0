/*
 * Runs the server side of WhatsApp Embedded Signup for one structure. start checks the
 * configuration, builds an HMAC-signed state token and stores a pending session row. The token
 * carries the structure id, page base, business name, country and expiry, and start returns the
 * URL of the hosted signup page. buildSignupPageHtml serves that page; its script drives the
 * Facebook JavaScript SDK and posts the exchange code and WABA id, or an error, back to finish.
 * finish trades the code for a business token through the Graph API, resolves phone details,
 * upserts the account and, outside coexistence onboarding, registers the number on the Cloud API;
 * status lets a caller poll the result stored in the repository under the state string.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.messaging.config.MessagingConfig;
import com.pelralio.suite.store.messaging.config.WhatsAppConfig;
import com.pelralio.suite.store.messaging.crm.dto.StructureWhatsAppAccountDtos;
import com.pelralio.suite.store.messaging.crm.dto.WhatsAppEmbeddedSignupDtos;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.WhatsAppEmbeddedSignupSession;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.WhatsAppEmbeddedSignupSessionRepository;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Inscription intégrée WhatsApp (Meta Embedded Signup / Coexistence).
 * Flux : app → backend (start) → page OAuth Meta → POST finish → compte DB.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class WhatsAppEmbeddedSignupService {

    /**
     * Base URL for every server-side Graph API call. The version in its default is separate from
     * GRAPH_VERSION, which only configures the JavaScript SDK on the page.
     */
    @Value("${messaging.whatsapp.graph-v23-url:https://graph.facebook.com/v23.0}")
    private String GRAPH;
    /**
     * Injected into the page and passed to FB.init. Changing it does not change the server-side
     * calls, which use GRAPH.
     */
    private static final String GRAPH_VERSION = "v23.0";
    /**
     * Feature type the page sends for coexistence onboarding. isBusinessAppOnboarding compares the
     * request value to it, ignoring case, to choose the branch in finish that skips Cloud API
     * registration.
     */
    private static final String FEATURE_BUSINESS_APP_ONBOARDING = "whatsapp_business_app_onboarding";
    /**
     * Lifetime of a signup session. It sets both the exp claim of the signed state and expiresAt
     * of the stored row, so the two end together.
     */
    private static final Duration SESSION_TTL = Duration.ofMinutes(20);

    private final WhatsAppConfig whatsAppConfig;
    private final MessagingConfig messagingConfig;
    /**
     * Supplies the account lookups, upserts and the registered flag that finish and
     * resolveRegistrationPin build on.
     */
    private final StructureWhatsAppAccountService accountService;
    private final StructureRepository structureRepository;
    private final WhatsAppEmbeddedSignupSessionRepository sessionRepository;
    /**
     * Used to build and read state payloads, Graph responses and the account JSON kept in the
     * session row.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Built in the field initializer with 20 s connect and 30 s read timeouts, so a stalled Graph
     * call fails inside finish rather than holding the request open.
     */
    private final RestTemplate rest = graphClient();

    /**
     * Returns the page URL together with the raw state; the caller opens the URL and can pass the
     * state to status to poll the outcome.
     */
    public WhatsAppEmbeddedSignupDtos.StartResponse start(String structureId, String apiBaseUrl) {
        if (!StringUtils.hasText(structureId)) {
            throw new IllegalArgumentException("structureId requis.");
        }
        // The returned account is unused. The call runs before any configuration check, so an
        // exception it throws ends start before any state is created.
        accountService.get(structureId.trim());

        String appId = whatsAppConfig.getAppId();
        String appSecret = whatsAppConfig.getAppSecret();
        String configId = whatsAppConfig.resolveEmbeddedSignupConfigId();
        // The secret is needed by sign. Checking it here gives a clear message instead of the
        // generic failure createSignedState would raise later.
        if (!StringUtils.hasText(appId) || !StringUtils.hasText(appSecret)) {
            throw new IllegalArgumentException(
                    "Application Meta non configurée (app-id / MESSAGING_WHATSAPP_APP_SECRET).");
        }
        if (!StringUtils.hasText(configId)) {
            throw new IllegalArgumentException(
                    "Configuration Embedded Signup manquante. Créez une configuration dans "
                            + "Meta Developers → WhatsApp → Embedded Signup, puis renseignez "
                            + "messaging.whatsapp.embedded-signup-config-id.");
        }

        // A missing structure is tolerated: the name falls back to "Business" and the country to
        // the value resolveCountryCode returns for null.
        Structure structure = structureRepository.findById(structureId.trim()).orElse(null);
        String businessName = structure != null && StringUtils.hasText(structure.getName())
                ? structure.getName().trim()
                : "Business";
        String countryCode = resolveCountryCode(structure != null ? structure.getPays() : null);
        // Throws when the resolved base points at localhost, before anything is signed or stored.
        String base = resolveEmbeddedSignupPageBase(apiBaseUrl);
        // The trimmed id goes into both the token and the row, so the repository key and the
        // signed payload describe the same structure.
        String state = createSignedState(structureId.trim(), base, businessName, countryCode);
        // A failed save is logged and ignored inside persistPendingSession, so start still
        // succeeds. The signed token alone is enough for the page and for finish.
        persistPendingSession(state, structureId.trim(), base, businessName, countryCode);

        // URLEncoder leaves base64url characters and the dot unchanged, so the encoded parameter
        // equals the token itself.
        String pageUrl = base + "/api/crm-whatsapp/embedded-signup/page?state="
                + URLEncoder.encode(state, StandardCharsets.UTF_8);
        log.info("[WA-EMBED] start structureId={} apiBase={} pageBase={} country={}",
                structureId, apiBaseUrl, base, countryCode);
        return new WhatsAppEmbeddedSignupDtos.StartResponse(pageUrl, state);
    }

    /**
     * Renders either an HTML-escaped error page through htmlPage or the signup page, with its
     * values placed inside JavaScript string literals.
     */
    public String buildSignupPageHtml(String state) {
        // resolveSession tries the signed token first, so the page renders even when no row was
        // stored.
        SignupSession session = resolveSession(state);
        if (session == null || session.isExpired()) {
            log.warn("[WA-EMBED] page: session invalide/expirée statePresent={}", StringUtils.hasText(state));
            return htmlPage(
                    "Session expirée",
                    "Relancez l'inscription depuis l'application Comptoir.",
                    false);
        }
        // Each value goes through escapeJs because it lands inside a single-quoted JavaScript
        // literal in the script block.
        String appId = escapeJs(whatsAppConfig.getAppId());
        String configId = escapeJs(whatsAppConfig.resolveEmbeddedSignupConfigId());
        String safeState = escapeJs(state);
        // The finish URL comes from the base stored in the session, not from the current request,
        // so the page posts back to the host that start chose.
        String finishUrl = escapeJs(session.apiBaseUrl() + "/api/crm-whatsapp/embedded-signup/finish");
        String businessName = escapeJs(session.businessName());
        String countryCode = escapeJs(session.countryCode());
        // The script gathers the exchange code from the FB.login callback and the WABA id and
        // phone details from WA_EMBEDDED_SIGNUP message events whose origin ends with
        // facebook.com. trySubmitFinish posts only when both are known, and finishSent blocks a
        // second post until a failure resets it for a retry. Cancellations and refusals go to the
        // same finish URL as an error field. FEATURE_TYPE is fixed, so allowMissingPhone becomes
        // true on each FINISH event. The doubled backslash in the fallback message becomes one
        // backslash, escaping the apostrophe in the output.
        return """
                <!DOCTYPE html>
                <html lang="fr">
                <head>
                  <meta charset="utf-8"/>
                  <meta name="viewport" content="width=device-width, initial-scale=1"/>
                  <title>Inscription intégrée WhatsApp</title>
                  <style>
                    body { font-family: Helvetica, Arial, sans-serif; background:#f0f2f5; margin:0; padding:24px; }
                    .card { max-width:520px; margin:32px auto; background:#fff; border-radius:12px;
                            padding:28px; box-shadow:0 4px 16px rgba(0,0,0,.08); text-align:center; }
                    h1 { font-size:20px; color:#111827; margin:0 0 8px; }
                    p { color:#4b5563; font-size:14px; line-height:1.5; margin:0 0 20px; }
                    .btn { background:#25D366; border:0; border-radius:8px; color:#fff; cursor:pointer;
                           font-size:15px; font-weight:700; padding:12px 24px; }
                    .btn:disabled { opacity:.6; cursor:wait; }
                    #status { margin-top:16px; font-size:13px; color:#6b7280; min-height:20px; }
                    .err { color:#dc2626; }
                    .ok { color:#059669; }
                  </style>
                </head>
                <body>
                  <div class="card">
                    <h1>Inscription intégrée WhatsApp</h1>
                    <p>Connectez votre compte WhatsApp Business via Meta. Une fenêtre Meta va s'ouvrir.</p>
                    <button id="launchBtn" class="btn" onclick="launchWhatsAppSignup()">Continuer avec Meta</button>
                    <div id="status">Initialisation…</div>
                  </div>
                  <script async defer crossorigin="anonymous"
                    src="https://connect.facebook.net/fr_FR/sdk.js"></script>
                  <script>
                    const STATE = '%s';
                    const APP_ID = '%s';
                    const CONFIG_ID = '%s';
                    const FINISH_URL = '%s';
                    const GRAPH_VERSION = '%s';
                    const BUSINESS_NAME = '%s';
                    const COUNTRY_CODE = '%s';
                    const FEATURE_TYPE = 'whatsapp_business_app_onboarding';

                    const pending = {
                      code: null,
                      wabaId: null,
                      phoneNumberId: null,
                      displayPhone: null,
                      allowMissingPhone: false,
                      featureType: FEATURE_TYPE
                    };
                    let finishSent = false;

                    window.addEventListener('message', (event) => {
                      if (!event.origin || !event.origin.endsWith('facebook.com')) return;
                      try {
                        const data = typeof event.data === 'string' ? JSON.parse(event.data) : event.data;
                        if (!data || data.type !== 'WA_EMBEDDED_SIGNUP') return;
                        if (data.event === 'CANCEL') {
                          setStatus('Inscription annulée.', true);
                          reportError('Inscription annulée');
                          return;
                        }
                        if (data.event === 'FINISH' || data.event === 'FINISH_WHATSAPP_BUSINESS_APP_ONBOARDING') {
                          const payload = data.data || {};
                          pending.wabaId = payload.waba_id || payload.wabaId || pending.wabaId;
                          pending.phoneNumberId = payload.phone_number_id || payload.phoneNumberId || pending.phoneNumberId;
                          pending.displayPhone = payload.display_phone_number || payload.displayPhone || pending.displayPhone;
                          // Coexistence : Meta ne renvoie souvent que waba_id.
                          pending.allowMissingPhone =
                            data.event === 'FINISH_WHATSAPP_BUSINESS_APP_ONBOARDING'
                            || FEATURE_TYPE === 'whatsapp_business_app_onboarding';
                          trySubmitFinish();
                        }
                      } catch (_) { /* ignore non-JSON */ }
                    });

                    window.fbAsyncInit = function() {
                      FB.init({
                        appId: APP_ID,
                        cookie: true,
                        xfbml: true,
                        version: GRAPH_VERSION
                      });
                      setStatus('Prêt. Cliquez pour démarrer.');
                      document.getElementById('launchBtn').disabled = false;
                      launchWhatsAppSignup();
                    };

                    function launchWhatsAppSignup() {
                      setStatus('Ouverture du flux Meta…');
                      document.getElementById('launchBtn').disabled = true;
                      FB.login(function(response) {
                        if (response && response.authResponse && response.authResponse.code) {
                          pending.code = response.authResponse.code;
                          setStatus('Code reçu, finalisation…');
                          trySubmitFinish();
                        } else {
                          setStatus('Autorisation refusée ou annulée.', true);
                          reportError('Autorisation Meta refusée ou annulée');
                          document.getElementById('launchBtn').disabled = false;
                        }
                      }, {
                        config_id: CONFIG_ID,
                        response_type: 'code',
                        override_default_response_type: true,
                        extras: {
                          setup: {
                            business: {
                              name: BUSINESS_NAME,
                              address: { country: COUNTRY_CODE }
                            }
                          },
                          featureType: FEATURE_TYPE,
                          sessionInfoVersion: '3'
                        }
                      });
                    }

                    function trySubmitFinish() {
                      if (finishSent) return;
                      if (!pending.code || !pending.wabaId) return;
                      if (!pending.phoneNumberId && !pending.allowMissingPhone) return;
                      finishSent = true;
                      setStatus('Enregistrement en cours…');
                      fetch(FINISH_URL, {
                        method: 'POST',
                        headers: { 'Content-Type': 'application/json' },
                        body: JSON.stringify({
                          state: STATE,
                          code: pending.code,
                          wabaId: pending.wabaId,
                          phoneNumberId: pending.phoneNumberId || '',
                          displayPhone: pending.displayPhone || '',
                          featureType: pending.featureType || FEATURE_TYPE
                        })
                      })
                      .then(r => r.json())
                      .then(body => {
                        if (body && body.ok) {
                          setStatus('WhatsApp connecté. Vous pouvez fermer cette page.', false, true);
                          document.getElementById('launchBtn').style.display = 'none';
                        } else {
                          const msg = (body && body.error) ? body.error : 'Échec de l\\'enregistrement';
                          setStatus(msg, true);
                          reportError(msg);
                          finishSent = false;
                          document.getElementById('launchBtn').disabled = false;
                        }
                      })
                      .catch(err => {
                        setStatus('Erreur réseau : ' + err, true);
                        reportError(String(err));
                        finishSent = false;
                        document.getElementById('launchBtn').disabled = false;
                      });
                    }

                    function reportError(message) {
                      fetch(FINISH_URL, {
                        method: 'POST',
                        headers: { 'Content-Type': 'application/json' },
                        body: JSON.stringify({ state: STATE, error: message })
                      }).catch(() => {});
                    }

                    function setStatus(text, isError, isOk) {
                      const el = document.getElementById('status');
                      el.textContent = text;
                      el.className = isError ? 'err' : (isOk ? 'ok' : '');
                    }

                    document.getElementById('launchBtn').disabled = true;
                  </script>
                </body>
                </html>
                """.formatted(safeState, appId, configId, finishUrl, GRAPH_VERSION, businessName, countryCode);
    }

    /** Finalise le compte après le POST finish envoyé par la page Meta. */
    public Map<String, Object> finish(WhatsAppEmbeddedSignupDtos.FinishRequest request) {
        // A null or blank state gets an ok=false map rather than an exception, so the page can
        // show the error field.
        if (request == null || !StringUtils.hasText(request.state())) {
            return Map.of("ok", false, "error", "Session invalide.");
        }
        String state = request.state().trim();
        // With a valid signed token the session comes from the token, so the stored status is not
        // consulted here.
        SignupSession session = resolveSession(state);
        if (session == null || session.isExpired()) {
            return Map.of("ok", false, "error", "Session expirée.");
        }

        // An error field is how the page's reportError reaches this method. It is stored and
        // returned before any code or WABA check.
        if (StringUtils.hasText(request.error())) {
            persistSessionStatus(state, session, "error", request.error().trim(), null);
            return Map.of("ok", false, "error", request.error().trim());
        }

        // Every failure below lands in the catch, is stored as the session error and is returned
        // as ok=false. This includes Graph errors that fetchJson turns into
        // IllegalArgumentException.
        try {
            if (!StringUtils.hasText(request.code())) {
                throw new IllegalArgumentException("Code d'échange Meta manquant.");
            }
            if (!StringUtils.hasText(request.wabaId())) {
                throw new IllegalArgumentException("waba_id requis (événement WA_EMBEDDED_SIGNUP).");
            }
            // Decided from the request's featureType, not from the session, so the client's value
            // selects the branch below.
            boolean appOnboarding = isBusinessAppOnboarding(request.featureType());
            // The code is exchanged first because both phone lookups below need the resulting
            // token.
            String token = exchangeEmbeddedSignupCode(request.code().trim());
            String wabaId = request.wabaId().trim();
            String phoneNumberId = StringUtils.hasText(request.phoneNumberId())
                    ? request.phoneNumberId().trim()
                    : null;
            // Coexistence onboarding often sends only waba_id. When the WABA lists several
            // numbers, the first entry of the Graph response is taken.
            if (!StringUtils.hasText(phoneNumberId)) {
                phoneNumberId = fetchFirstPhoneNumberId(wabaId, token);
            }
            if (!StringUtils.hasText(phoneNumberId)) {
                throw new IllegalArgumentException("Impossible de résoudre le phone_number_id Meta pour ce WABA.");
            }
            // Falls back to a Graph lookup, which itself falls back to verified_name and then to
            // the phone number id, so displayPhone always has text here.
            String displayPhone = StringUtils.hasText(request.displayPhone())
                    ? request.displayPhone().trim()
                    : fetchDisplayPhone(phoneNumberId, token);

            StructureWhatsAppAccountDtos.AccountResponse account;
            boolean phoneRegistered;
            // Coexistence branch: no PIN and no register call; the account is saved and then
            // marked registered directly.
            if (appOnboarding) {
                // Coexistence : pas de POST /register, le numéro est marqué enregistré directement.
                account = accountService.upsert(new StructureWhatsAppAccountDtos.AccountUpsertRequest(
                        session.structureId(),
                        phoneNumberId,
                        wabaId,
                        token,
                        displayPhone,
                        true));
                // Webhook results are taken from the upsert response and reapplied with
                // withWebhook onto the response of markPhoneRegistered. The returned account
                // therefore reports the webhook outcome of the upsert.
                boolean whOk = account.webhookRegistered();
                String whErr = account.webhookError();
                account = accountService.markPhoneRegistered(
                        session.structureId(),
                        null).withWebhook(whOk, whErr);
                phoneRegistered = true;
                log.info("[WA-EMBED] business-app onboarding structureId={} waba={} phone={} (register skip)",
                        session.structureId(), wabaId, phoneNumberId);
            } else {
                // The PIN is chosen before the upsert, so the value stored with the account is the
                // one sent to the register endpoint.
                String registrationPin = resolveRegistrationPin(session.structureId());
                account = accountService.upsert(new StructureWhatsAppAccountDtos.AccountUpsertRequest(
                        session.structureId(),
                        phoneNumberId,
                        wabaId,
                        token,
                        displayPhone,
                        true,
                        registrationPin));
                boolean whOk = account.webhookRegistered();
                String whErr = account.webhookError();
                // A failed registration does not fail finish. The account stays saved, the result
                // still carries ok=true, and phoneRegistered is false.
                phoneRegistered = registerPhoneNumber(phoneNumberId, token, registrationPin);
                if (phoneRegistered) {
                    account = accountService.markPhoneRegistered(session.structureId(), registrationPin)
                            .withWebhook(whOk, whErr);
                } else {
                    account = account.withWebhook(whOk, whErr);
                    log.warn("[WA-EMBED] compte sauvé mais Cloud API register non confirmé structureId={} phone={}",
                            session.structureId(), phoneNumberId);
                }
            }
            // Success is persisted together with the account JSON so that status can return the
            // account to a poller.
            persistSessionStatus(state, session, "success", null, account);
            log.info("[WA-EMBED] success structureId={} waba={} phone={} registered={} appOnboarding={}",
                    session.structureId(), wabaId, phoneNumberId, phoneRegistered, appOnboarding);
            // LinkedHashMap keeps the key order of the JSON response fixed.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("ok", true);
            result.put("account", account);
            result.put("phoneRegistered", phoneRegistered);
            // An empty string, not null, marks the non-coexistence case.
            result.put("featureType", appOnboarding ? FEATURE_BUSINESS_APP_ONBOARDING : "");
            return result;
        } catch (Exception e) {
            log.error("[WA-EMBED] finish failed", e);
            // safeMessage turns a null or blank message into a generic text, so the stored error
            // and the Map.of entry are never null, which Map.of would reject.
            persistSessionStatus(state, session, "error", safeMessage(e), null);
            return Map.of("ok", false, "error", safeMessage(e));
        }
    }

    /** Annulation / échec signalé par la page Meta (WA_EMBEDDED_SIGNUP CANCEL ou erreur côté page). */
    public void reportClientError(String state, String error) {
        // Blank, unknown or expired states are ignored silently, since no session exists to attach
        // the error to.
        if (!StringUtils.hasText(state)) {
            return;
        }
        SignupSession session = resolveSession(state.trim());
        if (session == null || session.isExpired()) {
            return;
        }
        // Sets status to error whatever the previous status was; a blank error text is stored as
        // the cancellation message.
        persistSessionStatus(state.trim(), session, "error",
                StringUtils.hasText(error) ? error : "Inscription annulée.", null);
    }

    /**
     * Answers from the stored row after checking the signed token's expiry. A live token with no
     * row yet reads as pending.
     */
    public WhatsAppEmbeddedSignupDtos.StatusResponse status(String state) {
        if (!StringUtils.hasText(state)) {
            return new WhatsAppEmbeddedSignupDtos.StatusResponse("expired", null, "Session invalide.");
        }
        String key = state.trim();
        // A token that fails verification is not rejected here; the repository lookup below still
        // runs with that exact string.
        SignupSession signed = parseSignedState(key);
        if (signed != null && signed.isExpired()) {
            return new WhatsAppEmbeddedSignupDtos.StatusResponse("expired", null, "Session expirée.");
        }
        WhatsAppEmbeddedSignupSession entity = sessionRepository.findById(key).orElse(null);
        if (entity == null) {
            // Also the outcome when persistPendingSession failed and nothing has been written
            // since.
            return new WhatsAppEmbeddedSignupDtos.StatusResponse("pending", null, null);
        }
        // The stored expiry is checked as well, so a row reports expired once expiresAt passes
        // even when the token could not be parsed.
        if (entity.getExpiresAt() != null
                && entity.getExpiresAt().isBefore(OffsetDateTime.now(ZoneOffset.UTC))) {
            return new WhatsAppEmbeddedSignupDtos.StatusResponse("expired", null, "Session expirée.");
        }
        StructureWhatsAppAccountDtos.AccountResponse account = null;
        if (StringUtils.hasText(entity.getAccountJson())) {
            try {
                // An unreadable account JSON is logged, and the status is returned without an
                // account instead of failing the poll.
                account = objectMapper.readValue(entity.getAccountJson(),
                        StructureWhatsAppAccountDtos.AccountResponse.class);
            } catch (Exception e) {
                log.warn("[WA-EMBED] account_json illisible: {}", e.getMessage());
            }
        }
        return new WhatsAppEmbeddedSignupDtos.StatusResponse(entity.getStatus(), account, entity.getError());
    }

    /**
     * Trades the code from the login dialog for a business access token through
     * oauth/access_token, sending the app id and secret as query parameters.
     */
    private String exchangeEmbeddedSignupCode(String code) throws Exception {
        // build(true) treats the query parameters as already encoded and applies no
        // percent-encoding to them.
        String url = UriComponentsBuilder.fromHttpUrl(GRAPH + "/oauth/access_token")
                .queryParam("client_id", whatsAppConfig.getAppId())
                .queryParam("client_secret", whatsAppConfig.getAppSecret())
                .queryParam("code", code)
                .build(true)
                .toUriString();
        JsonNode body = fetchJson(url);
        String token = text(body, "access_token");
        // A response without access_token becomes an IllegalArgumentException, which finish
        // reports as the session error.
        if (!StringUtils.hasText(token)) {
            throw new IllegalArgumentException("Meta n'a pas renvoyé de token business.");
        }
        return token;
    }

    /**
     * Returns the first value with text among display_phone_number, verified_name and the phone
     * number id. For example, a response holding only verified_name "Shop" yields "Shop".
     */
    private String fetchDisplayPhone(String phoneNumberId, String token) throws Exception {
        String url = UriComponentsBuilder.fromHttpUrl(GRAPH + "/" + phoneNumberId)
                .queryParam("fields", "display_phone_number,verified_name")
                .queryParam("access_token", token)
                .build(true)
                .toUriString();
        JsonNode body = fetchJson(url);
        String display = text(body, "display_phone_number");
        if (!StringUtils.hasText(display)) {
            display = text(body, "verified_name");
        }
        return StringUtils.hasText(display) ? display : phoneNumberId;
    }

    /**
     * Lists the WABA's numbers and returns the id of the first entry. A missing, non-array or
     * empty data field gives null, which finish turns into an error.
     */
    private String fetchFirstPhoneNumberId(String wabaId, String token) throws Exception {
        String url = UriComponentsBuilder.fromHttpUrl(GRAPH + "/" + wabaId + "/phone_numbers")
                .queryParam("fields", "id,display_phone_number")
                .queryParam("access_token", token)
                .build(true)
                .toUriString();
        JsonNode body = fetchJson(url);
        JsonNode data = body.path("data");
        if (!data.isArray() || data.isEmpty()) {
            return null;
        }
        // text gives "" for a missing id; that is mapped to null so finish's check sees no id.
        String id = text(data.get(0), "id");
        return StringUtils.hasText(id) ? id : null;
    }

    /**
     * Null, blank and other values count as not onboarding. Surrounding spaces and case are
     * ignored, so " WhatsApp_Business_App_Onboarding " matches.
     */
    private static boolean isBusinessAppOnboarding(String featureType) {
        String normalized = StringUtils.hasText(featureType) ? featureType.trim() : "";
        return FEATURE_BUSINESS_APP_ONBOARDING.equalsIgnoreCase(normalized);
    }

    /**
     * Maps free-text country input to a two-letter code for the page's business address. Two
     * letters are taken as a code and upper-cased ("fr" → "FR"), names are matched by substrings,
     * and blank or unmatched input gives "CM".
     */
    private static String resolveCountryCode(String pays) {
        if (!StringUtils.hasText(pays)) {
            return "CM";
        }
        String raw = pays.trim();
        if (raw.length() == 2 && raw.chars().allMatch(Character::isLetter)) {
            return raw.toUpperCase(Locale.ROOT);
        }
        String lower = raw.toLowerCase(Locale.ROOT);
        if (lower.contains("cameroun") || lower.contains("cameroon")) {
            return "CM";
        }
        if (lower.contains("france")) {
            return "FR";
        }
        // "côte" covers the accented spelling and "cote d" the unaccented one. For example, "Cote
        // d'Ivoire" lowercases to "cote d'ivoire" and yields "CI".
        if (lower.contains("côte") || lower.contains("cote d") || lower.contains("ivory")) {
            return "CI";
        }
        if (lower.contains("sénégal") || lower.contains("senegal")) {
            return "SN";
        }
        if (lower.contains("gabon")) {
            return "GA";
        }
        // Order matters here. "République démocratique du Congo" contains "congo", but the
        // exclusions let it fall to the next test, which returns "CD"; plain "Congo" returns "CG".
        if (lower.contains("congo") && !lower.contains("démocratique") && !lower.contains("rdc")) {
            return "CG";
        }
        if (lower.contains("rdc") || lower.contains("démocratique")) {
            return "CD";
        }
        return "CM";
    }

    /**
     * Reuses the stored PIN of the structure's account when it is exactly six digits. Otherwise,
     * including when no account exists, a new PIN is generated.
     */
    private String resolveRegistrationPin(String structureId) {
        return accountService.findByStructureId(structureId)
                .map(a -> a.getRegistrationPin())
                .filter(StringUtils::hasText)
                .filter(pin -> pin.matches("\\d{6}"))
                .orElseGet(this::generateRegistrationPin);
    }

    private String generateRegistrationPin() {
        // nextInt(1_000_000) gives 0 to 999999, and %06d left-pads the value. For example, 4217
        // becomes "004217", so the result always passes the six-digit filter above.
        int n = new SecureRandom().nextInt(1_000_000);
        return String.format(Locale.ROOT, "%06d", n);
    }

    /** Enregistre le numéro sur Cloud API. */
    private boolean registerPhoneNumber(String phoneNumberId, String token, String pin) {
        // POSTs messaging_product and pin as JSON with the business token as bearer. The outcome
        // is reduced to a boolean so that registration never throws into finish.
        String url = GRAPH + "/" + phoneNumberId + "/register";
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("messaging_product", "whatsapp");
        payload.put("pin", pin);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {
            ResponseEntity<String> response = rest.exchange(
                    url,
                    HttpMethod.POST,
                    new HttpEntity<>(payload, headers),
                    String.class);
            String body = response.getBody() != null ? response.getBody() : "";
            JsonNode json = objectMapper.readTree(body.isBlank() ? "{}" : body);
            // A 2xx status alone counts as success even without success:true in the body. Error
            // statuses reach the catch blocks because RestTemplate's default error handler throws
            // for 4xx and 5xx.
            boolean success = json.path("success").asBoolean(false)
                    || response.getStatusCode().is2xxSuccessful();
            // Only the first 200 characters of the body are logged.
            log.info("[WA-EMBED] register phone={} success={} body={}",
                    phoneNumberId, success, body.length() > 200 ? body.substring(0, 200) : body);
            return success;
        } catch (HttpStatusCodeException e) {
            String errBody = e.getResponseBodyAsString();
            // A number that is already registered counts as registered, so repeating finish for
            // the same number still marks it.
            if (isAlreadyRegisteredError(errBody)) {
                log.info("[WA-EMBED] register phone={} déjà enregistré (OK)", phoneNumberId);
                return true;
            }
            log.error("[WA-EMBED] register failed phone={} status={} body={}",
                    phoneNumberId, e.getStatusCode(), errBody);
            return false;
        } catch (Exception e) {
            log.error("[WA-EMBED] register failed phone={}", phoneNumberId, e);
            return false;
        }
    }

    /**
     * Recognizes the already-registered case by message text or by code 133016. The check runs on
     * the lowercased raw body, so the code test only matches compact JSON with no space after the
     * colon.
     */
    private boolean isAlreadyRegisteredError(String body) {
        if (!StringUtils.hasText(body)) {
            return false;
        }
        String lower = body.toLowerCase(Locale.ROOT);
        return lower.contains("already registered")
                || lower.contains("already been registered")
                || lower.contains("\"code\":133016")
                || lower.contains("\"error_subcode\":133016");
    }

    /**
     * Every Graph GET goes through here. Error statuses become IllegalArgumentException carrying
     * the Graph message, and a null body is read as an empty object, so text returns "" rather
     * than failing.
     */
    private JsonNode fetchJson(String url) throws Exception {
        try {
            String raw = rest.getForObject(url, String.class);
            return objectMapper.readTree(raw != null ? raw : "{}");
        } catch (HttpStatusCodeException e) {
            String body = e.getResponseBodyAsString();
            throw new IllegalArgumentException(parseGraphError(body));
        }
    }

    /**
     * Prefers error.message from a Graph error body; for example, {"error":{"message":"Invalid
     * verification code"}} yields that sentence. Non-JSON bodies, or bodies without a message,
     * come back cut to 280 characters.
     */
    private String parseGraphError(String body) {
        if (!StringUtils.hasText(body)) {
            return "Erreur Meta Graph API.";
        }
        try {
            JsonNode err = objectMapper.readTree(body).path("error");
            String message = err.path("message").asText("");
            if (StringUtils.hasText(message)) {
                return message;
            }
        } catch (Exception ignored) {
        }
        return body.length() > 280 ? body.substring(0, 280) : body;
    }

    private String resolveEmbeddedSignupPageBase(String requestBase) {
        if (StringUtils.hasText(whatsAppConfig.getEmbeddedSignupPageBaseUrl())) {
            return whatsAppConfig.getEmbeddedSignupPageBaseUrl().trim().replaceAll("/+$", "");
        }
        String normalized = StringUtils.hasText(requestBase)
                ? requestBase.trim().replaceAll("/+$", "")
                : resolvePublicBaseUrl();
        if (isLoopbackUrl(normalized)) {
            throw new IllegalArgumentException(
                    "Embedded Signup : Meta refuse localhost (domaine non inscrit). "
                            + "Solutions : (1) Meta Developers → Paramètres de l'app → Domaines : "
                            + "ajouter « localhost », plateforme Web → URL du site http://localhost:7895 ; "
                            + "(2) pointer l'app Flutter vers https://api-dev.example ; "
                            + "(3) ngrok http 7895 + messaging.whatsapp.embedded-signup-page-base-url=https://xxx.ngrok-free.app");
        }
        return normalized;
    }

    private static boolean isLoopbackUrl(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (host == null) {
                return url.contains("localhost") || url.contains("127.0.0.1");
            }
            host = host.toLowerCase(Locale.ROOT);
            return "localhost".equals(host)
                    || "127.0.0.1".equals(host)
                    || host.endsWith(".localhost");
        } catch (Exception e) {
            return url.contains("localhost") || url.contains("127.0.0.1");
        }
    }

    /**
     * Reached only when the request supplies no base. A blank messaging.base-url then makes start
     * fail with IllegalStateException.
     */
    private String resolvePublicBaseUrl() {
        String base = messagingConfig.getBaseUrl();
        if (!StringUtils.hasText(base)) {
            throw new IllegalStateException("messaging.base-url requis pour l'inscription intégrée.");
        }
        return base.replaceAll("/+$", "");
    }

    /**
     * Uses the JDK HttpURLConnection-based factory; both timeouts are given in milliseconds.
     */
    private static RestTemplate graphClient() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(20_000);
        factory.setReadTimeout(30_000);
        return new RestTemplate(factory);
    }

    /**
     * Turns missing and JSON null into "", so callers need only hasText. Non-text values come back
     * as their text form; for example, a numeric id 123 gives "123".
     */
    private static String text(JsonNode node, String field) {
        JsonNode v = node.path(field);
        return v.isMissingNode() || v.isNull() ? "" : v.asText("");
    }

    /**
     * Feeds both the stored session error and the ok=false response.
     */
    private static String safeMessage(Exception e) {
        String msg = e.getMessage();
        return StringUtils.hasText(msg) ? msg : "Erreur inconnue.";
    }

    /**
     * Prepares a value for a single-quoted JavaScript literal. Backslashes are doubled first so
     * that those added before quotes are not doubled again; for example, O'Brien becomes O\'Brien.
     * Carriage returns are dropped and newlines become spaces, since a raw line break would end
     * the literal.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return "";
        }
        // "<" échappé pour qu'une valeur ne puisse pas fermer la balise <script>.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("<", "\\u003c")
                .replace("\r", "")
                .replace("\n", " ");
    }

    /**
     * Escapes &, <, > and double quotes for element text in htmlPage. The ampersand is replaced
     * first so that entities added afterwards are not escaped again.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * %% yields a literal percent sign in the CSS. Appending 22 to the six-digit colour forms an
     * eight-digit hex colour with low alpha for the badge background, for example #EF444422.
     */
    private static String htmlPage(String title, String message, boolean success) {
        String color = success ? "#10B981" : "#EF4444";
        String icon = success ? "✓" : "!";
        return """
                <!DOCTYPE html>
                <html lang="fr">
                <head>
                  <meta charset="utf-8"/>
                  <meta name="viewport" content="width=device-width, initial-scale=1"/>
                  <title>%s</title>
                  <style>
                    body { font-family: Arial, sans-serif; background:#f3f4f6; margin:0; padding:32px; }
                    .card { max-width:480px; margin:48px auto; background:#fff; border-radius:12px;
                            padding:32px; box-shadow:0 8px 24px rgba(0,0,0,.08); text-align:center; }
                    .badge { width:64px; height:64px; border-radius:50%%; background:%s22;
                             color:%s; font-size:28px; line-height:64px; margin:0 auto 16px; font-weight:700; }
                    h1 { font-size:22px; color:#111827; margin:0 0 12px; }
                    p { color:#4b5563; line-height:1.5; margin:0; }
                  </style>
                </head>
                <body>
                  <div class="card">
                    <div class="badge">%s</div>
                    <h1>%s</h1>
                    <p>%s</p>
                  </div>
                </body>
                </html>
                """.formatted(escapeHtml(title), color, color, icon, escapeHtml(title), escapeHtml(message));
    }

    /**
     * A verified token is preferred over the row. The state is used as a repository key only when
     * verification or parsing fails.
     */
    private SignupSession resolveSession(String state) {
        if (!StringUtils.hasText(state)) {
            return null;
        }
        SignupSession signed = parseSignedState(state.trim());
        if (signed != null) {
            return signed;
        }
        return sessionRepository.findById(state.trim())
                .map(this::toSignupSession)
                .orElse(null);
    }

    /**
     * Rebuilds a session from a stored row. A missing creation time becomes now, a missing expiry
     * becomes creation plus SESSION_TTL, and unreadable account JSON is dropped silently.
     */
    private SignupSession toSignupSession(WhatsAppEmbeddedSignupSession entity) {
        Instant created = entity.getCreateAt() != null
                ? entity.getCreateAt().toInstant()
                : Instant.now();
        StructureWhatsAppAccountDtos.AccountResponse account = null;
        if (StringUtils.hasText(entity.getAccountJson())) {
            try {
                account = objectMapper.readValue(entity.getAccountJson(),
                        StructureWhatsAppAccountDtos.AccountResponse.class);
            } catch (Exception ignored) {
            }
        }
        return new SignupSession(
                entity.getStructureId(),
                entity.getStatus(),
                entity.getError(),
                account,
                created,
                entity.getApiBaseUrl(),
                entity.getBusinessName(),
                entity.getCountryCode(),
                entity.getExpiresAt() != null
                        ? entity.getExpiresAt().toInstant()
                        : created.plus(SESSION_TTL));
    }

    /**
     * Upserts the row keyed by state and resets it to pending with a fresh expiry. Exceptions are
     * logged and swallowed, so start does not depend on this write.
     */
    private void persistPendingSession(String state, String structureId, String apiBaseUrl,
            String businessName, String countryCode) {
        try {
            OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
            WhatsAppEmbeddedSignupSession entity = sessionRepository.findById(state)
                    .orElseGet(WhatsAppEmbeddedSignupSession::new);
            entity.setState(state);
            entity.setStructureId(structureId);
            entity.setStatus("pending");
            entity.setError(null);
            entity.setApiBaseUrl(apiBaseUrl);
            entity.setBusinessName(businessName);
            entity.setCountryCode(countryCode);
            entity.setAccountJson(null);
            entity.setCreateAt(now);
            entity.setExpiresAt(now.plus(SESSION_TTL));
            sessionRepository.save(entity);
        } catch (Exception e) {
            log.warn("[WA-EMBED] persist pending skipped: {}", e.getMessage());
        }
    }

    /**
     * Keeps an existing creation time and takes the expiry from the session. Account JSON is
     * written only when an account is given, so a later error keeps an earlier account. Save
     * failures are logged, not rethrown, so finish still returns its result.
     */
    private void persistSessionStatus(String state, SignupSession session, String status, String error,
            StructureWhatsAppAccountDtos.AccountResponse account) {
        try {
            OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
            WhatsAppEmbeddedSignupSession entity = sessionRepository.findById(state)
                    .orElseGet(WhatsAppEmbeddedSignupSession::new);
            entity.setState(state);
            entity.setStructureId(session.structureId());
            entity.setStatus(status);
            entity.setError(error);
            entity.setApiBaseUrl(session.apiBaseUrl());
            entity.setBusinessName(session.businessName());
            entity.setCountryCode(session.countryCode());
            if (entity.getCreateAt() == null) {
                entity.setCreateAt(now);
            }
            entity.setExpiresAt(session.expiresAt() != null
                    ? OffsetDateTime.ofInstant(session.expiresAt(), ZoneOffset.UTC)
                    : now.plus(SESSION_TTL));
            if (account != null) {
                entity.setAccountJson(objectMapper.writeValueAsString(account));
            }
            sessionRepository.save(entity);
        } catch (Exception e) {
            log.error("[WA-EMBED] persist status failed: {}", e.getMessage());
        }
    }

    /**
     * The token is base64url(JSON) + "." + base64url(HMAC-SHA256 of that encoded text), both
     * without padding. It therefore holds exactly one dot, which parseSignedState splits on.
     */
    private String createSignedState(String structureId, String apiBaseUrl, String businessName,
            String countryCode) {
        try {
            // exp is an absolute epoch second SESSION_TTL ahead, so any instance sharing the app
            // secret can check it without a lookup.
            long exp = Instant.now().plus(SESSION_TTL).getEpochSecond();
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("sid", structureId);
            payload.put("base", apiBaseUrl);
            payload.put("bn", businessName);
            payload.put("cc", countryCode);
            payload.put("exp", exp);
            String json = objectMapper.writeValueAsString(payload);
            String body = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(json.getBytes(StandardCharsets.UTF_8));
            String sig = sign(body);
            return body + "." + sig;
        } catch (Exception e) {
            throw new IllegalStateException("Impossible de créer la session Embedded Signup.", e);
        }
    }

    /**
     * Returns null for any malformed, altered or incomplete token instead of throwing, which lets
     * resolveSession fall back to the repository.
     */
    private SignupSession parseSignedState(String state) {
        try {
            int dot = state.lastIndexOf('.');
            // Rejects a token with no dot, an empty body such as ".abc", or an empty signature
            // such as "abc.".
            if (dot <= 0 || dot >= state.length() - 1) {
                return null;
            }
            String body = state.substring(0, dot);
            String sig = state.substring(dot + 1);
            // The signature is recomputed over the encoded body exactly as received.
            // MessageDigest.isEqual compares without stopping at the first differing byte.
            if (!MessageDigest.isEqual(
                    sign(body).getBytes(StandardCharsets.UTF_8),
                    sig.getBytes(StandardCharsets.UTF_8))) {
                return null;
            }
            byte[] raw = Base64.getUrlDecoder().decode(body);
            JsonNode node = objectMapper.readTree(raw);
            String structureId = node.path("sid").asText(null);
            String apiBaseUrl = node.path("base").asText(null);
            // A missing name or country falls back to "Business" or "CM", the same defaults start
            // uses.
            String businessName = node.path("bn").asText("Business");
            String countryCode = node.path("cc").asText("CM");
            long exp = node.path("exp").asLong(0);
            // A token without a structure id, a base or a positive exp is treated as invalid.
            if (!StringUtils.hasText(structureId) || !StringUtils.hasText(apiBaseUrl) || exp <= 0) {
                return null;
            }
            Instant expiresAt = Instant.ofEpochSecond(exp);
            // The creation time is derived as exp minus SESSION_TTL. The session is always pending
            // because the token carries no later outcome.
            Instant createdAt = expiresAt.minus(SESSION_TTL);
            return new SignupSession(
                    structureId,
                    "pending",
                    null,
                    null,
                    createdAt,
                    apiBaseUrl,
                    businessName,
                    countryCode,
                    expiresAt);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keyed by the app secret, so changing the secret invalidates every outstanding token. A blank
     * secret throws, which parseSignedState turns into null.
     */
    private String sign(String body) throws Exception {
        String secret = whatsAppConfig.getAppSecret();
        if (!StringUtils.hasText(secret)) {
            throw new IllegalStateException("app-secret requis pour signer la session.");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] digest = mac.doFinal(body.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    /**
     * In-memory view of a session, built either from a verified token or from a stored row.
     */
    private record SignupSession(
            String structureId,
            String status,
            String error,
            StructureWhatsAppAccountDtos.AccountResponse account,
            Instant createdAt,
            String apiBaseUrl,
            String businessName,
            String countryCode,
            Instant expiresAt) {

        /**
         * Falls back to createdAt plus SESSION_TTL when no expiry is set. A session counts as
         * expired only once that instant is strictly before now.
         */
        boolean isExpired() {
            Instant end = expiresAt != null ? expiresAt : createdAt.plus(SESSION_TTL);
            return end.isBefore(Instant.now());
        }
    }
}
