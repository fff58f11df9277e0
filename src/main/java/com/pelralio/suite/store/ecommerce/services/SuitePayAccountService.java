/*
 * Manages a structure's merchant account on the payment API and its pending caisse payments.
 * Account, transaction, summary, payout and caisse-initiation operations first load a non-deleted
 * Structure by id. Those that use the merchant keys also require both keys to be set. Every remote
 * call goes through call(), createPaymentLink or depositStatus, and each of these turns a
 * RestClientException into a 502. Account methods write keys and payout settings onto the
 * Structure and answer with the getAccount map. A caisse payment starts in initierCaisse and is
 * settled either by polling in statutCaisse or by reconciliation in transactions.
 * lierFactureCaisse then attaches the invoice, and all three work on the SuitePayCaissePending row
 * found by token and structure.
 */
package com.pelralio.suite.store.ecommerce.services;

import com.pelralio.suite.store.ecommerce.models.SuitePayCaissePending;
import com.pelralio.suite.store.ecommerce.repositories.SuitePayCaissePendingRepository;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.payment.PaymentService;
import com.pelralio.suite.store.payment.models.PawaPayDepositStatusResponse;
import com.pelralio.suite.store.payment.models.PaymentLinkRequest;
import com.pelralio.suite.store.payment.models.PaymentLinkResult;
import com.pelralio.suite.store.payment.models.enums.TransactionType;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.NumericMapMerger;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Compte Duka Pay (Suite Pay) d'une structure : clés marchand, configuration des reversements,
 * transactions et synthèses lues sur Suite Pay, et encaissements caisse en attente.
 *
 * <p>Appels Suite Pay ({@code suiite.pay.api.base.url}) : avec les clés plateforme,
 * {@code POST /api/platform/merchants} (création du compte marchand) et
 * {@code POST /api/platform/merchants/{applicationId}/rotate-secret} ; avec les clés du marchand,
 * {@code GET /api/transactions/merchant}, {@code GET /api/transactions/merchant/summary},
 * {@code POST /api/transactions/payment-link}, {@code GET /api/deposits/?depositId=} et
 * {@code POST /api/payouts}.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SuitePayAccountService {

    /**
     * Statuses stored on SuitePayCaissePending rows and returned by paymentState. A row leaves
     * PENDING at most once, because statutCaisse polls and reconcileCaisse updates only rows that
     * are still PENDING.
     */
    public static final String PENDING = "PENDING";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED = "FAILED";

    /**
     * Local date-time to the second, with no offset. It formats the dateDebut/dateFin query
     * values: a day start becomes 00:00:00 and a day end 23:59:59.
     */
    private static final DateTimeFormatter SUITE_PAY_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * The four numeric summary keys. summaryWithPeriodChanges and addChanges derive previous<Key>
     * and change<Key> from exactly these, e.g. volume gives previousVolume and changeVolume.
     */
    private static final List<String> SUMMARY_KEYS = List.of("volume", "fees", "net", "count");

    private final StructureRepository structureRepository;
    private final SuitePayCaissePendingRepository caissePendingRepository;
    /**
     * Shared by call(), createPaymentLink and depositStatus. Each of them logs any
     * RestClientException from it and rethrows it as a 502.
     */
    private final RestTemplate restTemplate;

    /**
     * Endpoint paths, which all start with '/', are appended to this value directly.
     */
    @Value("${suiite.pay.api.base.url}")
    private String baseUrl;

    /**
     * Platform credentials, read only by platformHeaders, so they are used only for merchant
     * creation and secret rotation.
     */
    @Value("${suiite.pay.api.key}")
    private String platformApiKey;

    @Value("${suiite.pay.api.secret.key}")
    private String platformSecretKey;

    @Value("${suiite.pay.api.application.id}")
    private String platformApplicationId;

    // ─── Compte ─────────────────────────────────────────────────────────────

    /** Clés masquées sauf si {@code reveal}. */
    public Map<String, Object> getAccount(String structureId, boolean reveal) {
        // An unknown structure, or one with deleteAt set, gives a 404 before anything is read.
        Structure s = requireStructure(structureId);
        // The LinkedHashMap keeps the insertion order below in the serialized response.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("structureId", s.getId());
        out.put("registered", isRegistered(s));
        out.put("applicationId", s.getSuitePayApplicationId());
        // Unless revealed, a key longer than four characters shows as **** plus its last four
        // characters, and a shorter one as ****. A null or blank key yields null.
        out.put("apiKey", reveal ? s.getSuitePayApiKey() : mask(s.getSuitePayApiKey()));
        out.put("secretKey", reveal ? s.getSuitePaySecretKey() : mask(s.getSuitePaySecretKey()));
        // A null flag is reported as false, not null.
        out.put("clientPaysWithdrawalFees", Boolean.TRUE.equals(s.getClientPaysWithdrawalFees()));
        out.put("withdrawalFeeRate", s.getWithdrawalFeeRate());
        out.put("payoutMethod", s.getPayoutMethod());
        out.put("payoutPhone", s.getPayoutPhone());
        out.put("payoutProvider", s.getPayoutProvider());
        out.put("payoutBankName", s.getPayoutBankName());
        out.put("payoutAccountHolder", s.getPayoutAccountHolder());
        out.put("payoutAccountNumber", s.getPayoutAccountNumber());
        out.put("weeklyPayoutNotice", s.getWeeklyPayoutNotice());
        out.put("payoutProfileJson", s.getPayoutProfileJson());
        out.put("payoutAccountsJson", s.getPayoutAccountsJson());
        // Only whether a non-blank TOTP secret exists is exposed; the map never carries the secret
        // itself.
        out.put("totpEnrolled", s.getSuitePayTotpSecret() != null && !s.getSuitePayTotpSecret().isBlank());
        return out;
    }

    /** Crée le compte marchand sur Suite Pay ; une structure déjà enregistrée garde ses clés. */
    @Transactional
    public Map<String, Object> register(String structureId, String name, String email, String phone) {
        Structure s = requireStructure(structureId);
        // Registered means both keys are non-blank. Such a structure gets its masked account back
        // without any remote call, so a repeated call never creates a second merchant.
        if (isRegistered(s)) {
            return getAccount(structureId, false);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("structureId", s.getId());
        // A blank argument falls back to the structure's own name or phone. email has no fallback
        // and can be sent as null.
        body.put("name", firstNonBlank(name, s.getName()));
        body.put("email", email);
        body.put("phone", firstNonBlank(phone, s.getPhone()));
        body.put("country", s.getPays());
        // currency() falls back to XAF when the structure has no currency code, and trims it
        // otherwise.
        body.put("currency", currency(s));
        // Platform credentials are used because the structure has no merchant keys yet.
        Map<String, Object> res = call(baseUrl + "/api/platform/merchants", HttpMethod.POST, body, platformHeaders());
        String apiKey = text(res.get("apiKey"));
        String secretKey = text(res.get("secretKey"));
        // Both keys must be present before anything is persisted, otherwise 502 and the structure
        // is unchanged. A missing applicationId is accepted and stored as null.
        if (apiKey == null || secretKey == null) {
            throw new ResponseStatusException(HttpStatus.BAD_GATEWAY, "Réponse Duka Pay incomplète : clés absentes.");
        }
        s.setSuitePayApplicationId(text(res.get("applicationId")));
        s.setSuitePayApiKey(apiKey);
        s.setSuitePaySecretKey(secretKey);
        s.setUpdateAt(OffsetDateTime.now());
        structureRepository.save(s);
        log.info("Compte Duka Pay créé structure={} applicationId={}", structureId, s.getSuitePayApplicationId());
        // The new keys come back masked; getAccount with reveal=true returns them in full.
        return getAccount(structureId, false);
    }

    /** Frais de retrait et comptes de reversement ; seules les clés présentes dans le corps changent. */
    @Transactional
    public Map<String, Object> updateConfig(String structureId, Map<String, Object> body) {
        Structure s = requireStructure(structureId);
        // A null body changes nothing except updateAt.
        Map<String, Object> b = body == null ? Map.of() : body;
        // Each field uses containsKey, not a null check. A key present with a null or blank value
        // clears the field, because text() gives null, while an absent key leaves it untouched.
        if (b.containsKey("clientPaysWithdrawalFees")) {
            Object v = b.get("clientPaysWithdrawalFees");
            // Accepts Boolean true or any value whose text is "true" in any case. Every other
            // value, including null, stores false.
            s.setClientPaysWithdrawalFees(Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(String.valueOf(v)));
        }
        if (b.containsKey("payoutMethod")) {
            String method = text(b.get("payoutMethod"));
            // A present but null or blank method resets to MOBILE_MONEY. Otherwise it is stored
            // upper-cased with the root locale, e.g. "bank" → "BANK".
            s.setPayoutMethod(method == null ? "MOBILE_MONEY" : method.toUpperCase(Locale.ROOT));
        }
        if (b.containsKey("payoutPhone")) s.setPayoutPhone(text(b.get("payoutPhone")));
        if (b.containsKey("payoutProvider")) s.setPayoutProvider(text(b.get("payoutProvider")));
        if (b.containsKey("payoutBankName")) s.setPayoutBankName(text(b.get("payoutBankName")));
        if (b.containsKey("payoutAccountHolder")) s.setPayoutAccountHolder(text(b.get("payoutAccountHolder")));
        if (b.containsKey("payoutAccountNumber")) s.setPayoutAccountNumber(text(b.get("payoutAccountNumber")));
        if (b.containsKey("weeklyPayoutNotice")) s.setWeeklyPayoutNotice(text(b.get("weeklyPayoutNotice")));
        // json() keeps a non-blank string as is and writes maps or lists as JSON text. A blank
        // string clears the field.
        if (b.containsKey("payoutProfileJson")) s.setPayoutProfileJson(json(b.get("payoutProfileJson")));
        if (b.containsKey("payoutAccountsJson")) s.setPayoutAccountsJson(json(b.get("payoutAccountsJson")));
        s.setUpdateAt(OffsetDateTime.now());
        structureRepository.save(s);
        return getAccount(structureId, false);
    }

    @Transactional
    public Map<String, Object> rotateSecret(String structureId) {
        // Besides both keys, the applicationId is required because it forms part of the rotate
        // URL; without it the caller gets a 409.
        Structure s = requireRegistered(structureId);
        if (s.getSuitePayApplicationId() == null || s.getSuitePayApplicationId().isBlank()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Identifiant d'application Duka Pay absent.");
        }
        // The rotation is authorised by the platform credentials, not the merchant's own keys.
        Map<String, Object> res = call(baseUrl + "/api/platform/merchants/" + s.getSuitePayApplicationId() + "/rotate-secret",
                HttpMethod.POST, Map.of("structureId", s.getId()), platformHeaders());
        String secret = text(res.get("secretKey"));
        if (secret == null) {
            throw new ResponseStatusException(HttpStatus.BAD_GATEWAY, "Réponse Duka Pay incomplète : secret absent.");
        }
        // Only the secret is replaced; the API key and applicationId stay as stored.
        s.setSuitePaySecretKey(secret);
        s.setUpdateAt(OffsetDateTime.now());
        structureRepository.save(s);
        // The keys are returned unmasked so the caller sees the new secret, together with
        // rotated=true.
        Map<String, Object> out = getAccount(structureId, true);
        out.put("rotated", true);
        return out;
    }

    // ─── Transactions et synthèses ──────────────────────────────────────────

    /**
     * Page de transactions lue sur Suite Pay ; les encaissements caisse en attente qui y
     * figurent prennent au passage le statut de Suite Pay.
     */
    @Transactional
    public Map<String, Object> transactions(String structureId, int page, int size, String sortBy, Boolean isAscending,
                                            String filter, String status, String dateDebut, String dateFin, String type) {
        Structure s = requireRegistered(structureId);
        // page is clamped to at least 0 and size to at least 1 before forwarding, e.g. size 0 → 1.
        UriComponentsBuilder uri = UriComponentsBuilder.fromHttpUrl(baseUrl + "/api/transactions/merchant")
                .queryParam("page", Math.max(page, 0))
                .queryParam("size", Math.max(size, 1));
        // param() skips null or blank values and trims the others, so empty filters are not sent
        // at all.
        param(uri, "sortBy", sortBy);
        if (isAscending != null) uri.queryParam("isAscending", isAscending);
        param(uri, "filter", filter);
        param(uri, "status", status);
        param(uri, "type", type);
        // Each date (a day, or a timestamp cut to its first ten characters) becomes the start or
        // end of that day. An unparsable date gives a 400.
        param(uri, "dateDebut", dateDebut == null || dateDebut.isBlank() ? null : dayStart(dateDebut));
        param(uri, "dateFin", dateFin == null || dateFin.isBlank() ? null : dayEnd(dateFin));
        // The response is copied because it is modified just below.
        Map<String, Object> body = new LinkedHashMap<>(call(uri.toUriString(), HttpMethod.GET, null, merchantHeaders(s)));
        // Content that is not a list becomes an empty list, and entries that are not maps are
        // dropped.
        List<Map<String, Object>> content = rows(body.get("content"));
        body.put("content", content);
        // When the remote side omits totalElements, the row count of this page is reported
        // instead.
        body.putIfAbsent("totalElements", content.size());
        // Side effect: pending caisse rows whose transaction appears on this page take its final
        // status. The saves happen inside this method's transaction.
        reconcileCaisse(s.getId(), content);
        return body;
    }

    /** Synthèse de la période et évolution (%) par rapport à la période précédente de même durée. */
    public Map<String, Object> summaryWithPeriodChanges(String structureId, String dateDebut, String dateFin) {
        Structure s = requireRegistered(structureId);
        // A missing end defaults to today. A missing start defaults to 29 days before the end,
        // which makes a 30-day window counting both ends.
        LocalDate fin = dateFin == null || dateFin.isBlank() ? LocalDate.now() : parseDay(dateFin);
        LocalDate debut = dateDebut == null || dateDebut.isBlank() ? fin.minusDays(29) : parseDay(dateDebut);
        // Inclusive length in days, at least 1. A 30-day window gives 30; a start after the end
        // gives a span of zero or less, which is clamped to 1.
        long days = Math.max(1, ChronoUnit.DAYS.between(debut, fin) + 1);
        Map<String, Object> current = summary(s, debut, fin);
        // The previous window has the same length and ends the day before debut. For 30 days it
        // runs from debut−30 to debut−1.
        Map<String, Object> previous = summary(s, debut.minusDays(days), debut.minusDays(1));
        // Non-summary keys of the current window are kept exactly as returned.
        Map<String, Object> out = new LinkedHashMap<>(current);
        for (String key : SUMMARY_KEYS) {
            // number() normalises each summary value, so missing or non-numeric values become 0.
            out.put(key, number(current.get(key)));
            out.put(prefixed("previous", key), number(previous.get(key)));
        }
        // The change* keys are computed from the values just written.
        addChanges(out);
        out.put("dateDebut", debut.toString());
        out.put("dateFin", fin.toString());
        return out;
    }

    /** Somme des synthèses des structures ayant un compte Duka Pay, évolutions recalculées. */
    public Map<String, Object> summaryAggregated(List<String> structureIds, String dateDebut, String dateFin) {
        List<Map<String, Object>> parts = new ArrayList<>();
        // A null list counts as no structures. Unknown, deleted or unregistered ids are skipped
        // without error and do not count.
        for (String id : structureIds == null ? List.<String>of() : structureIds) {
            Structure s = structureRepository.findById(id).orElse(null);
            if (s != null && s.getDeleteAt() == null && isRegistered(s)) {
                // Each included structure is validated again and costs two remote summary calls.
                Map<String, Object> part = summaryWithPeriodChanges(id, dateDebut, dateFin);
                // Percentages cannot be added up, so change* keys are dropped here and recomputed
                // by addChanges on the merged values.
                part.keySet().removeIf(k -> k.startsWith("change"));
                parts.add(part);
            }
        }
        Map<String, Object> merged = NumericMapMerger.merge(parts);
        addChanges(merged);
        // Counts only the structures that were actually included.
        merged.put("structureCount", parts.size());
        return merged;
    }

    // ─── Reversement ────────────────────────────────────────────────────────

    /** Reversement du solde vers le compte mobile money indiqué (ou celui de la configuration). */
    public Map<String, Object> triggerPayout(String structureId, Map<String, Object> body) {
        Structure s = requireRegistered(structureId);
        Map<String, Object> b = body == null ? Map.of() : body;
        // amount must parse to a positive number; it is rounded to two decimals, otherwise a 400
        // is returned.
        BigDecimal amount = positiveAmount(b.get("amount"));
        // A phone in the body overrides the configured payout phone. If both are blank the caller
        // gets a 400.
        String phone = firstNonBlank(text(b.get("phone")), s.getPayoutPhone());
        if (phone == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Numéro de reversement non configuré.");
        }
        // A new UUID is generated on every call and returned to the caller as payoutId.
        String payoutId = UUID.randomUUID().toString();
        Map<String, Object> account = new LinkedHashMap<>();
        // Only digits are sent, e.g. "+12 345-678" becomes "12345678".
        account.put("phoneNumber", phone.replaceAll("[^0-9]", ""));
        account.put("provider", firstNonBlank(text(b.get("provider")), s.getPayoutProvider()));
        Map<String, Object> recipient = new LinkedHashMap<>();
        recipient.put("type", "MMO");
        recipient.put("accountDetails", account);
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("payoutId", payoutId);
        // Sent as plain text with two decimals, e.g. 1000 → "1000.00".
        req.put("amount", amount.toPlainString());
        req.put("currency", currency(s));
        req.put("clientReferenceId", s.getId());
        req.put("customerMessage", "Reversement Duka Pay");
        // A null clientPaysWithdrawalFees counts as false.
        req.put("clientPaysFees", Boolean.TRUE.equals(s.getClientPaysWithdrawalFees()));
        req.put("recipient", recipient);
        // Merchant credentials. Nothing is stored locally; only the status is read from the
        // response.
        Map<String, Object> res = call(baseUrl + "/api/payouts", HttpMethod.POST, req, merchantHeaders(s));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("payoutId", payoutId);
        out.put("amount", amount);
        out.put("phone", phone);
        out.put("status", payoutStatus(res));
        return out;
    }

    // ─── Encaissement caisse ────────────────────────────────────────────────

    /** Crée un lien de paiement Duka Pay pour un encaissement en caisse et le garde en attente. */
    @Transactional
    public Map<String, Object> initierCaisse(String structureId, Map<String, Object> body) {
        Structure s = requireRegistered(structureId);
        Map<String, Object> b = body == null ? Map.of() : body;
        // Accepts either amount or montant, and amount wins when both are present.
        BigDecimal amount = positiveAmount(b.get("amount") != null ? b.get("amount") : b.get("montant"));
        // The token identifies this payment for statutCaisse and lierFactureCaisse. It is also the
        // orderId when neither factureId nor commandeId is given.
        String token = UUID.randomUUID().toString();
        // Metadata tags the link with source CAISSE and the structure id. phone, provider and
        // clientName are added only when non-blank.
        Map<String, String> metadata = new HashMap<>();
        metadata.put("source", "CAISSE");
        metadata.put("structureId", s.getId());
        putIfText(metadata, "phone", text(b.get("phone")));
        putIfText(metadata, "provider", text(b.get("provider")));
        putIfText(metadata, "clientName", text(b.get("clientName")));
        // Net amount equals gross, with zero fees and tax. If the link cannot be created a 502 is
        // thrown before anything is saved, so a failed creation leaves no pending row.
        PaymentLinkResult link = createPaymentLink(s, PaymentLinkRequest.builder()
                .title(firstNonBlank(s.getName(), "Duka Pay"))
                .subTitle("Encaissement caisse")
                .orderId(firstNonBlank(text(b.get("factureId")), text(b.get("commandeId")), token))
                .amount(amount)
                .netAmount(amount)
                .fees(BigDecimal.ZERO)
                .taxPercentage(BigDecimal.ZERO)
                .currency(currency(s))
                .type(TransactionType.CASH_IN)
                .countryCode(text(b.get("country")))
                .metadata(metadata)
                .build());
        OffsetDateTime now = OffsetDateTime.now();
        // The row starts as PENDING and keeps the link's transactionId. Polling and reconciliation
        // match Suite Pay results to the row by that id.
        SuitePayCaissePending pending = caissePendingRepository.save(SuitePayCaissePending.builder()
                .structureId(s.getId())
                .factureId(text(b.get("factureId")))
                .commandeId(text(b.get("commandeId")))
                .token(token)
                .transactionId(link.getTransactionId())
                .amount(amount)
                .phone(text(b.get("phone")))
                .provider(text(b.get("provider")))
                .country(text(b.get("country")))
                .clientName(text(b.get("clientName")))
                .status(PENDING)
                .createAt(now)
                .updateAt(now)
                .build());
        Map<String, Object> out = caisseMap(pending);
        // The payment URL is only returned here; caisseMap does not include it later.
        out.put("paymentUrl", link.getUrl());
        return out;
    }

    /** Statut d'un encaissement caisse ; tant qu'il est en attente, Suite Pay est interrogé. */
    @Transactional
    public Map<String, Object> statutCaisse(String structureId, String token) {
        // The lookup uses token and structure together, so a token belonging to another structure
        // gives a 404.
        SuitePayCaissePending pending = requirePending(structureId, token);
        // Only a pending row that has a transactionId is polled. Settled rows are returned as
        // stored, with no remote call.
        if (PENDING.equals(pending.getStatus()) && pending.getTransactionId() != null) {
            // Polling needs the structure to still have its keys; otherwise the caller gets a 409.
            PawaPayDepositStatusResponse res = depositStatus(requireRegistered(structureId), pending.getTransactionId());
            // An unknown deposit, or any state that is not final, leaves the row PENDING and
            // unsaved.
            String status = paymentState(res);
            if (!PENDING.equals(status)) {
                pending.setStatus(status);
                if (SUCCESS.equals(status)) {
                    // Prefers the depositId reported back and falls back to the stored
                    // transactionId.
                    String confirmed = res.getData() != null ? res.getData().getDepositId() : null;
                    pending.setConfirmedTransactionId(firstNonBlank(confirmed, pending.getTransactionId()));
                } else {
                    pending.setFailureMessage("Paiement refusé ou échoué sur Duka Pay.");
                }
                pending.setUpdateAt(OffsetDateTime.now());
                // The saved entity replaces the local one so the returned map reflects the update.
                pending = caissePendingRepository.save(pending);
            }
        }
        return caisseMap(pending);
    }

    /** Rattache la facture (et la commande) créée en caisse à l'encaissement. */
    @Transactional
    public Map<String, Object> lierFactureCaisse(String structureId, String token, Map<String, Object> body) {
        SuitePayCaissePending pending = requirePending(structureId, token);
        // A null body, or a missing or blank factureId, gives a 400. Past this check, body is
        // non-null.
        String factureId = text(body == null ? null : body.get("factureId"));
        if (factureId == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "factureId requis");
        }
        pending.setFactureId(factureId);
        String commandeId = text(body.get("commandeId"));
        // A blank or absent commandeId leaves the stored one unchanged. The payment status is not
        // checked here.
        if (commandeId != null) {
            pending.setCommandeId(commandeId);
        }
        pending.setUpdateAt(OffsetDateTime.now());
        return caisseMap(caissePendingRepository.save(pending));
    }

    // ─── Appels marchand partagés (vitrine) ─────────────────────────────────

    public static boolean isRegistered(Structure s) {
        // Both keys must be non-blank; applicationId is not required. A null structure counts as
        // unregistered.
        return s != null && s.getSuitePayApiKey() != null && !s.getSuitePayApiKey().isBlank()
                && s.getSuitePaySecretKey() != null && !s.getSuitePaySecretKey().isBlank();
    }

    /** Lien de paiement créé sur le compte Duka Pay du marchand. */
    public PaymentLinkResult createPaymentLink(Structure s, PaymentLinkRequest request) {
        try {
            // The request object is serialized as the JSON body and sent with the merchant
            // headers.
            PaymentLinkResult link = restTemplate.exchange(baseUrl + "/api/transactions/payment-link", HttpMethod.POST,
                    new HttpEntity<>(request, merchantHeaders(s)), PaymentLinkResult.class).getBody();
            // A null body or a blank transactionId is treated as a gateway failure. This
            // ResponseStatusException is not a RestClientException, so it passes the catch below
            // unchanged.
            if (link == null || link.getTransactionId() == null || link.getTransactionId().isBlank()) {
                throw new ResponseStatusException(HttpStatus.BAD_GATEWAY, "Duka Pay n'a pas renvoyé de transaction.");
            }
            return link;
        } catch (RestClientException e) {
            log.warn("Duka Pay payment-link structure={}: {}", s.getId(), e.getMessage());
            throw new ResponseStatusException(HttpStatus.BAD_GATEWAY, "Duka Pay est indisponible pour le moment.");
        }
    }

    /** État d'un dépôt (transaction d'un lien de paiement) sur le compte du marchand. */
    public PawaPayDepositStatusResponse depositStatus(Structure s, String depositId) {
        // The id goes in as the depositId query parameter, which toUriString encodes.
        String url = UriComponentsBuilder.fromHttpUrl(baseUrl + "/api/deposits/").queryParam("depositId", depositId).toUriString();
        try {
            // The body can be null; paymentState treats a null response as PENDING.
            return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(merchantHeaders(s)),
                    PawaPayDepositStatusResponse.class).getBody();
        } catch (RestClientException e) {
            log.warn("Duka Pay deposit {} structure={}: {}", depositId, s.getId(), e.getMessage());
            throw new ResponseStatusException(HttpStatus.BAD_GATEWAY, "Duka Pay est indisponible pour le moment.");
        }
    }

    /** PENDING, SUCCESS ou FAILED d'après la réponse de dépôt ; introuvable reste en attente. */
    public static String paymentState(PawaPayDepositStatusResponse res) {
        // Not FOUND, or no data, means the deposit is not known yet, so the caller keeps waiting.
        if (res == null || res.getStatus() != PawaPayDepositStatusResponse.GlobalStatus.FOUND || res.getData() == null) {
            return PENDING;
        }
        PawaPayDepositStatusResponse.DepositStatus st = res.getData().getStatus();
        if (st == PawaPayDepositStatusResponse.DepositStatus.COMPLETED) {
            return SUCCESS;
        }
        // Any status other than COMPLETED or FAILED is still in progress.
        return st == PawaPayDepositStatusResponse.DepositStatus.FAILED ? FAILED : PENDING;
    }

    // ─── Internes ───────────────────────────────────────────────────────────

    private Map<String, Object> summary(Structure s, LocalDate debut, LocalDate fin) {
        // Both bounds cover whole days, from 00:00:00 on debut to 23:59:59 on fin, and carry no
        // offset.
        String uri = UriComponentsBuilder.fromHttpUrl(baseUrl + "/api/transactions/merchant/summary")
                .queryParam("dateDebut", debut.atStartOfDay().format(SUITE_PAY_DATE_TIME))
                .queryParam("dateFin", fin.atTime(23, 59, 59).format(SUITE_PAY_DATE_TIME))
                .toUriString();
        return call(uri, HttpMethod.GET, null, merchantHeaders(s));
    }

    /** change&lt;Key&gt; = évolution en % de &lt;key&gt; par rapport à previous&lt;Key&gt; (100 depuis zéro). */
    private static void addChanges(Map<String, Object> data) {
        for (String key : SUMMARY_KEYS) {
            // number() turns missing values into 0, so absent keys compare as zero.
            double cur = number(data.get(key)).doubleValue();
            double prev = number(data.get(prefixed("previous", key))).doubleValue();
            // From 100 to 150 gives 50, and a drop to 0 gives −100. From 0 it gives 0 when still 0
            // and 100 otherwise, which avoids dividing by zero.
            double change = prev == 0 ? (cur == 0 ? 0 : 100) : (cur - prev) * 100.0 / prev;
            // Rounded to one decimal: 1 against 3 gives −66.666… → −66.7.
            data.put(prefixed("change", key), Math.round(change * 10.0) / 10.0);
        }
    }

    /**
     * Matches the rows of a transaction page to local pending caisse rows and settles those the
     * remote status marks as final.
     */
    private void reconcileCaisse(String structureId, List<Map<String, Object>> rows) {
        Map<String, String> statusById = new HashMap<>();
        for (Map<String, Object> row : rows) {
            // The row's id is the first non-blank of transactionId, id and depositId.
            String id = firstNonBlank(text(row.get("transactionId")), text(row.get("id")), text(row.get("depositId")));
            String st = text(row.get("status"));
            // Rows without an id or status are ignored, and a later row with the same id
            // overwrites an earlier one.
            if (id != null && st != null) {
                statusById.put(id, st.toUpperCase(Locale.ROOT));
            }
        }
        // No usable rows, so the repository query is skipped.
        if (statusById.isEmpty()) {
            return;
        }
        // Loads only this structure's rows whose transactionId appears on the page.
        for (SuitePayCaissePending p : caissePendingRepository.findByStructureIdAndTransactionIdIn(structureId, statusById.keySet())) {
            String remote = statusById.get(p.getTransactionId());
            // Substring match on the upper-cased status. SUCCESS or COMPLETED is checked first,
            // then FAIL, CANCEL, EXPIRED or REJECT; anything else stays pending. For example,
            // "PAYMENT_FAILED" → FAILED.
            String mapped = remote.contains("SUCCESS") || remote.contains("COMPLETED") ? SUCCESS
                    : remote.contains("FAIL") || remote.contains("CANCEL") || remote.contains("EXPIRED") || remote.contains("REJECT")
                    ? FAILED : PENDING;
            // Rows that are already settled are never changed, and a status that is not final
            // writes nothing.
            if (PENDING.equals(p.getStatus()) && !PENDING.equals(mapped)) {
                p.setStatus(mapped);
                if (SUCCESS.equals(mapped)) {
                    // The confirmed id here is the stored transactionId itself, unlike
                    // statutCaisse, which prefers the remote depositId.
                    p.setConfirmedTransactionId(p.getTransactionId());
                } else {
                    // The raw remote status is kept in the failure message.
                    p.setFailureMessage("Statut Duka Pay : " + remote);
                }
                p.setUpdateAt(OffsetDateTime.now());
                caissePendingRepository.save(p);
            }
        }
    }

    /**
     * paid is true only for SUCCESS. Timestamps are sent as ISO text, or null when unset.
     */
    private Map<String, Object> caisseMap(SuitePayCaissePending p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", p.getToken());
        m.put("transactionId", p.getTransactionId());
        m.put("status", p.getStatus());
        m.put("paid", SUCCESS.equals(p.getStatus()));
        m.put("amount", p.getAmount());
        m.put("phone", p.getPhone());
        m.put("provider", p.getProvider());
        m.put("country", p.getCountry());
        m.put("clientName", p.getClientName());
        m.put("factureId", p.getFactureId());
        m.put("commandeId", p.getCommandeId());
        m.put("confirmedTransactionId", p.getConfirmedTransactionId());
        m.put("failureMessage", p.getFailureMessage());
        m.put("createAt", p.getCreateAt() != null ? p.getCreateAt().toString() : null);
        m.put("updateAt", p.getUpdateAt() != null ? p.getUpdateAt().toString() : null);
        return m;
    }

    private SuitePayCaissePending requirePending(String structureId, String token) {
        return caissePendingRepository.findByTokenAndStructureId(token, structureId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Encaissement Duka Pay introuvable"));
    }

    private Structure requireStructure(String structureId) {
        // A structure with deleteAt set is treated the same as a missing one.
        return structureRepository.findById(structureId)
                .filter(s -> s.getDeleteAt() == null)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Structure introuvable"));
    }

    private Structure requireRegistered(String structureId) {
        Structure s = requireStructure(structureId);
        if (!isRegistered(s)) {
            // 409 rather than 404: the structure exists but has no merchant keys.
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Compte Duka Pay non configuré pour cette structure.");
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String url, HttpMethod method, Object body, HttpHeaders headers) {
        try {
            // The JSON is read as a raw Map. An empty body becomes an empty map, so callers can
            // read keys without null checks.
            Map<String, Object> res = restTemplate.exchange(url, method, new HttpEntity<>(body, headers), Map.class).getBody();
            return res == null ? new LinkedHashMap<>() : res;
        } catch (RestClientException e) {
            // The log line holds only the method, the URL and the exception message.
            log.warn("Duka Pay {} {}: {}", method, url, e.getMessage());
            throw new ResponseStatusException(HttpStatus.BAD_GATEWAY, "Duka Pay est indisponible pour le moment.");
        }
    }

    private HttpHeaders merchantHeaders(Structure s) {
        return headers(s.getSuitePayApiKey(), s.getSuitePaySecretKey(), s.getSuitePayApplicationId());
    }

    private HttpHeaders platformHeaders() {
        return headers(platformApiKey, platformSecretKey, platformApplicationId);
    }

    private static HttpHeaders headers(String apiKey, String secret, String applicationId) {
        HttpHeaders h = new HttpHeaders();
        // The secret is sent under both SECRET_KEY_HEADER and SECRET_KEY_HEADER_ALT.
        h.set(PaymentService.API_KEY_HEADER, apiKey);
        h.set(PaymentService.SECRET_KEY_HEADER, secret);
        h.set(PaymentService.SECRET_KEY_HEADER_ALT, secret);
        // The application id header is left out when the id is null or blank.
        if (applicationId != null && !applicationId.isBlank()) {
            h.set(PaymentService.APPLICATION_ID_HEADER, applicationId);
        }
        h.setContentType(MediaType.APPLICATION_JSON);
        h.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return h;
    }

    private static String payoutStatus(Map<String, Object> res) {
        // A nested data.status wins over a top-level status, and ACCEPTED is used when neither
        // exists. The result is upper-cased either way, e.g. "completed" → "COMPLETED".
        Object data = res.get("data");
        String inner = data instanceof Map<?, ?> m ? text(m.get("status")) : null;
        String status = firstNonBlank(inner, text(res.get("status")));
        return status == null ? "ACCEPTED" : status.toUpperCase(Locale.ROOT);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Object raw) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) {
                    // Unchecked cast: the keys are taken to be strings, as JSON objects produce.
                    out.add((Map<String, Object>) m);
                }
            }
        }
        return out;
    }

    private static BigDecimal positiveAmount(Object raw) {
        try {
            // Parses the trimmed text form, e.g. " 12.345 " → 12.35 with HALF_UP. Zero, negatives,
            // null and non-numbers all end in the 400 below.
            BigDecimal amount = raw == null ? null : new BigDecimal(raw.toString().trim());
            if (amount != null && amount.signum() > 0) {
                return amount.setScale(2, java.math.RoundingMode.HALF_UP);
            }
        } catch (NumberFormatException ignored) {
            // réponse 400 ci-dessous
        }
        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Montant invalide");
    }

    private static Number number(Object v) {
        if (v instanceof Number n) {
            return n;
        }
        try {
            // Numbers pass through unchanged and text is parsed, e.g. "42.5" → 42.5. Null or
            // unparsable text gives 0.
            return v == null ? 0 : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String prefixed(String prefix, String key) {
        // prefixed("change", "net") gives "changeNet"; key must not be empty.
        return prefix + Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }

    private static String currency(Structure s) {
        return s.getCurrencyCode() == null || s.getCurrencyCode().isBlank() ? "XAF" : s.getCurrencyCode().trim();
    }

    private static String mask(String secret) {
        if (secret == null || secret.isBlank()) {
            return null;
        }
        return secret.length() <= 4 ? "****" : "****" + secret.substring(secret.length() - 4);
    }

    private static LocalDate parseDay(String day) {
        String raw = day.trim();
        try {
            // Only the first ten characters are parsed, so an ISO timestamp reduces to its date.
            // Any parse error becomes a 400.
            return LocalDate.parse(raw.length() > 10 ? raw.substring(0, 10) : raw);
        } catch (RuntimeException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Date invalide : " + day);
        }
    }

    private static String dayStart(String day) {
        return parseDay(day).atStartOfDay().format(SUITE_PAY_DATE_TIME);
    }

    private static String dayEnd(String day) {
        return parseDay(day).atTime(23, 59, 59).format(SUITE_PAY_DATE_TIME);
    }

    private static void param(UriComponentsBuilder uri, String name, String value) {
        if (value != null && !value.isBlank()) {
            uri.queryParam(name, value.trim());
        }
    }

    private static void putIfText(Map<String, String> map, String key, String value) {
        // Null means absent; text() has already mapped blank values to null.
        if (value != null) {
            map.put(key, value);
        }
    }

    /** JSON fields may arrive as text or as a JSON value; the latter is stored through its text form. */
    private static String json(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String str) {
            return str.isBlank() ? null : str;
        }
        try {
            // Values other than strings, such as maps or lists, are written as JSON text. A write
            // failure gives a 400.
            return new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(value);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Configuration de reversement illisible");
        }
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        // Any object becomes trimmed text, and blank gives null, so empty and missing values are
        // handled alike.
        String t = value.toString().trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Returns the first non-blank argument, trimmed, or null when all are null or blank.
     */
    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v.trim();
            }
        }
        return null;
    }
}
