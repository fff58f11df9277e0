/*
 * Builds a partner's dashboard figures with SQL through JdbcTemplate, always filtered by partner
 * id and, for period figures, by a half-open [start, end) range. Time series come from two sides
 * that must agree: Java generates the bucket labels for the range in UTC, SQL groups rows by a key
 * expression in the same format, and the grouped maps are then projected onto the labels. Status
 * and mode breakdowns are returned as three parallel lists. Each query catches its own exceptions,
 * logs a warning and falls back to zeros or empty lists, so one failing query does not fail the
 * whole dashboard.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminDateRange;
import com.pelralio.suite.store.admin.dto.PartnerCommissionPageAnalytics;
import com.pelralio.suite.store.admin.dto.PartnerDashboardSeries;
import com.pelralio.suite.store.admin.dto.PartnerPeriodFinance;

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
import org.springframework.stereotype.Service;

/**
 * Stats SQL ciblées sur les données du partenaire (paiements datés via COALESCE(ph.payment_date, ph.create_at)).
 * Les valeurs peuvent être à 0 si aucune donnée brute n'existe.
 */
@Slf4j
@Service
public class PartnerAnalyticsService {

    /**
     * The payment date falls back to the creation timestamp when it is null. The same expression
     * is used for the range filter and for the bucket key, so a payment is both selected and
     * bucketed by one instant.
     */
    private static final String PAYMENT_AT = "COALESCE(ph.payment_date, ph.create_at)";

    /**
     * The fragment ends inside the WHERE clause so callers can append further "AND ..." lines. Its
     * single placeholder, the partner id, is the first bound parameter. The callers' start and end
     * placeholders follow it, which is why every setter binds partner, start and end in that
     * order.
     */
    private static final String PARTNER_PAYMENT_JOIN = """
            FROM payment_history ph
            JOIN abonnement a ON ph.abonnement_id = a.id
            WHERE a.local_partner_id = ?
              AND a.delete_at IS NULL
              AND ph.delete_at IS NULL
            """;

    private final JdbcTemplate jdbcTemplate;

    public PartnerAnalyticsService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Each map is keyed by normalized bucket strings and then projected onto the label list, so
     * all four series have exactly one value per label. The client-mode breakdown is not limited
     * to the range, unlike the payment and commission breakdowns.
     */
    public PartnerDashboardSeries loadSeries(String partnerId, AdminDateRange range) {
        List<String> labels = buildBucketLabels(range);
        Map<String, Long> clients = clientsByBucket(partnerId, range);
        Map<String, Long> payCounts = paymentCountsByBucket(partnerId, range);
        Map<String, Double> payRevenue = paymentRevenueByBucket(partnerId, range);
        Map<String, Double> commissions = commissionsByBucket(partnerId, range);

        Breakdown payStatus = paymentStatusBreakdown(partnerId, range);
        Breakdown clientModes = clientModeBreakdown(partnerId);
        Breakdown commissionStatus = commissionStatusBreakdown(partnerId, range);

        // The record constructor is positional, so the argument order here must match its
        // declaration.
        return new PartnerDashboardSeries(
                labels,
                mapSeries(labels, clients),
                mapSeries(labels, payCounts),
                mapSeriesDouble(labels, payRevenue),
                mapSeriesDouble(labels, commissions),
                payStatus.labels(),
                payStatus.counts(),
                clientModes.labels(),
                clientModes.counts(),
                commissionStatus.labels(),
                commissionStatus.counts(),
                commissionStatus.amounts()
        );
    }

    /**
     * Aggregates one row per payment status in the range, then derives totals from the three
     * statuses it knows. Example: 8 SUCCEEDED rows summing 400 and 2 FAILED rows give total 10,
     * successRate 80.0 and average 50.0.
     */
    public PartnerPeriodFinance loadPeriodFinance(String partnerId, AdminDateRange range) {
        long succeeded = 0;
        long failed = 0;
        long pending = 0;
        double revenue = 0;
        double avg = 0;

        String sql = """
                SELECT ph.payment_status::text AS st,
                       COUNT(*)::bigint AS c,
                       COALESCE(SUM(ph.amount), 0)::double precision AS amt
                %s
                  AND %s >= ?
                  AND %s < ?
                GROUP BY 1
                """.formatted(PARTNER_PAYMENT_JOIN, PAYMENT_AT, PAYMENT_AT);

        // If this query fails, all status figures stay 0. The new-client count and commission sum
        // below still run as separate queries.
        try {
            List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql,
                    partnerId,
                    range.startInclusive(), range.endExclusive());
            for (Map<String, Object> row : rows) {
                // String.valueOf turns a null status into the text "null", which falls to the
                // default branch and is ignored.
                String status = String.valueOf(row.get("st"));
                long count = ((Number) row.get("c")).longValue();
                double amount = ((Number) row.get("amt")).doubleValue();
                switch (status) {
                    case "SUCCEEDED" -> {
                        // Only the SUCCEEDED row sets revenue. Amounts of failed or pending
                        // payments are not counted as revenue.
                        succeeded = count;
                        revenue = amount;
                    }
                    case "FAILED" -> failed = count;
                    case "PENDING" -> pending = count;
                    // Any other status is left out of every counter and so also out of the total
                    // used for the success rate.
                    default -> { }
                }
            }
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: finances période ignorées ({})", ex.getMessage());
        }

        long total = succeeded + failed + pending;
        // The guard avoids dividing by zero. With no succeeded payment the average stays 0.
        if (succeeded > 0) {
            avg = revenue / succeeded;
        }
        // Multiplying by 100.0 forces floating-point division, so 1 succeeded out of 3 gives about
        // 33.33 rather than 0.
        double successRate = total > 0 ? (succeeded * 100.0 / total) : 0;
        long newClients = countNewClients(partnerId, range);
        double commissions = sumCommissions(partnerId, range);

        return PartnerPeriodFinance.builder()
                .revenueTotal(revenue)
                .paymentsSucceeded(succeeded)
                .paymentsTotal(total)
                .paymentsFailed(failed)
                .paymentsPending(pending)
                .successRatePercent(successRate)
                .averageAmount(avg)
                .newClients(newClients)
                .commissionsGenerated(commissions)
                .build();
    }

    /**
     * Stats dédiées à la page Ristournes : période, encours, retraits.
     */
    public PartnerCommissionPageAnalytics loadCommissionPageAnalytics(String partnerId, AdminDateRange range) {
        // Generated and paid series share the same labels and are bucketed on e.create_at, so a
        // paid entry is placed by its creation time, not by when it was paid.
        List<String> labels = buildBucketLabels(range);
        Map<String, Double> generated = commissionsByBucket(partnerId, range);
        Map<String, Double> paid = commissionsPaidByBucket(partnerId, range);
        // The status and withdrawal breakdowns, the global stats and the withdrawal counts cover
        // all time. The period figures just below use the range.
        Breakdown statusAll = commissionStatusBreakdownAllTime(partnerId);
        Breakdown withdrawals = withdrawalBreakdown(partnerId);

        double periodGenerated = sumCommissions(partnerId, range);
        // A null status means no status filter, so this counts every commission entry in the
        // range.
        long periodCount = countCommissions(partnerId, range, null);
        double periodPaid = sumCommissionsByStatus(partnerId, range, "PAID");
        long periodPaidCount = countCommissions(partnerId, range, "PAID");

        GlobalCommissionStats global = loadGlobalCommissionStats(partnerId);
        WithdrawalCounts wCounts = loadWithdrawalCounts(partnerId);

        return new PartnerCommissionPageAnalytics(
                periodGenerated,
                periodCount,
                periodPaid,
                periodPaidCount,
                global.totalEntries(),
                global.avgCommission(),
                global.totalGenerated(),
                wCounts.approved(),
                wCounts.rejected(),
                wCounts.pending(),
                labels,
                mapSeriesDouble(labels, generated),
                mapSeriesDouble(labels, paid),
                statusAll.labels(),
                statusAll.counts(),
                statusAll.amounts(),
                withdrawals.labels(),
                withdrawals.counts(),
                withdrawals.amounts()
        );
    }

    /**
     * The optional status condition is appended after the text block's trailing newline, and its
     * argument is added last, so the args list stays in placeholder order.
     */
    private long countCommissions(String partnerId, AdminDateRange range, String statut) {
        StringBuilder sql = new StringBuilder("""
                SELECT COUNT(*)::bigint FROM partner_commission_entry e
                WHERE e.local_partner_id = ?
                  AND e.create_at >= ?
                  AND e.create_at < ?
                """);
        List<Object> args = new ArrayList<>();
        args.add(partnerId);
        args.add(range.startInclusive());
        args.add(range.endExclusive());
        if (statut != null && !statut.isBlank()) {
            sql.append(" AND e.statut = ?");
            args.add(statut);
        }
        try {
            // A plain COUNT always returns one row. The null check is a fallback so the method
            // still returns 0 rather than failing.
            Long n = jdbcTemplate.queryForObject(sql.toString(), Long.class, args.toArray());
            return n != null ? n : 0;
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: count commissions ignoré ({})", ex.getMessage());
            return 0;
        }
    }

    private double sumCommissionsByStatus(String partnerId, AdminDateRange range, String statut) {
        String sql = """
                SELECT COALESCE(SUM(e.montant), 0)::double precision
                FROM partner_commission_entry e
                WHERE e.local_partner_id = ?
                  AND e.statut = ?
                  AND e.create_at >= ?
                  AND e.create_at < ?
                """;
        try {
            Double sum = jdbcTemplate.queryForObject(sql, Double.class,
                    partnerId, statut, range.startInclusive(), range.endExclusive());
            return sum != null ? sum : 0;
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: somme commissions statut ignorée ({})", ex.getMessage());
            return 0;
        }
    }

    /**
     * Same query shape as commissionsByBucket, restricted to entries whose status is PAID.
     */
    private Map<String, Double> commissionsPaidByBucket(String partnerId, AdminDateRange range) {
        String keyExpr = bucketKeyExpr(range, "e.create_at");
        Map<String, Double> map = new HashMap<>();
        String sql = """
                SELECT %s AS bucket_key, COALESCE(SUM(e.montant), 0)::double precision AS s
                FROM partner_commission_entry e
                WHERE e.local_partner_id = ?
                  AND e.statut = 'PAID'
                  AND e.create_at >= ?
                  AND e.create_at < ?
                GROUP BY 1
                """.formatted(keyExpr);
        try {
            jdbcTemplate.query(sql, ps -> {
                ps.setString(1, partnerId);
                ps.setObject(2, range.startInclusive());
                ps.setObject(3, range.endExclusive());
            }, rs -> {
                // Rows whose key is null or blank are skipped. Non-null keys are rewritten into
                // the label format so the later lookup by label finds them.
                String key = normalizeBucketKey(range, rs.getString("bucket_key"));
                if (key != null) {
                    map.put(key, rs.getDouble("s"));
                }
            });
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: ristournes payées par bucket ignorées ({})", ex.getMessage());
        }
        return map;
    }

    /**
     * Ordered by summed amount, largest first. Entries with a null status are grouped under the
     * SQL sentinel INCONNU, which the translator passes through unchanged.
     */
    private Breakdown commissionStatusBreakdownAllTime(String partnerId) {
        String sql = """
                SELECT COALESCE(e.statut::text, 'INCONNU') AS lbl,
                       COUNT(*)::bigint AS c,
                       COALESCE(SUM(e.montant), 0)::double precision AS amt
                FROM partner_commission_entry e
                WHERE e.local_partner_id = ?
                GROUP BY 1
                ORDER BY amt DESC
                """;
        List<String> labels = new ArrayList<>();
        List<Long> counts = new ArrayList<>();
        List<Double> amounts = new ArrayList<>();
        try {
            // The lambda is a per-row callback. It appends to the three lists together, so index i
            // in each list describes the same status group.
            jdbcTemplate.query(sql, ps -> ps.setString(1, partnerId), rs -> {
                labels.add(translateCommissionStatus(rs.getString("lbl")));
                counts.add(rs.getLong("c"));
                amounts.add(rs.getDouble("amt"));
            });
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: répartition statuts ignorée ({})", ex.getMessage());
        }
        return new Breakdown(labels, counts, amounts);
    }

    /**
     * Unlike the commission breakdown, this one is ordered by row count, largest first. The amount
     * is the sum of montant_total per status.
     */
    private Breakdown withdrawalBreakdown(String partnerId) {
        String sql = """
                SELECT COALESCE(w.statut::text, 'INCONNU') AS lbl,
                       COUNT(*)::bigint AS c,
                       COALESCE(SUM(w.montant_total), 0)::double precision AS amt
                FROM partner_commission_withdrawal_request w
                WHERE w.local_partner_id = ?
                GROUP BY 1
                ORDER BY c DESC
                """;
        List<String> labels = new ArrayList<>();
        List<Long> counts = new ArrayList<>();
        List<Double> amounts = new ArrayList<>();
        try {
            jdbcTemplate.query(sql, ps -> ps.setString(1, partnerId), rs -> {
                labels.add(translateWithdrawalStatus(rs.getString("lbl")));
                counts.add(rs.getLong("c"));
                amounts.add(rs.getDouble("amt"));
            });
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: répartition retraits ignorée ({})", ex.getMessage());
        }
        return new Breakdown(labels, counts, amounts);
    }

    private GlobalCommissionStats loadGlobalCommissionStats(String partnerId) {
        try {
            // An aggregate without GROUP BY returns exactly one row even for a partner with no
            // entries, and COALESCE turns the empty SUM and AVG into 0.
            return jdbcTemplate.queryForObject("""
                    SELECT COUNT(*)::bigint AS cnt,
                           COALESCE(SUM(e.montant), 0)::double precision AS total,
                           COALESCE(AVG(e.montant), 0)::double precision AS avg
                    FROM partner_commission_entry e
                    WHERE e.local_partner_id = ?
                    """,
                    (rs, rowNum) -> new GlobalCommissionStats(
                            rs.getLong("cnt"),
                            rs.getDouble("total"),
                            rs.getDouble("avg")
                    ),
                    partnerId
            );
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: stats globales ignorées ({})", ex.getMessage());
            return new GlobalCommissionStats(0, 0, 0);
        }
    }

    /**
     * Counts withdrawal requests per status over all time. Statuses other than the three tracked
     * ones, such as CANCELLED, are read but dropped.
     */
    private WithdrawalCounts loadWithdrawalCounts(String partnerId) {
        long approved = 0;
        long rejected = 0;
        long pending = 0;
        try {
            List<Map<String, Object>> rows = jdbcTemplate.queryForList("""
                    SELECT w.statut::text AS st, COUNT(*)::bigint AS c
                    FROM partner_commission_withdrawal_request w
                    WHERE w.local_partner_id = ?
                    GROUP BY 1
                    """, partnerId);
            for (Map<String, Object> row : rows) {
                String st = String.valueOf(row.get("st"));
                long c = ((Number) row.get("c")).longValue();
                switch (st) {
                    case "APPROVED" -> approved = c;
                    case "REJECTED" -> rejected = c;
                    case "PENDING" -> pending = c;
                    default -> { }
                }
            }
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: counts retraits ignorés ({})", ex.getMessage());
        }
        return new WithdrawalCounts(approved, rejected, pending);
    }

    /**
     * Known codes get a French label. Any other code is returned as is, and a null becomes
     * "Inconnu".
     */
    private static String translateWithdrawalStatus(String raw) {
        if (raw == null) {
            return "Inconnu";
        }
        return switch (raw) {
            case "PENDING" -> "En attente";
            case "APPROVED" -> "Approuvée";
            case "REJECTED" -> "Refusée";
            case "CANCELLED" -> "Annulée";
            default -> raw;
        };
    }

    /**
     * Holds the all-time commission count, sum and average for one partner. All three are 0 when
     * the query fails.
     */
    private record GlobalCommissionStats(long totalEntries, double totalGenerated, double avgCommission) {
    }

    private record WithdrawalCounts(long approved, long rejected, long pending) {
    }

    /**
     * New clients are structures created in the range whose subscription and structure rows are
     * both not soft-deleted.
     */
    private long countNewClients(String partnerId, AdminDateRange range) {
        String sql = """
                SELECT COUNT(*)::bigint
                FROM structure s
                JOIN abonnement a ON a.id = s.abonnement_id AND a.delete_at IS NULL
                WHERE a.local_partner_id = ?
                  AND s.delete_at IS NULL
                  AND s.create_at >= ?
                  AND s.create_at < ?
                """;
        try {
            Long count = jdbcTemplate.queryForObject(sql, Long.class,
                    partnerId, range.startInclusive(), range.endExclusive());
            return count != null ? count : 0;
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: nouveaux clients ignorés ({})", ex.getMessage());
            return 0;
        }
    }

    /**
     * Uses the same filter as the commission series, so this gives the period total across every
     * status.
     */
    private double sumCommissions(String partnerId, AdminDateRange range) {
        String sql = """
                SELECT COALESCE(SUM(e.montant), 0)::double precision
                FROM partner_commission_entry e
                WHERE e.local_partner_id = ?
                  AND e.create_at >= ?
                  AND e.create_at < ?
                """;
        try {
            Double sum = jdbcTemplate.queryForObject(sql, Double.class,
                    partnerId, range.startInclusive(), range.endExclusive());
            return sum != null ? sum : 0;
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: commissions période ignorées ({})", ex.getMessage());
            return 0;
        }
    }

    /**
     * Buckets on the structure's creation time. The shared helper binds partner, start and end in
     * the order of the three placeholders.
     */
    private Map<String, Long> clientsByBucket(String partnerId, AdminDateRange range) {
        String keyExpr = bucketKeyExpr(range, "s.create_at");
        String sql = """
                SELECT %s AS bucket_key, COUNT(*)::bigint AS c
                FROM structure s
                JOIN abonnement a ON a.id = s.abonnement_id AND a.delete_at IS NULL
                WHERE a.local_partner_id = ?
                  AND s.delete_at IS NULL
                  AND s.create_at >= ?
                  AND s.create_at < ?
                GROUP BY 1
                """.formatted(keyExpr);
        return queryBucketCounts(sql, partnerId, range);
    }

    /**
     * Only succeeded payments are counted here, while the status breakdown counts every status.
     */
    private Map<String, Long> paymentCountsByBucket(String partnerId, AdminDateRange range) {
        String keyExpr = bucketKeyExpr(range, PAYMENT_AT);
        String sql = """
                SELECT %s AS bucket_key, COUNT(*)::bigint AS c
                %s
                  AND ph.payment_status = 'SUCCEEDED'
                  AND %s >= ?
                  AND %s < ?
                GROUP BY 1
                """.formatted(keyExpr, PARTNER_PAYMENT_JOIN, PAYMENT_AT, PAYMENT_AT);
        return queryBucketCounts(sql, partnerId, range);
    }

    private Map<String, Double> paymentRevenueByBucket(String partnerId, AdminDateRange range) {
        String keyExpr = bucketKeyExpr(range, PAYMENT_AT);
        Map<String, Double> map = new HashMap<>();
        String sql = """
                SELECT %s AS bucket_key, COALESCE(SUM(ph.amount), 0)::double precision AS s
                %s
                  AND ph.payment_status = 'SUCCEEDED'
                  AND %s >= ?
                  AND %s < ?
                GROUP BY 1
                """.formatted(keyExpr, PARTNER_PAYMENT_JOIN, PAYMENT_AT, PAYMENT_AT);
        // Bound in the fragment's order: partner id first, then the range bounds.
        try {
            jdbcTemplate.query(sql, ps -> {
                ps.setString(1, partnerId);
                ps.setObject(2, range.startInclusive());
                ps.setObject(3, range.endExclusive());
            }, rs -> {
                String key = normalizeBucketKey(range, rs.getString("bucket_key"));
                if (key != null) {
                    map.put(key, rs.getDouble("s"));
                }
            });
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: revenus par bucket ignorés ({})", ex.getMessage());
        }
        return map;
    }

    /**
     * Commission entries of every status are summed per bucket of their creation time.
     */
    private Map<String, Double> commissionsByBucket(String partnerId, AdminDateRange range) {
        String keyExpr = bucketKeyExpr(range, "e.create_at");
        Map<String, Double> map = new HashMap<>();
        String sql = """
                SELECT %s AS bucket_key, COALESCE(SUM(e.montant), 0)::double precision AS s
                FROM partner_commission_entry e
                WHERE e.local_partner_id = ?
                  AND e.create_at >= ?
                  AND e.create_at < ?
                GROUP BY 1
                """.formatted(keyExpr);
        try {
            jdbcTemplate.query(sql, ps -> {
                ps.setString(1, partnerId);
                ps.setObject(2, range.startInclusive());
                ps.setObject(3, range.endExclusive());
            }, rs -> {
                String key = normalizeBucketKey(range, rs.getString("bucket_key"));
                if (key != null) {
                    map.put(key, rs.getDouble("s"));
                }
            });
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: ristournes par bucket ignorées ({})", ex.getMessage());
        }
        return map;
    }

    /**
     * The boolean selects the payment-status translation for the labels.
     */
    private Breakdown paymentStatusBreakdown(String partnerId, AdminDateRange range) {
        String sql = """
                SELECT COALESCE(ph.payment_status::text, 'INCONNU') AS lbl,
                       COUNT(*)::bigint AS c,
                       COALESCE(SUM(ph.amount), 0)::double precision AS amt
                %s
                  AND %s >= ?
                  AND %s < ?
                GROUP BY 1
                ORDER BY c DESC
                """.formatted(PARTNER_PAYMENT_JOIN, PAYMENT_AT, PAYMENT_AT);
        return queryBreakdown(sql, partnerId, range, true);
    }

    /**
     * This query has no amounts and no range. Each row gets a 0.0 amount so the three lists stay
     * the same length for the Breakdown record.
     */
    private Breakdown clientModeBreakdown(String partnerId) {
        List<String> labels = new ArrayList<>();
        List<Long> counts = new ArrayList<>();
        List<Double> amounts = new ArrayList<>();
        String sql = """
                SELECT COALESCE(a.subscription_mode::text, 'INCONNU') AS lbl,
                       COUNT(*)::bigint AS c
                FROM structure s
                JOIN abonnement a ON a.id = s.abonnement_id AND a.delete_at IS NULL
                WHERE a.local_partner_id = ?
                  AND s.delete_at IS NULL
                GROUP BY 1
                ORDER BY c DESC
                """;
        try {
            jdbcTemplate.query(sql, ps -> ps.setString(1, partnerId), rs -> {
                labels.add(translateSubscriptionMode(rs.getString("lbl")));
                counts.add(rs.getLong("c"));
                amounts.add(0.0);
            });
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: modes clients ignorés ({})", ex.getMessage());
        }
        return new Breakdown(labels, counts, amounts);
    }

    /**
     * The boolean selects the commission-status translation for the labels.
     */
    private Breakdown commissionStatusBreakdown(String partnerId, AdminDateRange range) {
        String sql = """
                SELECT COALESCE(e.statut::text, 'INCONNU') AS lbl,
                       COUNT(*)::bigint AS c,
                       COALESCE(SUM(e.montant), 0)::double precision AS amt
                FROM partner_commission_entry e
                WHERE e.local_partner_id = ?
                  AND e.create_at >= ?
                  AND e.create_at < ?
                GROUP BY 1
                ORDER BY c DESC
                """;
        return queryBreakdown(sql, partnerId, range, false);
    }

    /**
     * The SQL must expose lbl, c and amt columns and have exactly three placeholders: partner,
     * start and end. The flag chooses which translation is applied to each label.
     */
    private Breakdown queryBreakdown(String sql, String partnerId, AdminDateRange range, boolean translatePaymentStatus) {
        List<String> labels = new ArrayList<>();
        List<Long> counts = new ArrayList<>();
        List<Double> amounts = new ArrayList<>();
        try {
            jdbcTemplate.query(sql, ps -> {
                ps.setString(1, partnerId);
                ps.setObject(2, range.startInclusive());
                ps.setObject(3, range.endExclusive());
            }, rs -> {
                String lbl = rs.getString("lbl");
                if (translatePaymentStatus) {
                    lbl = translatePaymentStatus(lbl);
                } else {
                    lbl = translateCommissionStatus(lbl);
                }
                labels.add(lbl);
                counts.add(rs.getLong("c"));
                amounts.add(rs.getDouble("amt"));
            });
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: répartition ignorée ({})", ex.getMessage());
        }
        return new Breakdown(labels, counts, amounts);
    }

    /**
     * The SQL must expose bucket_key and c. If two rows normalize to the same key, the later row
     * overwrites the earlier one in the map.
     */
    private Map<String, Long> queryBucketCounts(String sql, String partnerId, AdminDateRange range) {
        Map<String, Long> map = new HashMap<>();
        try {
            jdbcTemplate.query(sql, ps -> {
                ps.setString(1, partnerId);
                ps.setObject(2, range.startInclusive());
                ps.setObject(3, range.endExclusive());
            }, rs -> {
                String key = normalizeBucketKey(range, rs.getString("bucket_key"));
                if (key != null) {
                    map.put(key, rs.getLong("c"));
                }
            });
        } catch (Exception ex) {
            log.warn("PartnerAnalyticsService: série ignorée ({})", ex.getMessage());
        }
        return map;
    }

    /**
     * Labels are generated in UTC to match the SQL bucket keys. For DAY, subtracting one
     * nanosecond before taking the date stops an end at exact midnight from adding an empty extra
     * day. Example: midnight of day 1 to midnight of day 4 gives endDate day 4 and labels for days
     * 1 to 3. An end of 10:00 on day 4 gives endDate day 5 and includes day 4.
     */
    private List<String> buildBucketLabels(AdminDateRange range) {
        List<String> labels = new ArrayList<>();
        LocalDate startDate = range.startInclusive().withOffsetSameInstant(ZoneOffset.UTC).toLocalDate();
        LocalDate endDate = range.endExclusive().withOffsetSameInstant(ZoneOffset.UTC)
                .minusNanos(1).toLocalDate().plusDays(1);
        switch (range.bucket()) {
            case HOUR -> {
                // The cursor keeps any minutes of the start time, but only the hour is formatted.
                // A 24-hour range starting at 00:00 yields 00h through 23h.
                for (OffsetDateTime cursor = range.startInclusive().withOffsetSameInstant(ZoneOffset.UTC);
                     cursor.isBefore(range.endExclusive());
                     cursor = cursor.plusHours(1)) {
                    labels.add(cursor.format(DateTimeFormatter.ofPattern("HH'h'")));
                }
            }
            case DAY -> {
                for (LocalDate d = startDate; d.isBefore(endDate); d = d.plusDays(1)) {
                    labels.add(d.format(DateTimeFormatter.ofPattern("dd/MM")));
                }
            }
            case MONTH -> {
                YearMonth start = YearMonth.from(startDate);
                // endDate is exclusive, so stepping back one day gives the month of the last
                // covered day. A range ending at midnight on the 1st does not add that month.
                YearMonth end = YearMonth.from(endDate.minusDays(1));
                // The month loop is inclusive of the end month because it uses !isAfter.
                for (YearMonth ym = start; !ym.isAfter(end); ym = ym.plusMonths(1)) {
                    labels.add(ym.format(DateTimeFormatter.ofPattern("MM/yyyy")));
                }
            }
        }
        return labels;
    }

    /**
     * Every bucket key is computed in UTC, the same zone buildBucketLabels works in, so rows land
     * in keys that match the labels.
     */
    private String bucketKeyExpr(AdminDateRange range, String timestampSql) {
        // The three bucket values each map to a key shape: HOUR keys look like 07h, DAY keys are
        // ISO yyyy-MM-dd text that normalizeBucketKey later reformats, and MONTH keys are meant to
        // match the MM/yyyy labels directly.
        return switch (range.bucket()) {
            case HOUR -> "to_char((" + timestampSql + ") AT TIME ZONE 'UTC', 'HH24\"h\"')";
            case DAY -> "(" + timestampSql + " AT TIME ZONE 'UTC')::date::text";
            case MONTH -> "to_char(date_trunc('month', (" + timestampSql + ") AT TIME ZONE 'UTC'), 'MM/yyyy')";
        };
    }

    /**
     * Converts raw SQL keys into the label format, or returns null for empty keys so callers skip
     * them.
     */
    private String normalizeBucketKey(AdminDateRange range, String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return switch (range.bucket()) {
            case HOUR -> {
                String trimmed = raw.trim();
                // A value like 07h is already in label form and is kept.
                if (trimmed.endsWith("h") && trimmed.length() <= 4) {
                    yield trimmed;
                }
                // A bare hour number is padded, so 7 becomes 07h.
                if (trimmed.matches("\\d{1,2}")) {
                    yield "%02dh".formatted(Integer.parseInt(trimmed));
                }
                yield trimmed;
            }
            case DAY -> {
                // An ISO date is reparsed and shown as day/month, so day 5 of month 3 becomes
                // 05/03, matching the DAY labels.
                if (raw.length() >= 10 && raw.charAt(4) == '-') {
                    yield LocalDate.parse(raw.substring(0, 10)).format(DateTimeFormatter.ofPattern("dd/MM"));
                }
                yield raw;
            }
            // Month keys are used as returned, so the SQL format must produce the same text as the
            // Java MM/yyyy labels.
            case MONTH -> raw;
        };
    }

    /**
     * Walks the labels in order, so the output has one value per label. A bucket with no row
     * becomes 0, and map keys that match no label are dropped.
     */
    private List<Long> mapSeries(List<String> labels, Map<String, Long> data) {
        List<Long> out = new ArrayList<>(labels.size());
        for (String label : labels) {
            out.add(data.getOrDefault(label, 0L));
        }
        return out;
    }

    /**
     * Same alignment as mapSeries, with 0.0 for buckets that have no row.
     */
    private List<Double> mapSeriesDouble(List<String> labels, Map<String, Double> data) {
        List<Double> out = new ArrayList<>(labels.size());
        for (String label : labels) {
            out.add(data.getOrDefault(label, 0.0));
        }
        return out;
    }

    /**
     * Null becomes "Inconnu". Unknown codes, including the SQL sentinel INCONNU, are returned
     * unchanged.
     */
    private static String translatePaymentStatus(String raw) {
        if (raw == null) {
            return "Inconnu";
        }
        return switch (raw) {
            case "SUCCEEDED" -> "Réussi";
            case "PENDING" -> "En attente";
            case "FAILED" -> "Échoué";
            default -> raw;
        };
    }

    /**
     * Covers the four commission statuses this code knows. Any other value, including INCONNU,
     * passes through as is.
     */
    private static String translateCommissionStatus(String raw) {
        if (raw == null) {
            return "Inconnu";
        }
        return switch (raw) {
            case "DUE" -> "À payer";
            case "WITHDRAWAL_PENDING" -> "Retrait en cours";
            case "PAID" -> "Payée";
            case "CANCELLED" -> "Annulée";
            default -> raw;
        };
    }

    private static String translateSubscriptionMode(String raw) {
        // Both a null and the SQL sentinel INCONNU count as an unset mode. Other modes are shown
        // with underscores replaced by spaces, so MONTHLY_PLAN becomes "MONTHLY PLAN".
        if (raw == null || "INCONNU".equals(raw)) {
            return "Non renseigné";
        }
        return raw.replace('_', ' ');
    }

    /**
     * Three parallel lists where index i in each one describes the same group. The builders always
     * append to all three together to keep them aligned.
     */
    private record Breakdown(List<String> labels, List<Long> counts, List<Double> amounts) {
    }
}
