/*
 * Reads the soft-deleted-aware `payment_history` table through plain JDBC to serve an admin
 * payment screen: paged rows, a capped export, one-row aggregate stats, chart series, and the
 * option lists for the country and city filters. Every filtered query first turns a
 * `PaymentListFilter` into a `FilterSql` through `buildWhere`, then splices its WHERE text into a
 * query and binds its arguments in the same order. Each query aliases the table as `ph`, which the
 * shared SQL fragments (`PAYMENT_AT`, `GEO_VILLE`, `GEO_STRUCTURE_ID`) reference, so none of them
 * works outside such a query. City and structure are not stored on the payment but looked up per
 * row through correlated subqueries into `structure`.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminPaymentAnalytics;
import com.pelralio.suite.store.admin.dto.AdminPaymentListRow;
import com.pelralio.suite.store.admin.dto.AdminPaymentListStats;
import com.pelralio.suite.store.admin.dto.AdminSeriesBucket;
import com.pelralio.suite.store.models.enums.PaymentMethod;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AdminPaymentListService {

    /**
     * Sentinel filter value meaning "no country" or "no city". `buildWhere` and
     * `findDistinctVilles` turn it into an IS NULL / blank-after-TRIM test instead of an equality.
     * `findDistinctCountries` puts it first in its list, so the UI can offer it as a choice.
     */
    public static final String UNSET_GEO = "__UNSET__";

    /**
     * Effective payment time: the payment date, falling back to the row's creation time. It drives
     * the date-range filter, the default sort and the chart buckets, so rows with no
     * `payment_date` still appear and are dated by `create_at`.
     */
    private static final String PAYMENT_AT = "COALESCE(ph.payment_date, ph.create_at)";

    /** Sous-requêtes : lien paiement → ligne structure (abonnement ou API). */
    private static final String GEO_VILLE = """
            (SELECT s.ville FROM structure s
             WHERE s.delete_at IS NULL
               AND (
                 (ph.abonnement_id IS NOT NULL AND s.abonnement_id = ph.abonnement_id)
                 OR (ph.abonnement_id IS NULL AND ph.api_objet_id IS NOT NULL AND TRIM(ph.api_objet_id) <> ''
                     AND s.api_objet_id = ph.api_objet_id)
               )
             ORDER BY s.create_at ASC NULLS LAST
             LIMIT 1)
            """;

    /**
     * Same matching as `GEO_VILLE`, but returns the structure id. A payment links to a non-deleted
     * structure by `abonnement_id` when it has one, otherwise by a non-blank `api_objet_id`. When
     * several structures match, the oldest by `create_at` wins (undated ones last), and LIMIT 1
     * keeps the subquery scalar.
     */
    private static final String GEO_STRUCTURE_ID = """
            (SELECT s.id FROM structure s
             WHERE s.delete_at IS NULL
               AND (
                 (ph.abonnement_id IS NOT NULL AND s.abonnement_id = ph.abonnement_id)
                 OR (ph.abonnement_id IS NULL AND ph.api_objet_id IS NOT NULL AND TRIM(ph.api_objet_id) <> ''
                     AND s.api_objet_id = ph.api_objet_id)
               )
             ORDER BY s.create_at ASC NULLS LAST
             LIMIT 1)
            """;

    private final JdbcTemplate jdbcTemplate;

    public AdminPaymentListService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Filter input shared by list, export, stats and analytics. Null or blank string fields and a
     * false `promoOnly` add no condition. The date range is half-open: `fromInclusive <=
     * PAYMENT_AT < toExclusive`, with either bound optional. `q` is a free-text search; the other
     * strings are codes matched after trim and upper-casing, except `filterVille`, which is
     * compared case-insensitively.
     */
    public record PaymentListFilter(
            String q,
            String filterStatus,
            String filterMethod,
            String filterMode,
            String filterCountry,
            String filterVille,
            boolean promoOnly,
            OffsetDateTime fromInclusive,
            OffsetDateTime toExclusive
    ) {
    }

    /**
     * Returns one page in two queries: a COUNT over the filter for the page total, then the row
     * query with the same WHERE plus the resolved ORDER BY and LIMIT/OFFSET.
     */
    public Page<AdminPaymentListRow> loadPage(PaymentListFilter filter, Pageable pageable) {
        FilterSql fs = buildWhere(filter);
        Long total = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM payment_history ph WHERE " + fs.whereSql(), Long.class, fs.args().toArray());
        // `queryForObject` may yield null, so the total is defaulted to zero before being compared
        // or handed to `PageImpl`.
        long t = total != null ? total : 0L;
        // When nothing matches, the row query is skipped and an empty page still carries the
        // caller's `Pageable`.
        if (t == 0L) {
            return new PageImpl<>(List.of(), pageable, 0L);
        }
        String orderCol = resolveOrderColumn(pageable.getSort());
        // LIMIT and OFFSET placeholders come after every WHERE placeholder in the SQL, so their
        // values must be appended after the filter args. For page index 2 of size 20, the args end
        // with 20 and an offset of 40.
        List<Object> pageArgs = new ArrayList<>(fs.args());
        pageArgs.add(pageable.getPageSize());
        pageArgs.add(pageable.getOffset());
        // Columns are mapped by alias. Enum columns are cast to text and parsed leniently (unknown
        // or blank becomes null). Most text columns become "" when NULL, but `id`,
        // `transaction_reference`, `abonnement_id` and `structure_id` keep NULL. `amount` goes
        // through `getDouble`, which yields 0.0 for SQL NULL.
        List<AdminPaymentListRow> rows = jdbcTemplate.query(
                """
                        SELECT ph.id, %s AS payment_at, ph.transaction_reference, ph.amount,
                               COALESCE(ph.discount_amount, 0) AS discount_amount,
                               COALESCE(ph.restourne_amount, 0) AS restourne_amount,
                               ph.promo_code, ph.payment_method::text AS payment_method,
                               ph.payment_status::text AS payment_status, ph.country_code,
                               %s AS ville, ph.subscription_mode::text AS subscription_mode,
                               ph.customer_email, ph.customer_phone,
                               ph.licence_key, ph.abonnement_id, %s AS structure_id, ph.paiement_url
                        FROM payment_history ph
                        WHERE %s
                        ORDER BY %s
                        LIMIT ? OFFSET ?
                        """.formatted(PAYMENT_AT, GEO_VILLE, GEO_STRUCTURE_ID, fs.whereSql(), orderCol),
                (rs, rowNum) -> new AdminPaymentListRow(
                        rs.getString("id"),
                        toOffset(rs.getTimestamp("payment_at")),
                        rs.getString("transaction_reference"),
                        rs.getDouble("amount"),
                        rs.getDouble("discount_amount"),
                        rs.getDouble("restourne_amount"),
                        nullToEmpty(rs.getString("promo_code")),
                        parseEnum(rs.getString("payment_method"), PaymentMethod.class),
                        parseEnum(rs.getString("payment_status"), PaymentStatus.class),
                        nullToEmpty(rs.getString("country_code")),
                        nullToEmpty(rs.getString("ville")),
                        parseEnum(rs.getString("subscription_mode"), SubscriptionMode.class),
                        nullToEmpty(rs.getString("customer_email")),
                        nullToEmpty(rs.getString("customer_phone")),
                        nullToEmpty(rs.getString("licence_key")),
                        rs.getString("abonnement_id"),
                        rs.getString("structure_id"),
                        nullToEmpty(rs.getString("paiement_url"))
                ),
                pageArgs.toArray()
        );
        // The page carries the COUNT total, not the row count, so paging controls span the whole
        // filtered set.
        return new PageImpl<>(rows, pageable, t);
    }

    /**
     * Same row shape and ordering as `loadPage`, but with no count and no offset: the first
     * `maxRows` rows of the filtered, sorted set.
     */
    public List<AdminPaymentListRow> loadAllForExport(PaymentListFilter filter, Sort sort, int maxRows) {
        FilterSql fs = buildWhere(filter);
        String orderCol = resolveOrderColumn(sort);
        List<Object> args = new ArrayList<>(fs.args());
        // The single LIMIT placeholder follows all filter placeholders, so `maxRows` is appended
        // last.
        args.add(maxRows);
        return jdbcTemplate.query(
                """
                        SELECT ph.id, %s AS payment_at, ph.transaction_reference, ph.amount,
                               COALESCE(ph.discount_amount, 0) AS discount_amount,
                               COALESCE(ph.restourne_amount, 0) AS restourne_amount,
                               ph.promo_code, ph.payment_method::text AS payment_method,
                               ph.payment_status::text AS payment_status, ph.country_code,
                               %s AS ville, ph.subscription_mode::text AS subscription_mode,
                               ph.customer_email, ph.customer_phone,
                               ph.licence_key, ph.abonnement_id, %s AS structure_id, ph.paiement_url
                        FROM payment_history ph
                        WHERE %s
                        ORDER BY %s
                        LIMIT ?
                        """.formatted(PAYMENT_AT, GEO_VILLE, GEO_STRUCTURE_ID, fs.whereSql(), orderCol),
                (rs, rowNum) -> new AdminPaymentListRow(
                        rs.getString("id"),
                        toOffset(rs.getTimestamp("payment_at")),
                        rs.getString("transaction_reference"),
                        rs.getDouble("amount"),
                        rs.getDouble("discount_amount"),
                        rs.getDouble("restourne_amount"),
                        nullToEmpty(rs.getString("promo_code")),
                        parseEnum(rs.getString("payment_method"), PaymentMethod.class),
                        parseEnum(rs.getString("payment_status"), PaymentStatus.class),
                        nullToEmpty(rs.getString("country_code")),
                        nullToEmpty(rs.getString("ville")),
                        parseEnum(rs.getString("subscription_mode"), SubscriptionMode.class),
                        nullToEmpty(rs.getString("customer_email")),
                        nullToEmpty(rs.getString("customer_phone")),
                        nullToEmpty(rs.getString("licence_key")),
                        rs.getString("abonnement_id"),
                        rs.getString("structure_id"),
                        nullToEmpty(rs.getString("paiement_url"))
                ),
                args.toArray()
        );
    }

    /**
     * Computes every counter in one aggregate query using PostgreSQL `FILTER` clauses, then
     * derives averages and rates in Java. Status groups match the ones `buildWhere` uses for
     * PENDING and FAILED. Money sums count only SUCCEEDED rows and are coalesced to 0 when no row
     * qualifies.
     */
    public AdminPaymentListStats loadStats(PaymentListFilter filter) {
        FilterSql fs = buildWhere(filter);
        return jdbcTemplate.queryForObject(
                """
                        SELECT
                          COUNT(*) AS total,
                          COUNT(*) FILTER (WHERE ph.payment_status = 'SUCCEEDED') AS succeeded,
                          COUNT(*) FILTER (WHERE ph.payment_status IN ('PENDING','REQUIRES_ACTION','REQUIRES_PAYMENT_METHOD')) AS pending,
                          COUNT(*) FILTER (WHERE ph.payment_status IN ('FAILED','CANCELLED','REFUNDED')) AS failed,
                          COALESCE(SUM(ph.amount) FILTER (WHERE ph.payment_status = 'SUCCEEDED'), 0) AS revenue,
                          COALESCE(SUM(ph.discount_amount) FILTER (WHERE ph.payment_status = 'SUCCEEDED'), 0) AS discount_total,
                          COALESCE(SUM(ph.restourne_amount) FILTER (WHERE ph.payment_status = 'SUCCEEDED'), 0) AS restourne_total,
                          COUNT(*) FILTER (WHERE ph.promo_code IS NOT NULL AND TRIM(ph.promo_code) <> '') AS with_promo,
                          COUNT(*) FILTER (WHERE COALESCE(ph.discount_amount, 0) > 0) AS with_discount,
                          COALESCE(AVG(ph.discount_amount) FILTER (WHERE COALESCE(ph.discount_amount, 0) > 0), 0) AS avg_discount
                        FROM payment_history ph
                        WHERE %s
                        """.formatted(fs.whereSql()),
                (rs, rowNum) -> {
                    long total = rs.getLong("total");
                    long succeeded = rs.getLong("succeeded");
                    long pending = rs.getLong("pending");
                    long failed = rs.getLong("failed");
                    double revenue = rs.getDouble("revenue");
                    double discount = rs.getDouble("discount_total");
                    double restourne = rs.getDouble("restourne_total");
                    long withPromo = rs.getLong("with_promo");
                    long withDiscount = rs.getLong("with_discount");
                    double avgDiscount = rs.getDouble("avg_discount");
                    // Average succeeded amount. For example, revenue 300 over 3 succeeded gives
                    // 100. With no success it is 0 instead of a division by zero.
                    double avg = succeeded > 0 ? revenue / succeeded : 0;
                    // Percent of filtered rows that succeeded. For example, 3 succeeded out of 4
                    // total gives 75.0.
                    double successRate = total > 0 ? (100.0 * succeeded / total) : 0;
                    // Rows carrying a promo code (any status) times 100, divided by the succeeded
                    // count. For example, 2 with promo and 4 succeeded gives 50.0.
                    double promoRate = succeeded > 0 ? (100.0 * withPromo / succeeded) : 0;
                    // The net figure is succeeded revenue minus succeeded discounts and restourne.
                    // For example, 300 - 20 - 10 gives 270.
                    return new AdminPaymentListStats(
                            total, succeeded, pending, failed,
                            revenue, avg, successRate,
                            discount, restourne, revenue - discount - restourne,
                            withPromo, withDiscount, promoRate, avgDiscount
                    );
                },
                fs.args().toArray()
        );
    }

    /**
     * Builds every chart series from separate queries that share one `FilterSql`. Each query binds
     * the same args array, because each splices the same WHERE once. Label and value lists are
     * filled in parallel from each result set, so index i of a label list pairs with index i of
     * its counts.
     */
    public AdminPaymentAnalytics loadAnalytics(PaymentListFilter filter) {
        FilterSql fs = buildWhere(filter);
        // The bucket size comes from the filter's date span. `keyExpr` is reused by both
        // time-series queries, so their keys share one format.
        AdminSeriesBucket bucket = resolveBucket(filter.fromInclusive(), filter.toExclusive());
        String keyExpr = bucketKeyExpr(bucket);

        List<String> statusLabels = new ArrayList<>();
        List<Long> statusCounts = new ArrayList<>();
        jdbcTemplate.query(
                """
                        SELECT ph.payment_status AS lbl, COUNT(*) AS cnt
                        FROM payment_history ph WHERE %s
                        GROUP BY ph.payment_status ORDER BY cnt DESC
                        """.formatted(fs.whereSql()),
                rs -> {
                    // Statuses are grouped on the raw column but shown through
                    // `labelPaymentStatus`, ordered by descending count.
                    statusLabels.add(labelPaymentStatus(rs.getString("lbl")));
                    statusCounts.add(rs.getLong("cnt"));
                },
                fs.args().toArray()
        );

        List<String> methodLabels = new ArrayList<>();
        List<Long> methodCounts = new ArrayList<>();
        // Null or blank methods fall into one 'Non renseigné' group. TRIM of NULL is NULL, which
        // COALESCE then replaces.
        jdbcTemplate.query(
                """
                        SELECT COALESCE(NULLIF(TRIM(ph.payment_method::text), ''), 'Non renseigné') AS lbl, COUNT(*) AS cnt
                        FROM payment_history ph WHERE %s
                        GROUP BY 1 ORDER BY cnt DESC
                        """.formatted(fs.whereSql()),
                rs -> {
                    methodLabels.add(rs.getString("lbl"));
                    methodCounts.add(rs.getLong("cnt"));
                },
                fs.args().toArray()
        );

        // Insertion-ordered maps keep the chronological ORDER BY of the bucket keys. Both maps get
        // a value for every key, so the later lookups by `timeLabels` never return null.
        Map<String, Long> volumeMap = new LinkedHashMap<>();
        Map<String, Double> revenueMap = new LinkedHashMap<>();
        // A copy of the filter args, used by both bucketed queries because their only placeholders
        // are those of the WHERE.
        List<Object> timeArgs = new ArrayList<>(fs.args());
        jdbcTemplate.query(
                """
                        SELECT %s AS bucket_key, COUNT(*) AS cnt,
                               COALESCE(SUM(ph.amount) FILTER (WHERE ph.payment_status = 'SUCCEEDED'), 0) AS rev
                        FROM payment_history ph WHERE %s
                        GROUP BY 1 ORDER BY 1
                        """.formatted(keyExpr, fs.whereSql()),
                rs -> {
                    String k = rs.getString("bucket_key");
                    volumeMap.put(k, rs.getLong("cnt"));
                    revenueMap.put(k, rs.getDouble("rev"));
                },
                timeArgs.toArray()
        );
        // Series are aligned to the volume keys. Only buckets that contain at least one payment
        // appear; empty periods are absent rather than zero.
        List<String> timeLabels = new ArrayList<>(volumeMap.keySet());
        List<Long> volumeCounts = timeLabels.stream().map(volumeMap::get).toList();
        List<Double> revenueSeries = timeLabels.stream().map(revenueMap::get).toList();

        // Two count queries split the filtered rows into with and without a non-blank promo code.
        long withPromo = countSimple(
                "COUNT(*) FILTER (WHERE ph.promo_code IS NOT NULL AND TRIM(ph.promo_code) <> '')",
                fs);
        // The total minus the promo count is clamped at zero, so the second slice is never
        // negative.
        long withoutPromo = Math.max(0, countSimple("COUNT(*)", fs) - withPromo);
        List<String> promoSplitLabels = List.of("Avec code promo", "Sans code promo");
        List<Long> promoSplitCounts = List.of(withPromo, withoutPromo);

        List<String> topPromoLabels = new ArrayList<>();
        List<Long> topPromoCounts = new ArrayList<>();
        List<Double> topPromoDiscounts = new ArrayList<>();
        // The ten most used codes, grouped on the trimmed code, so codes differing only by
        // surrounding spaces merge while case differences stay separate. The discount sum is over
        // every status.
        jdbcTemplate.query(
                """
                        SELECT TRIM(ph.promo_code) AS code, COUNT(*) AS cnt,
                               COALESCE(SUM(ph.discount_amount), 0) AS disc
                        FROM payment_history ph
                        WHERE %s AND ph.promo_code IS NOT NULL AND TRIM(ph.promo_code) <> ''
                        GROUP BY 1 ORDER BY cnt DESC LIMIT 10
                        """.formatted(fs.whereSql()),
                rs -> {
                    topPromoLabels.add(rs.getString("code"));
                    topPromoCounts.add(rs.getLong("cnt"));
                    topPromoDiscounts.add(rs.getDouble("disc"));
                },
                fs.args().toArray()
        );

        // Discount and restourne sums per bucket over all statuses, unlike the revenue series,
        // which counts only SUCCEEDED.
        Map<String, Double> discMap = new LinkedHashMap<>();
        Map<String, Double> restMap = new LinkedHashMap<>();
        jdbcTemplate.query(
                """
                        SELECT %s AS bucket_key,
                               COALESCE(SUM(ph.discount_amount), 0) AS disc,
                               COALESCE(SUM(ph.restourne_amount), 0) AS rest
                        FROM payment_history ph WHERE %s
                        GROUP BY 1 ORDER BY 1
                        """.formatted(keyExpr, fs.whereSql()),
                rs -> {
                    String k = rs.getString("bucket_key");
                    discMap.put(k, rs.getDouble("disc"));
                    restMap.put(k, rs.getDouble("rest"));
                },
                timeArgs.toArray()
        );
        List<String> discountTimeLabels = new ArrayList<>(discMap.keySet());
        double discCum = 0;
        double restCum = 0;
        List<Double> discountCumulative = new ArrayList<>();
        List<Double> restourneCumulative = new ArrayList<>();
        // Running totals over chronological buckets. For example, per-bucket discounts 5, 0 and 10
        // become 5, 5 and 15.
        for (String lbl : discountTimeLabels) {
            discCum += discMap.getOrDefault(lbl, 0.0);
            restCum += restMap.getOrDefault(lbl, 0.0);
            discountCumulative.add(discCum);
            restourneCumulative.add(restCum);
        }

        List<String> countryLabels = new ArrayList<>();
        List<Long> countryCounts = new ArrayList<>();
        // Top 15 countries, upper-cased after trimming so case variants merge. Missing or blank
        // codes are grouped as 'Non renseigné'.
        jdbcTemplate.query(
                """
                        SELECT CASE WHEN ph.country_code IS NULL OR TRIM(ph.country_code) = '' THEN 'Non renseigné'
                                    ELSE UPPER(TRIM(ph.country_code)) END AS lbl,
                               COUNT(*) AS cnt
                        FROM payment_history ph WHERE %s
                        GROUP BY 1 ORDER BY cnt DESC LIMIT 15
                        """.formatted(fs.whereSql()),
                rs -> {
                    countryLabels.add(rs.getString("lbl"));
                    countryCounts.add(rs.getLong("cnt"));
                },
                fs.args().toArray()
        );

        // When a country filter is set, the city chart is rebuilt with the same filter minus
        // `filterVille`, so it shows every city of that country. Without a country filter, the
        // original WHERE, including any city filter, is kept.
        FilterSql cityFs = fs;
        if (filter.filterCountry() != null && !filter.filterCountry().isBlank()) {
            cityFs = buildWhere(new PaymentListFilter(
                    filter.q(), filter.filterStatus(), filter.filterMethod(), filter.filterMode(),
                    filter.filterCountry(), null, filter.promoOnly(),
                    filter.fromInclusive(), filter.toExclusive()));
        }
        List<String> cityLabels = new ArrayList<>();
        List<Long> cityCounts = new ArrayList<>();
        // The city subquery is spliced three times, and also inside the WHERE when a city filter
        // applies, so it runs once per occurrence per row. The result is the top 15 trimmed
        // cities, blanks grouped as 'Non renseigné'.
        jdbcTemplate.query(
                """
                        SELECT CASE WHEN %s IS NULL OR TRIM(%s) = '' THEN 'Non renseigné'
                                    ELSE TRIM(%s) END AS lbl,
                               COUNT(*) AS cnt
                        FROM payment_history ph
                        WHERE %s
                        GROUP BY 1 ORDER BY cnt DESC LIMIT 15
                        """.formatted(GEO_VILLE, GEO_VILLE, GEO_VILLE, cityFs.whereSql()),
                rs -> {
                    cityLabels.add(rs.getString("lbl"));
                    cityCounts.add(rs.getLong("cnt"));
                },
                cityFs.args().toArray()
        );

        // Argument order must match the `AdminPaymentAnalytics` constructor, pairing each label
        // list with its value lists.
        return new AdminPaymentAnalytics(
                statusLabels, statusCounts,
                methodLabels, methodCounts,
                timeLabels, volumeCounts, revenueSeries,
                promoSplitLabels, promoSplitCounts,
                topPromoLabels, topPromoCounts, topPromoDiscounts,
                discountTimeLabels, discountCumulative, restourneCumulative,
                countryLabels, countryCounts,
                cityLabels, cityCounts
        );
    }

    /**
     * Distinct non-blank country codes of non-deleted payments, trimmed, upper-cased and sorted.
     * This is independent of any filter.
     */
    public List<String> findDistinctCountries() {
        List<String> rows = jdbcTemplate.queryForList(
                """
                        SELECT DISTINCT UPPER(TRIM(ph.country_code)) AS c
                        FROM payment_history ph
                        WHERE ph.delete_at IS NULL AND ph.country_code IS NOT NULL AND TRIM(ph.country_code) <> ''
                        ORDER BY 1
                        """,
                String.class
        );
        List<String> out = new ArrayList<>();
        // The sentinel is always placed before the real codes, so the "unset" choice comes first.
        out.add(UNSET_GEO);
        out.addAll(rows);
        return out;
    }

    /**
     * Option list for the city filter, limited to 200 distinct trimmed city names sorted by SQL
     * ordering. Cities come from the structure lookup, not from the payment row.
     */
    public List<String> findDistinctVilles(String countryFilter) {
        StringBuilder where = new StringBuilder("ph.delete_at IS NULL");
        List<Object> args = new ArrayList<>();
        // A real country code restricts by normalized equality. The sentinel restricts to payments
        // with no country. Null or blank adds no restriction.
        if (countryFilter != null && !countryFilter.isBlank() && !UNSET_GEO.equals(countryFilter)) {
            where.append(" AND UPPER(TRIM(ph.country_code)) = ?");
            args.add(countryFilter.trim().toUpperCase());
        } else if (UNSET_GEO.equals(countryFilter)) {
            where.append(" AND (ph.country_code IS NULL OR TRIM(ph.country_code) = '')");
        }
        // The built WHERE and the city subquery are spliced together. Only the optional country
        // code is bound as a parameter.
        return jdbcTemplate.queryForList(
                """
                        SELECT DISTINCT TRIM(%s) AS v
                        FROM payment_history ph
                        WHERE %s AND %s IS NOT NULL AND TRIM(%s) <> ''
                        ORDER BY 1
                        LIMIT 200
                        """.formatted(GEO_VILLE, where, GEO_VILLE, GEO_VILLE),
                String.class,
                args.toArray()
        );
    }

    /**
     * Fetches one non-deleted payment by exact id with the same column mapping as the list. It
     * returns null when no row matches.
     */
    public AdminPaymentListRow findRowById(String id) {
        List<AdminPaymentListRow> rows = jdbcTemplate.query(
                """
                        SELECT ph.id, %s AS payment_at, ph.transaction_reference, ph.amount,
                               COALESCE(ph.discount_amount, 0) AS discount_amount,
                               COALESCE(ph.restourne_amount, 0) AS restourne_amount,
                               ph.promo_code, ph.payment_method::text AS payment_method,
                               ph.payment_status::text AS payment_status, ph.country_code,
                               %s AS ville, ph.subscription_mode::text AS subscription_mode,
                               ph.customer_email, ph.customer_phone,
                               ph.licence_key, ph.abonnement_id, %s AS structure_id, ph.paiement_url
                        FROM payment_history ph
                        WHERE ph.delete_at IS NULL AND ph.id = ?
                        """.formatted(PAYMENT_AT, GEO_VILLE, GEO_STRUCTURE_ID),
                (rs, rowNum) -> new AdminPaymentListRow(
                        rs.getString("id"),
                        toOffset(rs.getTimestamp("payment_at")),
                        rs.getString("transaction_reference"),
                        rs.getDouble("amount"),
                        rs.getDouble("discount_amount"),
                        rs.getDouble("restourne_amount"),
                        nullToEmpty(rs.getString("promo_code")),
                        parseEnum(rs.getString("payment_method"), PaymentMethod.class),
                        parseEnum(rs.getString("payment_status"), PaymentStatus.class),
                        nullToEmpty(rs.getString("country_code")),
                        nullToEmpty(rs.getString("ville")),
                        parseEnum(rs.getString("subscription_mode"), SubscriptionMode.class),
                        nullToEmpty(rs.getString("customer_email")),
                        nullToEmpty(rs.getString("customer_phone")),
                        nullToEmpty(rs.getString("licence_key")),
                        rs.getString("abonnement_id"),
                        rs.getString("structure_id"),
                        nullToEmpty(rs.getString("paiement_url"))
                ),
                id
        );
        return rows.isEmpty() ? null : rows.getFirst();
    }

    /**
     * Runs `SELECT <expr>` over the filtered rows. `expr` is inserted verbatim into the SQL, and
     * here it is only given constant aggregate text. A null result is read as 0.
     */
    private long countSimple(String expr, FilterSql fs) {
        Long n = jdbcTemplate.queryForObject(
                "SELECT " + expr + " FROM payment_history ph WHERE " + fs.whereSql(),
                Long.class,
                fs.args().toArray()
        );
        return n != null ? n : 0;
    }

    /**
     * The WHERE fragment and its bind values, kept in placeholder order. Appending a condition
     * means adding its values at the same point in `args`.
     */
    private record FilterSql(String whereSql, List<Object> args) {
    }

    /**
     * Composes the WHERE from optional conditions, in a fixed order, with one bind value per
     * placeholder. Status groups, the country sentinel and the promo flag add literal SQL with no
     * argument.
     */
    private FilterSql buildWhere(PaymentListFilter filter) {
        // The soft-delete test is always present, so every later condition can start with " AND".
        StringBuilder where = new StringBuilder("ph.delete_at IS NULL");
        List<Object> args = new ArrayList<>();

        if (filter.fromInclusive() != null) {
            where.append(" AND ").append(PAYMENT_AT).append(" >= ?");
            // Both bounds are bound as instants converted to `Timestamp`, so the caller's offset
            // does not change which moment is compared.
            args.add(Timestamp.from(filter.fromInclusive().toInstant()));
        }
        if (filter.toExclusive() != null) {
            where.append(" AND ").append(PAYMENT_AT).append(" < ?");
            args.add(Timestamp.from(filter.toExclusive().toInstant()));
        }

        // One text term is tested against six columns, so six placeholders are added.
        if (filter.q() != null && !filter.q().isBlank()) {
            where.append(" AND (\n")
                    .append("   LOWER(ph.transaction_reference) LIKE ?\n")
                    .append("   OR LOWER(ph.customer_email) LIKE ?\n")
                    .append("   OR LOWER(ph.customer_phone) LIKE ?\n")
                    .append("   OR LOWER(ph.licence_key) LIKE ?\n")
                    .append("   OR LOWER(ph.promo_code) LIKE ?\n")
                    .append("   OR LOWER(ph.id) LIKE ?\n")
                    .append(" )\n");
            // The term is trimmed, lower-cased and wrapped for substring matching. For example, "
            // ABC " becomes "%abc%", bound six times.
            String qp = "%" + filter.q().trim().toLowerCase() + "%";
            for (int i = 0; i < 6; i++) {
                args.add(qp);
            }
        }

        // The status is normalized to upper case, so "pending" selects the PENDING group. Null
        // becomes "" and adds nothing.
        String status = filter.filterStatus() != null ? filter.filterStatus().trim().toUpperCase() : "";
        if (!status.isEmpty()) {
            switch (status) {
                case "SUCCEEDED" -> where.append(" AND ph.payment_status = 'SUCCEEDED'");
                case "PENDING" -> where.append(" AND ph.payment_status IN ('PENDING','REQUIRES_ACTION','REQUIRES_PAYMENT_METHOD')");
                case "FAILED" -> where.append(" AND ph.payment_status IN ('FAILED','CANCELLED','REFUNDED')");
                // Any other status is matched exactly through a bound parameter, for example
                // "REFUNDED" alone.
                default -> {
                    where.append(" AND ph.payment_status = ?");
                    args.add(status);
                }
            }
        }

        // Method and mode are bound upper-cased and compared to the column directly, without
        // trimming the column.
        if (filter.filterMethod() != null && !filter.filterMethod().isBlank()) {
            where.append(" AND ph.payment_method = ?");
            args.add(filter.filterMethod().trim().toUpperCase());
        }
        if (filter.filterMode() != null && !filter.filterMode().isBlank()) {
            where.append(" AND ph.subscription_mode = ?");
            args.add(filter.filterMode().trim().toUpperCase());
        }
        if (filter.filterCountry() != null && !filter.filterCountry().isBlank()) {
            // The sentinel selects rows whose country is missing or blank. Any other value is
            // compared after trimming and upper-casing both sides.
            if (UNSET_GEO.equals(filter.filterCountry())) {
                where.append(" AND (ph.country_code IS NULL OR TRIM(ph.country_code) = '')");
            } else {
                where.append(" AND UPPER(TRIM(ph.country_code)) = ?");
                args.add(filter.filterCountry().trim().toUpperCase());
            }
        }
        // The city filter goes through the structure subquery. The sentinel selects payments with
        // no linked city; any other value is compared trimmed and case-insensitively.
        if (filter.filterVille() != null && !filter.filterVille().isBlank()) {
            if (UNSET_GEO.equals(filter.filterVille())) {
                where.append(" AND (").append(GEO_VILLE)
                        .append(" IS NULL OR TRIM(").append(GEO_VILLE).append(") = '')");
            } else {
                where.append(" AND LOWER(TRIM(").append(GEO_VILLE).append(")) = LOWER(?)");
                args.add(filter.filterVille().trim());
            }
        }
        // Keeps only rows whose promo code is non-blank after trimming.
        if (filter.promoOnly()) {
            where.append(" AND ph.promo_code IS NOT NULL AND TRIM(ph.promo_code) <> ''");
        }

        return new FilterSql(where.toString(), args);
    }

    /**
     * Maps the first sort order of a `Sort` to a column through a fixed switch, so only known SQL
     * reaches ORDER BY. Unknown or missing properties fall back to `PAYMENT_AT`. With no sort, the
     * default is `PAYMENT_AT` descending.
     */
    private static String resolveOrderColumn(Sort sort) {
        String prop = "paymentDate";
        Sort.Direction dir = Sort.Direction.DESC;
        if (sort != null && sort.isSorted()) {
            // Only the first order is used; further sort keys are ignored.
            Sort.Order order = sort.iterator().next();
            prop = order.getProperty();
            dir = order.getDirection();
        }
        String col = switch (prop) {
            case "createAt" -> "ph.create_at";
            case "amount" -> "ph.amount";
            case "transactionReference" -> "ph.transaction_reference";
            case "paymentStatus" -> "ph.payment_status";
            case "paymentMethod" -> "ph.payment_method";
            case "countryCode" -> "ph.country_code";
            case "promoCode" -> "ph.promo_code";
            default -> PAYMENT_AT;
        };
        // NULLS LAST is applied in both directions, so rows missing the sorted value always end
        // the list.
        return col + (dir == Sort.Direction.ASC ? " ASC NULLS LAST" : " DESC NULLS LAST");
    }

    /**
     * Picks the chart granularity from whole days in the range (`toDays` truncates). For example,
     * 2 days 23 hours gives HOUR, 62 days gives DAY and 63 gives MONTH. An open-ended range gives
     * DAY.
     */
    private static AdminSeriesBucket resolveBucket(OffsetDateTime from, OffsetDateTime to) {
        if (from == null || to == null) {
            return AdminSeriesBucket.DAY;
        }
        long days = Duration.between(from, to).toDays();
        if (days <= 2) {
            return AdminSeriesBucket.HOUR;
        }
        if (days <= 62) {
            return AdminSeriesBucket.DAY;
        }
        return AdminSeriesBucket.MONTH;
    }

    /**
     * Bucket keys are zero-padded year-first text, so the string ORDER BY used by the time-series
     * queries is also chronological.
     */
    private static String bucketKeyExpr(AdminSeriesBucket bucket) {
        return switch (bucket) {
            case HOUR -> "to_char(date_trunc('hour', " + PAYMENT_AT + "), 'YYYY-MM-DD HH24:00')";
            case MONTH -> "to_char(date_trunc('month', " + PAYMENT_AT + "), 'YYYY-MM')";
            default -> "to_char(date_trunc('day', " + PAYMENT_AT + "), 'YYYY-MM-DD')";
        };
    }

    /**
     * Status labels for the chart: blank becomes a dash, a known enum name becomes its label, and
     * an unknown value is shown as stored.
     */
    private static String labelPaymentStatus(String raw) {
        if (raw == null || raw.isBlank()) {
            return "—";
        }
        try {
            return PaymentStatus.valueOf(raw.trim()).getLabel();
        } catch (IllegalArgumentException e) {
            return raw;
        }
    }

    /**
     * Timestamps are turned into instants and expressed at UTC; SQL NULL stays null.
     */
    private static OffsetDateTime toOffset(Timestamp ts) {
        return ts != null ? ts.toInstant().atOffset(ZoneOffset.UTC) : null;
    }

    private static String nullToEmpty(String v) {
        return v != null ? v : "";
    }

    /**
     * Lenient enum parsing: trimmed exact-name match, with null for blank input or a name the enum
     * does not declare, instead of an exception.
     */
    private static <E extends Enum<E>> E parseEnum(String raw, Class<E> type) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Enum.valueOf(type, raw.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
