/*
 * Serves the admin pages for the Suite Pay payment service by combining local Structure records
 * with HTTP calls to its API through RestTemplate. Structures that hold a Suite Pay API key are
 * the accounts. Platform-wide calls (stats, fee configuration) authenticate with the configured
 * platform keys from platformHeaders, while merchant calls (summary, transactions) send that
 * structure's own keys. Remote JSON arrives as untyped maps, so results pass through decimal and
 * the coerce helpers to give the views BigDecimal and long values. Read methods mostly log
 * failures and return a fallback, or a RemoteMap/RemotePage carrying an error message, while
 * fetchPlatformStats and updatePlatformFeeRate let exceptions reach the caller.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.StructureRepository;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
@Service
@RequiredArgsConstructor
public class AdminSuitePayService {

    /**
     * Formats the local date-times sent as dateDebut/dateFin, with no offset and no fractional
     * seconds.
     */
    private static final DateTimeFormatter SUITE_PAY_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Error text returned in RemoteMap/RemotePage when a remote call fails.
     */
    private static final String UNAVAILABLE = "Les données Suite Pay sont indisponibles pour le moment.";

    private final StructureRepository structureRepository;

    private final RestTemplate restTemplate;

    @Value("${suiite.pay.api.base.url}")
    private String suitePayBaseUrl;

    @Value("${suiite.pay.api.key}")
    private String platformApiKey;

    @Value("${suiite.pay.api.secret.key}")
    private String platformSecretKey;

    /**
     * Loads every structure and filters in memory. A structure is listed only with a non-blank
     * Suite Pay API key. A non-blank q is trimmed and matched case-insensitively as a substring of
     * the name, a space and the id, so a search works on either. Results sort by name ignoring
     * case, with a null name sorting as empty.
     */
    public List<Structure> listSuitePayAccounts(String q) {
        return structureRepository.findAll().stream()
                .filter(s -> s.getSuitePayApiKey() != null && !s.getSuitePayApiKey().isBlank())
                .filter(s -> {
                    if (q == null || q.isBlank()) {
                        return true;
                    }
                    String needle = q.trim().toLowerCase(Locale.ROOT);
                    String haystack = (s.getName() != null ? s.getName() : "") + " " + s.getId();
                    return haystack.toLowerCase(Locale.ROOT).contains(needle);
                })
                .sorted(Comparator.comparing(s -> s.getName() != null ? s.getName() : "", String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    public Map<String, Object> dashboardStats(Instant from, Instant to) {
        List<Structure> accounts = listSuitePayAccounts(null);
        // A null client-pays flag is counted with the merchants, because only Boolean.TRUE passes
        // the filter and merchantPays is the remainder.
        long clientPays = accounts.stream().filter(s -> Boolean.TRUE.equals(s.getClientPaysWithdrawalFees())).count();
        long merchantPays = accounts.size() - clientPays;

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("accountCount", accounts.size());
        out.put("clientPaysCount", clientPays);
        out.put("merchantPaysCount", merchantPays);
        // Defaults are written first so the view gets every key even when the stats call fails;
        // activityError stays null on success.
        out.put("feeRate", fetchPlatformFeeRate());
        out.put("activityAvailable", false);
        out.put("activityError", null);

        try {
            Map<String, Object> activity = fetchPlatformStats(from, to);
            if (activity != null) {
                // putAll replaces any same-named defaults with the remote values.
                // activityAvailable is set after it, so the remote body cannot override that flag,
                // and topMerchants is the enriched form of the raw merchants list.
                out.putAll(activity);
                out.put("topMerchants", enrichMerchants(activity.get("merchants"), accounts));
                out.put("activityAvailable", true);
            }
        } catch (Exception e) {
            log.warn("admin suite-pay stats: {}", e.getMessage());
            out.put("activityError", "Les indicateurs d’activité Suite Pay sont indisponibles.");
            out.put("activityAvailable", false);
        }
        // Runs on both the success and the failure path, so numeric keys absent from the response
        // come out as zero and chart lists come out as empty lists.
        coerceDashboardNumbers(out);
        return out;
    }

    /** Agrégat {@code /api/platform/stats} indexé par structureId. */
    public Map<String, BigDecimal[]> volumesByStructure(Instant from, Instant to) {
        // Each array holds volume, count, fees and net in that order, and callers index by
        // position. Rows without a structureId are skipped and a repeated id keeps the last row. A
        // failure leaves whatever was collected so far, which is an empty map when the request
        // itself fails.
        Map<String, BigDecimal[]> byStructure = new HashMap<>();
        try {
            Map<String, Object> activity = fetchPlatformStats(from, to);
            Object raw = activity != null ? activity.get("merchants") : null;
            if (!(raw instanceof List<?> list)) {
                return byStructure;
            }
            for (Object item : list) {
                if (item instanceof Map<?, ?> row) {
                    String structureId = row.get("structureId") == null ? null : row.get("structureId").toString();
                    if (structureId == null || structureId.isBlank()) {
                        continue;
                    }
                    BigDecimal volume = decimal(row.get("volume"));
                    BigDecimal count = decimal(row.get("count"));
                    BigDecimal fees = decimal(row.get("fees"));
                    BigDecimal net = decimal(row.get("net"));
                    byStructure.put(structureId, new BigDecimal[] { volume, count, fees, net });
                }
            }
        } catch (Exception e) {
            log.warn("admin suite-pay volumes: {}", e.getMessage());
        }
        return byStructure;
    }

    public Map<String, Object> fetchPlatformStats(Instant from, Instant to) {
        // from and to are sent in ISO-8601 instant form; a null bound is simply omitted.
        UriComponentsBuilder uri = UriComponentsBuilder.fromHttpUrl(suitePayBaseUrl + "/api/platform/stats");
        if (from != null) {
            uri.queryParam("from", from.toString());
        }
        if (to != null) {
            uri.queryParam("to", to.toString());
        }
        ResponseEntity<Map> res = restTemplate.exchange(
                uri.toUriString(),
                HttpMethod.GET,
                new HttpEntity<>(platformHeaders()),
                Map.class
        );
        // May be null when the response has no body; both callers check for that.
        return res.getBody();
    }

    public RemoteMap merchantSummary(String structureId, String dateDebut, String dateFin) {
        Structure structure = structureRepository.findById(structureId).orElse(null);
        // Merchant calls need the structure's own credentials, so a missing structure or a null
        // key yields an error result without any request.
        if (structure == null || structure.getSuitePayApiKey() == null) {
            return new RemoteMap(Map.of(), "Compte Suite Pay introuvable pour cette structure.");
        }
        try {
            UriComponentsBuilder uri = UriComponentsBuilder.fromHttpUrl(suitePayBaseUrl + "/api/transactions/merchant/summary");
            if (dateDebut != null && !dateDebut.isBlank()) {
                uri.queryParam("dateDebut", toDateTimeStart(dateDebut));
            }
            if (dateFin != null && !dateFin.isBlank()) {
                uri.queryParam("dateFin", toDateTimeEnd(dateFin));
            }
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-API-Key", structure.getSuitePayApiKey());
            headers.set("X-Secret-Key", structure.getSuitePaySecretKey());
            ResponseEntity<Map> res = restTemplate.exchange(uri.toUriString(), HttpMethod.GET, new HttpEntity<>(headers), Map.class);
            // The body is copied into a mutable map so coerceSummaryNumbers can rewrite values in
            // place.
            Map<String, Object> body = res.getBody() != null ? new LinkedHashMap<>(res.getBody()) : new LinkedHashMap<>();
            coerceSummaryNumbers(body);
            return new RemoteMap(body, null);
        } catch (Exception e) {
            log.warn("admin suite-pay summary: {}", e.getMessage());
            return new RemoteMap(Map.of(), UNAVAILABLE);
        }
    }

    /**
     * Returns the remote withdrawalFeeRate when present, parsing strings as decimals and passing
     * numbers through double. A missing field, an unparsable string (its exception is caught) or
     * any request failure falls back to the fixed default below, so the dashboard always gets a
     * non-null rate.
     */
    public BigDecimal fetchPlatformFeeRate() {
        try {
            ResponseEntity<Map> res = restTemplate.exchange(
                    suitePayBaseUrl + "/api/platform/fee-config",
                    HttpMethod.GET,
                    new HttpEntity<>(platformHeaders()),
                    Map.class
            );
            Object rate = res.getBody() != null ? res.getBody().get("withdrawalFeeRate") : null;
            if (rate instanceof Number n) {
                return BigDecimal.valueOf(n.doubleValue());
            }
            if (rate != null) {
                return new BigDecimal(rate.toString());
            }
        } catch (Exception e) {
            log.warn("fee-config: {}", e.getMessage());
        }
        return new BigDecimal("2.3");
    }

    /**
     * Not wrapped in a try, so request errors propagate to the caller. A numeric rate echoed by
     * the server is returned. With no body, the requested rate is used instead and, being a
     * Number, is also converted through a double. With a body that lacks a numeric field, the
     * requested rate is returned unchanged.
     */
    public BigDecimal updatePlatformFeeRate(BigDecimal rate) {
        Map<String, Object> body = Map.of("withdrawalFeeRate", rate);
        ResponseEntity<Map> res = restTemplate.exchange(
                suitePayBaseUrl + "/api/platform/fee-config",
                HttpMethod.PUT,
                new HttpEntity<>(body, platformHeaders()),
                Map.class
        );
        Object out = res.getBody() != null ? res.getBody().get("withdrawalFeeRate") : rate;
        if (out instanceof Number n) {
            return BigDecimal.valueOf(n.doubleValue());
        }
        return rate;
    }

    @SuppressWarnings("unchecked")
    public RemotePage transactions(String structureId, String status, String dateDebut, String dateFin, String type, int page, int size) {
        Structure structure = structureRepository.findById(structureId).orElse(null);
        if (structure == null || structure.getSuitePayApiKey() == null) {
            return new RemotePage(Page.empty(), "Compte Suite Pay introuvable pour cette structure.");
        }
        try {
            // page and size go to the server unchanged. Only the local PageRequest below is
            // clamped, because PageRequest.of throws on a negative page or on a size under 1.
            UriComponentsBuilder uri = UriComponentsBuilder.fromHttpUrl(suitePayBaseUrl + "/api/transactions/merchant")
                    .queryParam("page", page)
                    .queryParam("size", size);
            if (status != null && !status.isBlank()) {
                uri.queryParam("status", status);
            }
            if (type != null && !type.isBlank()) {
                uri.queryParam("type", type);
            }
            if (dateDebut != null && !dateDebut.isBlank()) {
                uri.queryParam("dateDebut", toDateTimeStart(dateDebut));
            }
            if (dateFin != null && !dateFin.isBlank()) {
                uri.queryParam("dateFin", toDateTimeEnd(dateFin));
            }
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-API-Key", structure.getSuitePayApiKey());
            headers.set("X-Secret-Key", structure.getSuitePaySecretKey());
            ResponseEntity<Map> res = restTemplate.exchange(uri.toUriString(), HttpMethod.GET, new HttpEntity<>(headers), Map.class);
            Map<String, Object> body = res.getBody() != null ? res.getBody() : Map.of();
            // content is cast unchecked, so its items are assumed to be maps, and a missing or
            // non-list value gives an empty page. Without a numeric totalElements, the total falls
            // back to the number of rows received.
            List<Map<String, Object>> content = body.get("content") instanceof List<?> list
                    ? (List<Map<String, Object>>) list : List.of();
            long total = body.get("totalElements") instanceof Number n ? n.longValue() : content.size();
            int safeSize = Math.max(1, size);
            return new RemotePage(
                    new PageImpl<>(content, PageRequest.of(Math.max(page, 0), safeSize), total),
                    null
            );
        } catch (Exception e) {
            log.warn("admin suite-pay tx: {}", e.getMessage());
            return new RemotePage(Page.empty(), UNAVAILABLE);
        }
    }

    /**
     * Builds a copy of each merchant row with String keys, leaving the remote map untouched. The
     * local structure name wins when non-blank, otherwise the remote name is kept, and a blank or
     * absent name becomes a dash. Money fields become BigDecimal and count becomes a long,
     * dropping any fraction: a count of 3.7 gives 3.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> enrichMerchants(Object raw, List<Structure> accounts) {
        if (!(raw instanceof List<?> list)) {
            return List.of();
        }
        Map<String, Structure> byId = new HashMap<>();
        for (Structure s : accounts) {
            if (s.getId() != null) {
                byId.put(s.getId(), s);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map<?, ?> row) {
                Map<String, Object> copy = new LinkedHashMap<>();
                row.forEach((k, v) -> copy.put(String.valueOf(k), v));
                String structureId = copy.get("structureId") == null ? null : copy.get("structureId").toString();
                copy.put("structureId", structureId);
                Structure structure = structureId == null ? null : byId.get(structureId);
                if (structure != null && structure.getName() != null && !structure.getName().isBlank()) {
                    copy.put("name", structure.getName());
                }
                if (copy.get("name") == null || String.valueOf(copy.get("name")).isBlank()) {
                    copy.put("name", "—");
                }
                copy.put("volume", decimal(copy.get("volume")));
                copy.put("fees", decimal(copy.get("fees")));
                copy.put("net", decimal(copy.get("net")));
                copy.put("count", decimal(copy.get("count")).longValue());
                rows.add(copy);
            }
        }
        return rows;
    }

    /**
     * Every listed key is overwritten, so absent or unparsable values become zero. Count keys that
     * are already numbers go straight to long; others are parsed through decimal, so "12" gives 12
     * and "x" gives 0.
     */
    private static void coerceDashboardNumbers(Map<String, Object> out) {
        for (String key : List.of("volume", "fees", "net", "payoutVolume", "feeRate", "successRate")) {
            out.put(key, decimal(out.get(key)));
        }
        for (String key : List.of("depositCount", "payoutCount", "pendingCount", "failedCount", "successCount", "otherCount")) {
            Object value = out.get(key);
            out.put(key, value instanceof Number n ? n.longValue() : decimal(value).longValue());
        }
        if (!(out.get("labels") instanceof List<?>)) {
            out.put("labels", List.of());
        }
        if (!(out.get("volumeSeries") instanceof List<?>)) {
            out.put("volumeSeries", List.of());
        }
        if (!(out.get("countSeries") instanceof List<?>)) {
            out.put("countSeries", List.of());
        }
        if (!(out.get("topMerchants") instanceof List<?>)) {
            out.put("topMerchants", List.of());
        }
    }

    /**
     * Unlike the dashboard coercion, only keys already present are converted, and a count that is
     * already numeric keeps its remote type.
     */
    private static void coerceSummaryNumbers(Map<String, Object> body) {
        for (String key : List.of("volume", "fees", "net")) {
            if (body.containsKey(key)) {
                body.put(key, decimal(body.get(key)));
            }
        }
        if (body.containsKey("count") && !(body.get("count") instanceof Number)) {
            body.put("count", decimal(body.get("count")).longValue());
        }
    }

    /**
     * Null and unparsable text become zero instead of failing. Non-BigDecimal numbers go through
     * their double value and BigDecimal.valueOf, so a Double 0.1 becomes 0.1 rather than its full
     * binary expansion.
     */
    private static BigDecimal decimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal d) {
            return d;
        }
        if (value instanceof Number n) {
            return BigDecimal.valueOf(n.doubleValue());
        }
        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException ignored) {
            return BigDecimal.ZERO;
        }
    }

    private static String toDateTimeStart(String day) {
        return parseDay(day).atStartOfDay().format(SUITE_PAY_DATE_TIME);
    }

    private static String toDateTimeEnd(String day) {
        // The end bound is the last whole second of the day, 23:59:59.
        return parseDay(day).atTime(23, 59, 59).format(SUITE_PAY_DATE_TIME);
    }

    /**
     * Input that starts in a yyyy-MM-dd shape keeps only its first ten characters, so a value with
     * a trailing time part still parses as that day. Anything else must be a plain ISO date, or
     * LocalDate.parse throws, and the callers' catch turns that into an error result.
     */
    private static LocalDate parseDay(String day) {
        String raw = day.trim();
        if (raw.length() >= 10 && raw.charAt(4) == '-' && raw.charAt(7) == '-') {
            return LocalDate.parse(raw.substring(0, 10));
        }
        return LocalDate.parse(raw);
    }

    private HttpHeaders platformHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-API-Key", platformApiKey);
        headers.set("X-Secret-Key", platformSecretKey);
        return headers;
    }

    /**
     * On failure body is an empty map and error holds the message; on success error is null.
     */
    public record RemoteMap(Map<String, Object> body, String error) {}

    public record RemotePage(Page<Map<String, Object>> page, String error) {}
}
