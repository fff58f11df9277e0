/*
 * Computes subscription counts for the admin list header and chart datasets, using SQL aggregates
 * run through JdbcTemplate. buildWhere turns the list filters into one WHERE fragment plus its
 * positional arguments. loadStats and loadAnalytics build that filter once and paste it into each
 * of their queries, so every figure reflects the same selection. Each query must bind its
 * arguments in the order its placeholders appear in the SQL text. Each call to buildWhere or
 * either public method reads the clock again, so "now" can differ slightly between queries.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.config.AdminStructureActivityProperties;
import com.pelralio.suite.store.admin.dto.AdminAbonnementAnalytics;
import com.pelralio.suite.store.admin.dto.AdminAbonnementListStats;
import com.pelralio.suite.store.admin.support.AdminAbonnementFilterSupport;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

/**
 * Agrégats SQL pour liste / analytics abonnements.
 */
@Service
public class AdminAbonnementStatsService {

    private final JdbcTemplate jdbcTemplate;
    /**
     * Supplies the online threshold in hours, which sets the cutoff for the stale-structure
     * filter.
     */
    private final AdminStructureActivityProperties structureActivityProperties;

    public AdminAbonnementStatsService(
            JdbcTemplate jdbcTemplate,
            AdminStructureActivityProperties structureActivityProperties) {
        this.jdbcTemplate = jdbcTemplate;
        this.structureActivityProperties = structureActivityProperties;
    }

    /**
     * Agrégats filtrés (filtre structures inactives inclus).
     */
    public AdminAbonnementListStats loadStats(
            String qRaw,
            String filterStatus,
            String filterMode,
            Boolean staleStruct72h,
            String filterPartner) {
        // Built once and reused, so the totals, structure count and status figures share one
        // selection.
        FilterSql fs = buildWhere(qRaw, filterStatus, filterMode, staleStruct72h, filterPartner);

        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        OffsetDateTime in7 = now.plusDays(7);

        // The four timestamps go first because their placeholders sit in the SELECT's FILTER
        // clauses, before the WHERE placeholders. If fs.args() were added first, every binding
        // would shift. now is bound three times, once each for actifs, expires and the lower bound
        // of exp7. in7 is the upper bound of exp7. For example, an expiry three days ahead counts
        // in actifs and exp7 but not in expires.
        List<Object> statsArgs = new ArrayList<>();
        statsArgs.add(Timestamp.from(now.toInstant()));
        statsArgs.add(Timestamp.from(now.toInstant()));
        statsArgs.add(Timestamp.from(now.toInstant()));
        statsArgs.add(Timestamp.from(in7.toInstant()));
        statsArgs.addAll(fs.args());

        // The structure count and stale count are left at zero here and filled in by the final
        // constructor call.
        AdminAbonnementListStats base = jdbcTemplate.queryForObject(
                """
                        SELECT
                          COUNT(*) AS total,
                          COUNT(*) FILTER (WHERE a.expire_at IS NULL OR a.expire_at > ?) AS actifs,
                          COUNT(*) FILTER (WHERE a.expire_at IS NOT NULL AND a.expire_at <= ?) AS expires,
                          COUNT(*) FILTER (WHERE a.expire_at IS NOT NULL AND a.expire_at > ? AND a.expire_at <= ?) AS exp7
                        FROM abonnement a WHERE %s
                        """.formatted(fs.whereSql()),
                (rs, rowNum) -> new AdminAbonnementListStats(
                        rs.getLong("total"),
                        rs.getLong("actifs"),
                        rs.getLong("expires"),
                        rs.getLong("exp7"),
                        0L,
                        0L),
                statsArgs.toArray());

        List<Object> structArgs = new ArrayList<>(fs.args());
        // Counts live structures whose subscription passes the filter. Because the subscription is
        // joined under the alias a, the shared WHERE fragment applies unchanged.
        Long structures = jdbcTemplate.queryForObject(
                """
                        SELECT COUNT(*) FROM structure s
                        JOIN abonnement a ON a.id = s.abonnement_id AND a.delete_at IS NULL
                        WHERE s.delete_at IS NULL AND %s
                        """.formatted(fs.whereSql()),
                Long.class,
                structArgs.toArray());

        // A null result from the count is treated as zero.
        long structCount = structures != null ? structures : 0L;
        long stale;
        // When the stale filter is already active, every counted subscription is stale, so the
        // total is reused and no extra query runs.
        if (Boolean.TRUE.equals(staleStruct72h)) {
            stale = base.totalAbonnements();
        } else {
            // Otherwise the filter is rebuilt with the stale flag forced to true and every other
            // filter kept. The stale figure is therefore the stale subset of the current
            // selection.
            FilterSql staleFs = buildWhere(qRaw, filterStatus, filterMode, true, filterPartner);
            Long n = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM abonnement a WHERE " + staleFs.whereSql(),
                    Long.class,
                    staleFs.args().toArray());
            stale = n != null ? n : 0L;
        }

        return new AdminAbonnementListStats(
                base.totalAbonnements(),
                base.actifs(),
                base.expires(),
                base.expiringWithin7Days(),
                structCount,
                stale);
    }

    /**
     * Données pour les graphiques (mêmes filtres que la liste).
     * La répartition par statut distingue toujours actif et échu, en plus des filtres.
     */
    public AdminAbonnementAnalytics loadAnalytics(
            String qRaw,
            String filterStatus,
            String filterMode,
            Boolean staleStruct72h,
            String filterPartner) {
        FilterSql fs = buildWhere(qRaw, filterStatus, filterMode, staleStruct72h, filterPartner);

        List<String> modeLabels = new ArrayList<>();
        List<Long> modeCounts = new ArrayList<>();
        // Rows arrive sorted by count, highest first. Labels and counts are appended in step, so
        // index i of one list matches index i of the other.
        jdbcTemplate.query(
                """
                        SELECT a.subscription_mode AS mode, COUNT(*) AS cnt
                        FROM abonnement a WHERE %s
                        GROUP BY 1 ORDER BY cnt DESC
                        """.formatted(fs.whereSql()),
                (RowCallbackHandler) rs -> {
                    modeLabels.add(labelMode(rs.getString("mode")));
                    modeCounts.add(rs.getLong("cnt"));
                },
                fs.args().toArray());

        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // The status labels are fixed, and statusCounts is built in the same order. Because these
        // conditions are ANDed onto the status filter, choosing ACTIVE makes the expired count
        // zero.
        List<String> statusLabels = List.of("Actif", "Expiré ou inactif");
        // The extra condition follows the filter's WHERE text, so its timestamp must bind after
        // fs.args(). countWithExtra keeps that order.
        long actifs =
                countWithExtra(fs, " AND (a.expire_at IS NULL OR a.expire_at > ?)", List.of(Timestamp.from(now.toInstant())));
        long expires = countWithExtra(
                fs, " AND a.expire_at IS NOT NULL AND a.expire_at <= ?", List.of(Timestamp.from(now.toInstant())));
        List<Long> statusCounts = List.of(actifs, expires);

        List<String> countryLabels = new ArrayList<>();
        List<Long> countryCounts = new ArrayList<>();
        // Null or blank countries are grouped as 'Non renseigné'. Trimming merges values that
        // differ only by surrounding spaces. Only the top 15 rows come back, so the counts can add
        // up to less than the number of structures.
        jdbcTemplate.query(
                """
                        SELECT CASE WHEN s.pays IS NULL OR TRIM(s.pays) = '' THEN 'Non renseigné'
                                    ELSE TRIM(s.pays) END AS lbl,
                               COUNT(*) AS cnt
                        FROM abonnement a
                        JOIN structure s ON s.abonnement_id = a.id AND s.delete_at IS NULL
                        WHERE %s
                        GROUP BY 1 ORDER BY cnt DESC LIMIT 15
                        """.formatted(fs.whereSql()),
                (RowCallbackHandler) rs -> {
                    countryLabels.add(rs.getString("lbl"));
                    countryCounts.add(rs.getLong("cnt"));
                },
                fs.args().toArray());

        List<String> cityLabels = new ArrayList<>();
        List<Long> cityCounts = new ArrayList<>();
        // Grouped the same way as countries, but by city, and also limited to 15 rows.
        jdbcTemplate.query(
                """
                        SELECT CASE WHEN s.ville IS NULL OR TRIM(s.ville) = '' THEN 'Non renseigné'
                                    ELSE TRIM(s.ville) END AS lbl,
                               COUNT(*) AS cnt
                        FROM abonnement a
                        JOIN structure s ON s.abonnement_id = a.id AND s.delete_at IS NULL
                        WHERE %s
                        GROUP BY 1 ORDER BY cnt DESC LIMIT 15
                        """.formatted(fs.whereSql()),
                (RowCallbackHandler) rs -> {
                    cityLabels.add(rs.getString("lbl"));
                    cityCounts.add(rs.getLong("cnt"));
                },
                fs.args().toArray());

        return new AdminAbonnementAnalytics(
                modeLabels,
                modeCounts,
                statusLabels,
                statusCounts,
                countryLabels,
                countryCounts,
                cityLabels,
                cityCounts);
    }

    /**
     * The extra clause must begin with " AND" because it is concatenated directly after the
     * filter. The arguments are the filter's followed by extraArgs, which matches the placeholder
     * order in the SQL text.
     */
    private long countWithExtra(FilterSql fs, String extra, List<Object> extraArgs) {
        List<Object> args = new ArrayList<>(fs.args());
        args.addAll(extraArgs);
        Long n = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM abonnement a WHERE " + fs.whereSql() + extra,
                Long.class,
                args.toArray());
        return n != null ? n : 0L;
    }

    /**
     * whereSql holds exactly as many placeholders as args has entries, in the same order.
     */
    private record FilterSql(String whereSql, List<Object> args) {}

    /**
     * Starts from subscriptions that are not deleted. Each optional filter appends an AND clause
     * and, in the same step, the arguments for its placeholders.
     */
    private FilterSql buildWhere(
            String qRaw,
            String filterStatus,
            String filterMode,
            Boolean staleStruct72h,
            String filterPartner) {
        // The cutoff is now minus the configured hours, so a 72-hour setting gives a point three
        // days earlier. It is used only when the stale filter is on.
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        int thresholdH = structureActivityProperties.getOnlineThresholdHours();
        OffsetDateTime activityThreshold = now.minusHours(thresholdH);

        StringBuilder where = new StringBuilder("a.delete_at IS NULL");
        List<Object> args = new ArrayList<>();

        // Case-insensitive substring search on licence key or API object id. The same pattern is
        // bound to both placeholders.
        if (qRaw != null && !qRaw.isBlank()) {
            where.append(" AND (LOWER(a.licence_key) LIKE ? OR LOWER(a.api_objet_id) LIKE ?)");
            String qp = "%" + qRaw.trim().toLowerCase() + "%";
            args.add(qp);
            args.add(qp);
        }

        // A null status becomes empty and falls to default, which applies no filter; unrecognised
        // values do the same. INACTIVE and EXPIRED share one clause.
        String status = filterStatus != null ? filterStatus.trim().toUpperCase() : "";
        switch (status) {
            case "ACTIVE" -> {
                where.append(" AND (a.expire_at IS NULL OR a.expire_at > ?)");
                args.add(Timestamp.from(now.toInstant()));
            }
            case "INACTIVE", "EXPIRED" -> {
                where.append(" AND (a.expire_at IS NOT NULL AND a.expire_at <= ?)");
                args.add(Timestamp.from(now.toInstant()));
            }
            default -> {
                /* toutes */
            }
        }

        // Any non-empty value is uppercased and compared as is, so an unknown mode still filters
        // and can match nothing.
        String mode = filterMode != null ? filterMode.trim().toUpperCase() : "";
        if (!mode.isEmpty()) {
            where.append(" AND a.subscription_mode = ?");
            args.add(mode);
        }

        // Wrapped in parentheses because the fragment has its own AND. It contributes one
        // placeholder, for the activity cutoff.
        if (Boolean.TRUE.equals(staleStruct72h)) {
            where.append(" AND (")
                    .append(STALE_STRUCTURES_SQL)
                    .append(")");
            args.add(Timestamp.from(activityThreshold.toInstant()));
        }

        // Receives the same builder and argument list, after every clause above has been added.
        AdminAbonnementFilterSupport.appendAbonnementPartnerFilter(where, args, filterPartner);

        return new FilterSql(where.toString(), args);
    }

    /**
     * Matches a subscription that has at least one live structure and no live structure active
     * since the cutoff. A structure's activity is the later of its newest invoice and its newest
     * user login. Missing values fall back to the epoch, so a structure with neither counts as
     * inactive. Example: with a 72-hour cutoff, a last login five days ago and no invoice is older
     * than the cutoff.
     */
    private static final String STALE_STRUCTURES_SQL =
            """
            EXISTS (SELECT 1 FROM structure s WHERE s.abonnement_id = a.id AND s.delete_at IS NULL)
            AND NOT EXISTS (
              SELECT 1 FROM structure s
              WHERE s.abonnement_id = a.id AND s.delete_at IS NULL
              AND GREATEST(
                COALESCE((SELECT MAX(f.create_at) FROM facture f WHERE f.structure_id = s.id AND f.delete_at IS NULL),
                         TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00'),
                COALESCE((SELECT MAX(u.last_connected_at) FROM user_account u WHERE u.structure_id = s.id AND u.delete_at IS NULL),
                         TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00')
              ) >= ?
            )
            """;

    /**
     * Copies base before appending, so the caller's list is left unchanged. Because List.of is
     * used, a null element in tail throws.
     */
    private static Object[] mergeArgs(List<Object> base, Object... tail) {
        List<Object> all = new ArrayList<>(base);
        all.addAll(List.of(tail));
        return all.toArray();
    }

    /**
     * Null or blank values show as a dash. Otherwise the trimmed value is matched exactly, case
     * included, against an enum constant name to get its display label. An unknown value is
     * returned raw rather than breaking the chart.
     */
    private static String labelMode(String raw) {
        if (raw == null || raw.isBlank()) {
            return "—";
        }
        try {
            return SubscriptionMode.valueOf(raw.trim()).getLabel();
        } catch (IllegalArgumentException e) {
            return raw;
        }
    }
}
