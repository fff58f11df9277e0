/*
 * Builds the admin dashboard's time series and breakdowns by running aggregate SQL through
 * JdbcTemplate against PostgreSQL. loadSeries first builds the ordered list of bucket labels for
 * the range. It then runs one grouped query per metric, whose bucket_key is computed in SQL by
 * bucketKeyExpr and rewritten by normalizeBucketKey into the label format. Finally it lines each
 * result map up against the labels, so each series has one value per label. Timestamps are
 * bucketed in UTC, and each ranged query binds the range start (inclusive) then end (exclusive).
 * Each query catches its own exception and logs a warning, so a failing query yields an empty or
 * partial result instead of failing the dashboard.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminDashboardSeries;
import com.pelralio.suite.store.admin.dto.AdminDateRange;
import com.pelralio.suite.store.admin.dto.AdminStructureGeoDistribution;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

/**
 * Agrégats analytics pour le dashboard d'administration (séries temporelles PostgreSQL).
 */
@Slf4j
@Service
public class AdminAnalyticsService {

    /**
     * Payment timestamp used both for bucketing and for the range filter: the payment date, or the
     * row's creation time when no payment date is set.
     */
    private static final String PAYMENT_AT = "COALESCE(ph.payment_date, ph.create_at)";

    /**
     * Number of rows returned per geographic slice, for countries and for cities alike.
     */
    private static final int GEO_TOP_LIMIT = 15;

    private final JdbcTemplate jdbcTemplate;

    public AdminAnalyticsService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Runs seven bucketed queries and two breakdowns independently; a map that lacks a bucket, or
     * that a failed query left empty, becomes zeros in the matching series.
     */
    public AdminDashboardSeries loadSeries(AdminDateRange range) {
        List<String> labels = buildBucketLabels(range);

        Map<String, Long> abos = countsByBucket(range, "abonnement", "ab");

        Map<String, Long> users = countsByBucket(range, "user_account", "u");
        Map<String, Long> structs = countsByBucket(range, "structure", "s");
        Map<String, Long> facts = factureCountsByBucket(range);
        Map<String, Double> factMontant = factureMontantByBucket(range);
        // false counts payments of every status, while the revenue series below sums only
        // SUCCEEDED payments.
        Map<String, Long> payCounts = paymentCountsByBucket(range, false);
        Map<String, Double> payRevenue = paymentRevenueByBucket(range);

        // Each series follows the label order; map keys that are not among the labels are dropped.
        List<Long> aboSeries = mapSeries(labels, abos);
        List<Long> userSeries = mapSeries(labels, users);
        List<Long> structSeries = mapSeries(labels, structs);
        List<Long> factSeries = mapSeries(labels, facts);
        List<Double> factMontantSeries = mapSeriesDouble(labels, factMontant);
        List<Long> payCountSeries = mapSeries(labels, payCounts);
        List<Double> payRevenueSeries = mapSeriesDouble(labels, payRevenue);

        PaymentBreakdown methods = paymentBreakdownByMethod(range);
        // Only the labels and counts of the status breakdown are passed on below; its amounts are
        // not used.
        PaymentBreakdown statuses = paymentBreakdownByStatus(range);

        // Arguments are positional: the structure series comes before the user series here, unlike
        // the query order above, so any change must follow the constructor's parameter order.
        return new AdminDashboardSeries(
                labels,
                aboSeries,
                structSeries,
                userSeries,
                factSeries,
                factMontantSeries,
                payCountSeries,
                payRevenueSeries,
                methods.labels(),
                methods.counts(),
                methods.amounts(),
                statuses.labels(),
                statuses.counts()
        );
    }

    /**
     * Both slices are read over all non-deleted structures, with no date range.
     */
    public AdminStructureGeoDistribution loadStructureGeoDistribution() {
        GeoSlice countries = structureGeoSlice("pays");
        GeoSlice cities = structureGeoSlice("ville");
        return new AdminStructureGeoDistribution(
                countries.labels(),
                countries.counts(),
                cities.labels(),
                cities.counts()
        );
    }

    private GeoSlice structureGeoSlice(String column) {
        // The column name is formatted into the SQL text rather than bound as a parameter, so only
        // these two names are accepted.
        if (!"pays".equals(column) && !"ville".equals(column)) {
            throw new IllegalArgumentException("Colonne géo invalide: " + column);
        }
        // Null or blank values are grouped under one 'Non renseigné' label; groups are ranked by
        // count with ties broken alphabetically, then cut to GEO_TOP_LIMIT rows.
        String sql = """
                SELECT CASE WHEN TRIM(COALESCE(s.%s, '')) = '' THEN 'Non renseigné' ELSE TRIM(s.%s) END AS lbl,
                       COUNT(*)::bigint AS c
                FROM structure s
                WHERE s.delete_at IS NULL
                GROUP BY 1
                ORDER BY c DESC, lbl ASC
                LIMIT ?
                """.formatted(column, column);
        List<String> labels = new ArrayList<>();
        List<Long> counts = new ArrayList<>();
        // On failure, the rows read before the exception are kept and returned.
        try {
            jdbcTemplate.query(sql,
                    ps -> ps.setInt(1, GEO_TOP_LIMIT),
                    (RowCallbackHandler) rs -> {
                        labels.add(rs.getString("lbl"));
                        counts.add(rs.getLong("c"));
                    });
        } catch (Exception e) {
            log.warn("AdminAnalyticsService: répartition structures par {} ignorée ({})", column, e.getMessage());
        }
        return new GeoSlice(labels, counts);
    }

    /**
     * Produces the label list that every series is aligned to; its length and order fix the
     * x-axis.
     */
    private List<String> buildBucketLabels(AdminDateRange range) {
        List<String> labels = new ArrayList<>();
        LocalDate startDate = range.startInclusive().withOffsetSameInstant(ZoneOffset.UTC).toLocalDate();
        // Exclusive end date: the last instant before endExclusive, taken as a UTC date, plus one
        // day. An end at midnight UTC on day 10 gives day 9 + 1 = day 10, so day 10 is left out;
        // an end at 10:30 on day 10 gives day 11, so day 10 is included.
        LocalDate endDate = range.endExclusive().withOffsetSameInstant(ZoneOffset.UTC)
                .minusNanos(1).toLocalDate().plusDays(1);

        switch (range.bucket()) {
            // Hour labels are taken in UTC, like the SQL keys. A range longer than 24 hours
            // repeats labels such as "09h".
            case HOUR -> {
                OffsetDateTime cursor = range.startInclusive().withOffsetSameInstant(ZoneOffset.UTC);
                // isBefore compares instants, so the UTC cursor and a range end in another offset
                // compare correctly; each started hour gets one label.
                while (cursor.isBefore(range.endExclusive())) {
                    labels.add(cursor.format(DateTimeFormatter.ofPattern("HH'h'")));
                    cursor = cursor.plusHours(1);
                }
            }
            case DAY -> {
                LocalDate d = startDate;
                while (d.isBefore(endDate)) {
                    labels.add(d.format(DateTimeFormatter.ofPattern("dd/MM")));
                    d = d.plusDays(1);
                }
            }
            case MONTH -> {
                YearMonth start = YearMonth.from(startDate);
                // The last month is the month of the last included day (endDate minus one day), so
                // an end at midnight on the first of a month does not add that month.
                YearMonth end = YearMonth.from(endDate.minusDays(1));
                for (YearMonth ym = start; !ym.isAfter(end); ym = ym.plusMonths(1)) {
                    labels.add(ym.format(DateTimeFormatter.ofPattern("MM/yyyy")));
                }
            }
        }
        return labels;
    }

    /**
     * Builds the SQL expression that yields each row's bucket key in UTC. HOUR gives text like
     * '09h' that matches the labels directly. DAY gives yyyy-MM-dd text, which normalizeBucketKey
     * turns into dd/MM. MONTH is formatted in SQL and passed through unchanged, so its output must
     * match the MM/yyyy labels exactly.
     */
    private String bucketKeyExpr(AdminDateRange range, String timestampSql) {
        return switch (range.bucket()) {
            case HOUR -> "to_char((" + timestampSql + ") AT TIME ZONE 'UTC', 'HH24\"h\"')";
            case DAY -> "(" + timestampSql + " AT TIME ZONE 'UTC')::date::text";
            case MONTH -> "to_char(date_trunc('month', (" + timestampSql + ") AT TIME ZONE 'UTC'), 'MM/yyyy')";
        };
    }

    private String bucketKeyFromDate(AdminDateRange range, LocalDate date) {
        return switch (range.bucket()) {
            case HOUR -> "00h";
            case DAY -> date.format(DateTimeFormatter.ofPattern("dd/MM"));
            case MONTH -> YearMonth.from(date).format(DateTimeFormatter.ofPattern("MM/yyyy"));
        };
    }

    private String bucketKeyFromOffset(AdminDateRange range, OffsetDateTime ts) {
        return switch (range.bucket()) {
            case HOUR -> ts.atZoneSameInstant(java.time.ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("HH'h'"));
            case DAY -> ts.atZoneSameInstant(java.time.ZoneOffset.UTC).toLocalDate()
                    .format(DateTimeFormatter.ofPattern("dd/MM"));
            case MONTH -> YearMonth.from(ts.atZoneSameInstant(java.time.ZoneOffset.UTC).toLocalDate())
                    .format(DateTimeFormatter.ofPattern("MM/yyyy"));
        };
    }

    /**
     * table and alias are formatted into the SQL text, so they must be fixed identifiers from this
     * class; the query counts non-deleted rows created within the range.
     */
    private Map<String, Long> countsByBucket(AdminDateRange range, String table, String alias) {
        String keyExpr = bucketKeyExpr(range, alias + ".create_at");
        String sql = """
                SELECT %s AS bucket_key, COUNT(*)::bigint AS c
                FROM %s %s
                WHERE %s.delete_at IS NULL
                  AND %s.create_at >= ?
                  AND %s.create_at < ?
                GROUP BY 1
                """.formatted(keyExpr, table, alias, alias, alias, alias);
        return queryBucketCounts(sql, range);
    }

    private Map<String, Long> factureCountsByBucket(AdminDateRange range) {
        String keyExpr = bucketKeyExpr(range, "f.create_at");
        // Counts only non-deleted invoices that no other invoice has replaced, so in a replacement
        // only the replacing invoice is counted.
        String sql = """
                SELECT %s AS bucket_key, COUNT(*)::bigint AS c
                FROM facture f
                WHERE f.delete_at IS NULL
                  AND f.remplacee_par_facture_id IS NULL
                  AND f.create_at >= ?
                  AND f.create_at < ?
                GROUP BY 1
                """.formatted(keyExpr);
        return queryBucketCounts(sql, range);
    }

    private Map<String, Double> factureMontantByBucket(AdminDateRange range) {
        String keyExpr = bucketKeyExpr(range, "f.create_at");
        Map<String, Double> map = new HashMap<>();
        // Uses the same invoice filter as the count; a bucket's value is the sum of montant_total,
        // or 0 when every amount is null.
        String sql = """
                SELECT %s AS bucket_key, COALESCE(SUM(f.montant_total), 0)::double precision AS s
                FROM facture f
                WHERE f.delete_at IS NULL
                  AND f.remplacee_par_facture_id IS NULL
                  AND f.create_at >= ?
                  AND f.create_at < ?
                GROUP BY 1
                """.formatted(keyExpr);
        try {
            jdbcTemplate.query(sql, ps -> {
                        ps.setObject(1, range.startInclusive());
                        ps.setObject(2, range.endExclusive());
                    },
                    (RowCallbackHandler) rs -> {
                        String key = normalizeBucketKey(range, rs.getString("bucket_key"));
                        if (key != null) {
                            map.put(key, rs.getDouble("s"));
                        }
                    });
        } catch (Exception e) {
            log.warn("AdminAnalyticsService: montants factures par bucket ignorés ({})", e.getMessage());
        }
        return map;
    }

    private Map<String, Long> paymentCountsByBucket(AdminDateRange range, boolean succeededOnly) {
        String keyExpr = bucketKeyExpr(range, PAYMENT_AT);
        // When true, inserts a SUCCEEDED-only filter before the date bounds; the query still has
        // exactly two placeholders.
        String statusFilter = succeededOnly
                ? " AND ph.payment_status = 'SUCCEEDED' "
                : "";
        String sql = """
                SELECT %s AS bucket_key, COUNT(*)::bigint AS c
                FROM payment_history ph
                WHERE ph.delete_at IS NULL
                  %s
                  AND %s >= ?
                  AND %s < ?
                GROUP BY 1
                """.formatted(keyExpr, statusFilter, PAYMENT_AT, PAYMENT_AT);
        return queryBucketCounts(sql, range);
    }

    private Map<String, Double> paymentRevenueByBucket(AdminDateRange range) {
        String keyExpr = bucketKeyExpr(range, PAYMENT_AT);
        Map<String, Double> map = new HashMap<>();
        // Revenue sums amount over SUCCEEDED payments only, bucketed on the same payment timestamp
        // as the counts.
        String sql = """
                SELECT %s AS bucket_key, COALESCE(SUM(ph.amount), 0)::double precision AS s
                FROM payment_history ph
                WHERE ph.delete_at IS NULL
                  AND ph.payment_status = 'SUCCEEDED'
                  AND %s >= ?
                  AND %s < ?
                GROUP BY 1
                """.formatted(keyExpr, PAYMENT_AT, PAYMENT_AT);
        try {
            jdbcTemplate.query(sql, ps -> {
                        ps.setObject(1, range.startInclusive());
                        ps.setObject(2, range.endExclusive());
                    },
                    (RowCallbackHandler) rs -> {
                        String key = normalizeBucketKey(range, rs.getString("bucket_key"));
                        if (key != null) {
                            map.put(key, rs.getDouble("s"));
                        }
                    });
        } catch (Exception e) {
            log.warn("AdminAnalyticsService: revenus par bucket ignorés ({})", e.getMessage());
        }
        return map;
    }

    /**
     * Shared runner for count queries: the SQL must select bucket_key and c and have exactly two
     * placeholders, bound to the range start and then the end.
     */
    private Map<String, Long> queryBucketCounts(String sql, AdminDateRange range) {
        Map<String, Long> map = new HashMap<>();
        try {
            jdbcTemplate.query(sql, ps -> {
                        ps.setObject(1, range.startInclusive());
                        ps.setObject(2, range.endExclusive());
                    },
                    (RowCallbackHandler) rs -> {
                        String key = normalizeBucketKey(range, rs.getString("bucket_key"));
                        // Blank keys are skipped; if two raw keys normalize to the same label, the
                        // later row overwrites the earlier one.
                        if (key != null) {
                            map.put(key, rs.getLong("c"));
                        }
                    });
        } catch (Exception e) {
            log.warn("AdminAnalyticsService: série ignorée ({})", e.getMessage());
        }
        return map;
    }

    /** Normalise la clé renvoyée par Postgres vers le format des labels du bucket. */
    private String normalizeBucketKey(AdminDateRange range, String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return switch (range.bucket()) {
            case HOUR -> {
                String trimmed = raw.trim();
                // Keys already in label form, like '09h', are kept; a bare hour such as '9' is
                // padded to '09h'; anything else passes through and will match no label.
                if (trimmed.endsWith("h") && trimmed.length() <= 4) {
                    yield trimmed;
                }
                if (trimmed.matches("\\d{1,2}")) {
                    yield String.format("%02dh", Integer.parseInt(trimmed));
                }
                yield trimmed;
            }
            case DAY -> {
                // ::date::text => yyyy-MM-dd
                if (raw.length() >= 10 && raw.charAt(4) == '-') {
                    yield LocalDate.parse(raw.substring(0, 10))
                            .format(DateTimeFormatter.ofPattern("dd/MM"));
                }
                yield raw;
            }
            case MONTH -> raw;
        };
    }

    /**
     * Missing buckets become 0; a label that appears twice, as in HOUR ranges longer than 24
     * hours, gets the same value both times.
     */
    private List<Long> mapSeries(List<String> labels, Map<String, Long> data) {
        List<Long> out = new ArrayList<>(labels.size());
        for (String label : labels) {
            out.add(data.getOrDefault(label, 0L));
        }
        return out;
    }

    private List<Double> mapSeriesDouble(List<String> labels, Map<String, Double> data) {
        List<Double> out = new ArrayList<>(labels.size());
        for (String label : labels) {
            out.add(data.getOrDefault(label, 0.0));
        }
        return out;
    }

    /**
     * Parallel lists: the label at an index goes with the count at the same index.
     */
    private record GeoSlice(List<String> labels, List<Long> counts) {}

    private PaymentBreakdown paymentBreakdownByMethod(AdminDateRange range) {
        // Counts every payment per method but sums amounts only for SUCCEEDED ones. Methods are
        // ranked by that amount and then by count, and cut to 12 rows; a null method is shown as
        // 'INCONNU'.
        String sql = """
                SELECT COALESCE(ph.payment_method::text, 'INCONNU') AS lbl,
                       COUNT(*)::bigint AS c,
                       COALESCE(SUM(CASE WHEN ph.payment_status = 'SUCCEEDED' THEN ph.amount ELSE 0 END), 0) AS amt
                FROM payment_history ph
                WHERE ph.delete_at IS NULL
                  AND %s >= ?
                  AND %s < ?
                GROUP BY 1
                ORDER BY amt DESC, c DESC
                LIMIT 12
                """.formatted(PAYMENT_AT, PAYMENT_AT);
        return queryBreakdown(sql, range);
    }

    private PaymentBreakdown paymentBreakdownByStatus(AdminDateRange range) {
        // Unlike the method breakdown, the amount here sums payments of every status, and no row
        // limit applies; rows are ordered by count.
        String sql = """
                SELECT COALESCE(ph.payment_status::text, 'INCONNU') AS lbl,
                       COUNT(*)::bigint AS c,
                       COALESCE(SUM(ph.amount), 0) AS amt
                FROM payment_history ph
                WHERE ph.delete_at IS NULL
                  AND %s >= ?
                  AND %s < ?
                GROUP BY 1
                ORDER BY c DESC
                """.formatted(PAYMENT_AT, PAYMENT_AT);
        return queryBreakdown(sql, range);
    }

    /**
     * Reads lbl, c and amt from each row into three parallel lists, keeping the SQL row order.
     */
    private PaymentBreakdown queryBreakdown(String sql, AdminDateRange range) {
        List<String> labels = new ArrayList<>();
        List<Long> counts = new ArrayList<>();
        List<Double> amounts = new ArrayList<>();
        try {
            jdbcTemplate.query(sql,
                    ps -> {
                        ps.setObject(1, range.startInclusive());
                        ps.setObject(2, range.endExclusive());
                    },
                    (RowCallbackHandler) rs -> {
                        labels.add(rs.getString("lbl"));
                        counts.add(rs.getLong("c"));
                        amounts.add(rs.getDouble("amt"));
                    });
        } catch (Exception e) {
            log.warn("AdminAnalyticsService: répartition ignorée ({})", e.getMessage());
        }
        return new PaymentBreakdown(labels, counts, amounts);
    }

    /**
     * Three parallel lists with one entry per label; amounts are doubles read from the SQL sums.
     */
    private record PaymentBreakdown(List<String> labels, List<Long> counts, List<Double> amounts) {}
}
