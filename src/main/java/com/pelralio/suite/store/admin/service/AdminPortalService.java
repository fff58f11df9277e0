/*
 * Gathers read-only figures for the admin portal: global counters and invoice totals for a date
 * range, payment success and revenue aggregates, a description of the sync setup, per-structure
 * sync health and row counts for every public table. It mixes repository calls with raw PostgreSQL
 * queries run through JdbcTemplate. Date ranges are half-open, with the start included and the end
 * excluded. The raw-SQL helpers catch any exception and answer with zeros, an empty list or bare
 * fallback rows, so the portal still gets figures when a query fails.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminDashboardStats;
import com.pelralio.suite.store.admin.dto.AdminDateRange;
import com.pelralio.suite.store.admin.dto.AdminStructureSyncRow;
import com.pelralio.suite.store.admin.dto.AdminSubscriptionFinanceStats;
import com.pelralio.suite.store.admin.dto.AdminSyncOverview;
import com.pelralio.suite.store.admin.dto.TableStatRow;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

@Service
public class AdminPortalService {

    /**
     * A payment is dated by payment_date when it is set, otherwise by its creation time, and the
     * same expression is used for both range bounds.
     */
    private static final String PAYMENT_AT = "COALESCE(ph.payment_date, ph.create_at)";
    /**
     * Une structure est considérée « active » si pull ET push ont eu lieu dans cette fenêtre.
     */
    public static final int STRUCTURE_SYNC_ACTIVE_WINDOW_HOURS = 24;
    private final UserAccountRepository userAccountRepository;
    private final StructureRepository structureRepository;
    private final AbonnementRepository abonnementRepository;
    private final FactureRepository factureRepository;
    private final DataSource dataSource;
    private final JdbcTemplate jdbcTemplate;
    private final Environment environment;
    private final RemoteApiProxyService remoteApiProxyService;

    public AdminPortalService(UserAccountRepository userAccountRepository,
                              StructureRepository structureRepository,
                              AbonnementRepository abonnementRepository,
                              FactureRepository factureRepository,
                              DataSource dataSource,
                              JdbcTemplate jdbcTemplate,
                              Environment environment,
                              RemoteApiProxyService remoteApiProxyService) {
        this.userAccountRepository = userAccountRepository;
        this.structureRepository = structureRepository;
        this.abonnementRepository = abonnementRepository;
        this.factureRepository = factureRepository;
        this.dataSource = dataSource;
        this.jdbcTemplate = jdbcTemplate;
        this.environment = environment;
        this.remoteApiProxyService = remoteApiProxyService;
    }

    /**
     * One UTC "now" feeds both the expiring-subscription window and the returned timestamp. That
     * window is always the next seven days, whatever range is asked for: with now at noon on the
     * 1st, it covers subscriptions expiring between then and noon on the 8th.
     */
    public AdminDashboardStats loadDashboardStats(AdminDateRange range) {
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        long users = userAccountRepository.countByDeleteAtIsNull();
        long structures = structureRepository.countByDeleteAtIsNull();
        long abos = abonnementRepository.countByDeleteAtIsNull();
        long newAbos = abonnementRepository.countCreatedBetween(range.startInclusive(), range.endExclusive());
        long expiring = abonnementRepository.countExpiringBetween(now, now.plusDays(7));
        long newStructures = countCreatedBetween("structure", range);
        long newUsers = countCreatedBetween("user_account", range);
        FacturePeriodAgg factures = loadFactureAgg(range);

        // The database check reports UP when the connection validates within 3 seconds and UNKNOWN
        // when it does not. When opening or validating the connection throws, it reports DOWN
        // followed by the exception's simple class name. The initial value is overwritten on every
        // path.
        String db = "DOWN";
        try (Connection c = dataSource.getConnection()) {
            db = c.isValid(3) ? "UP" : "UNKNOWN";
        } catch (Exception e) {
            db = "DOWN: " + e.getClass().getSimpleName();
        }

        return new AdminDashboardStats(
                users, structures, abos, newAbos, newStructures, newUsers,
                factures.count(), factures.montantTotal(), expiring, db, now);
    }

    /**
     * Expects at most one row holding [count, sum]. With no row or a null count, both values stay
     * zero, and a null sum alone becomes 0.0; for example, three invoices without amounts give (3,
     * 0.0).
     */
    private FacturePeriodAgg loadFactureAgg(AdminDateRange range) {
        List<Object[]> factAgg = factureRepository.countAndSumMontantTotalCreatedBetween(
                range.startInclusive(), range.endExclusive());
        long factCount = 0L;
        double factSum = 0d;
        if (factAgg != null && !factAgg.isEmpty() && factAgg.getFirst()[0] != null) {
            Object[] row = factAgg.getFirst();
            factCount = ((Number) row[0]).longValue();
            factSum = row[1] != null ? ((Number) row[1]).doubleValue() : 0d;
        }
        return new FacturePeriodAgg(factCount, factSum);
    }

    private record FacturePeriodAgg(long count, double montantTotal) {
    }

    public AdminSubscriptionFinanceStats loadSubscriptionFinanceStats(AdminDateRange range) {
        PaymentAgg agg = loadPaymentAgg(range);
        // The rate is a percentage of all payments in the range, and the average is revenue per
        // succeeded payment. For example, 8 succeeded out of 10 with revenue 400 gives 80.0 and
        // 50.0, while zero payments gives 0 for both instead of dividing by zero.
        double successRate = agg.total() > 0
                ? (100d * agg.succeeded() / agg.total())
                : 0d;
        double avg = agg.succeeded() > 0 ? agg.revenue() / agg.succeeded() : 0d;
        return new AdminSubscriptionFinanceStats(
                agg.succeeded(),
                agg.revenue(),
                agg.failed(),
                agg.pending(),
                agg.total(),
                avg,
                agg.discount(),
                successRate);
    }

    /**
     * The table name is pasted into the SQL text because identifiers cannot be bound as
     * parameters, and the only callers pass the literal names structure and user_account. Any
     * failure, such as a table without create_at, counts as 0.
     */
    private long countCreatedBetween(String table, AdminDateRange range) {
        try {
            Long count = jdbcTemplate.queryForObject("""
                            SELECT COUNT(*)::bigint
                            FROM %s t
                            WHERE t.delete_at IS NULL
                              AND t.create_at >= ?
                              AND t.create_at < ?
                            """.formatted(table),
                    Long.class,
                    range.startInclusive(),
                    range.endExclusive());
            return count != null ? count : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * FILTER splits one scan into per-status counts, but total counts every status, so succeeded
     * plus failed plus pending can be lower than total. Revenue and discount add up succeeded
     * payments only, and COALESCE turns an empty sum into 0.
     */
    private PaymentAgg loadPaymentAgg(AdminDateRange range) {
        try {
            return jdbcTemplate.query("""
                            SELECT
                                COUNT(*) FILTER (WHERE ph.payment_status = 'SUCCEEDED')::bigint AS succeeded,
                                COUNT(*) FILTER (WHERE ph.payment_status = 'FAILED')::bigint AS failed,
                                COUNT(*) FILTER (WHERE ph.payment_status = 'PENDING')::bigint AS pending,
                                COUNT(*)::bigint AS total,
                                COALESCE(SUM(ph.amount) FILTER (WHERE ph.payment_status = 'SUCCEEDED'), 0) AS revenue,
                                COALESCE(SUM(ph.discount_amount) FILTER (WHERE ph.payment_status = 'SUCCEEDED'), 0) AS discount
                            FROM payment_history ph
                            WHERE ph.delete_at IS NULL
                              AND %s >= ?
                              AND %s < ?
                            """.formatted(PAYMENT_AT, PAYMENT_AT),
                    (PreparedStatement ps) -> {
                        // Parameters follow placeholder order: the start bound for >=, then the
                        // end bound for <.
                        ps.setObject(1, range.startInclusive());
                        ps.setObject(2, range.endExclusive());
                    },
                    (ResultSetExtractor<PaymentAgg>) rs -> {
                        // An aggregate query without GROUP BY returns one row even when nothing
                        // matches, so this guard only covers a missing row.
                        if (!rs.next()) {
                            return new PaymentAgg(0L, 0L, 0L, 0L, 0d, 0d);
                        }
                        return new PaymentAgg(
                                rs.getLong("succeeded"),
                                rs.getLong("failed"),
                                rs.getLong("pending"),
                                rs.getLong("total"),
                                rs.getDouble("revenue"),
                                rs.getDouble("discount"));
                    });
        } catch (Exception e) {
            return new PaymentAgg(0L, 0L, 0L, 0L, 0d, 0d);
        }
    }

    private record PaymentAgg(long succeeded,
                              long failed,
                              long pending,
                              long total,
                              double revenue,
                              double discount) {
    }

    public AdminSyncOverview loadSyncOverview() {
        // The profiles are copied into an ArrayList because the list from Arrays.asList is
        // fixed-size and the add below would throw. When no profile is active, a "(default)" entry
        // is shown.
        List<String> profiles = new ArrayList<>(Arrays.asList(environment.getActiveProfiles()));
        if (profiles.isEmpty()) {
            profiles.add("(default)");
        }
        // The three schedule descriptions are fixed texts; only the profiles and the proxy flag
        // are read at runtime.
        return new AdminSyncOverview(
                profiles,
                remoteApiProxyService.isEnabled(),
                "Profil local : AbonnementSyncScheduler — fixedDelay 10 min (merge abonnements + pull update-config).",
                "Profil local : SyncLocalScheduler — fixedDelay 60 s (sync silencieuse par structure courante).",
                "Les horaires exacts dépendent des profils Spring actifs sur cette instance.");
    }

    public List<AdminStructureSyncRow> loadStructureSyncRows() {
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // The same cutoff, 24 hours before now, decides whether a pull or push is recent and also
        // bounds the conflict count. For example, at 12:00 UTC anything since 12:00 UTC the
        // previous day counts.
        OffsetDateTime syncCutoff = now.minusHours(STRUCTURE_SYNC_ACTIVE_WINDOW_HOURS);
        try {
            // LEFT JOINs keep every live structure, even one without a subscription, sync history
            // or conflicts. The sync tables' structure_id is cast to text to match s.id, and a
            // missing conflict count becomes 0.
            return jdbcTemplate.query("""
                            SELECT s.id,
                                   s.name,
                                   a.expire_at,
                                   h.last_success_pull_at,
                                   h.last_success_push_at,
                                   h.total_changes,
                                   h.last_version,
                                   COALESCE(c.conflicts_24h, 0) AS conflicts_24h
                            FROM structure s
                            LEFT JOIN abonnement a ON a.id = s.abonnement_id AND a.delete_at IS NULL
                            LEFT JOIN sync_historique h ON h.structure_id::text = s.id
                            LEFT JOIN (
                                SELECT structure_id, COUNT(*)::bigint AS conflicts_24h
                                FROM sync_conflict_log
                                WHERE created_at >= ?
                                GROUP BY structure_id
                            ) c ON c.structure_id::text = s.id
                            WHERE s.delete_at IS NULL
                            ORDER BY COALESCE(s.name, '') ASC
                            """,
                    (rs, rowNum) -> mapStructureSyncRow(rs, now, syncCutoff),
                    syncCutoff);
        } catch (Exception e) {
            // Any failure of the joined query falls back to a plain structure list with empty sync
            // fields.
            return loadStructureSyncRowsWithoutHistorique(now, syncCutoff);
        }
    }

    private AdminStructureSyncRow mapStructureSyncRow(ResultSet rs, OffsetDateTime now, OffsetDateTime syncCutoff) throws SQLException {
        String structureId = rs.getString("id");
        String structureName = Optional.ofNullable(rs.getString("name")).orElse("—");
        OffsetDateTime expireAt = readOffsetDateTime(rs, "expire_at");
        // A null expiry is never expired; otherwise the expiry must be strictly before now.
        boolean expired = expireAt != null && expireAt.isBefore(now);
        OffsetDateTime pullAt = readOffsetDateTime(rs, "last_success_pull_at");
        OffsetDateTime pushAt = readOffsetDateTime(rs, "last_success_push_at");
        // These are read as Long objects, so a missing history row stays null instead of becoming
        // 0.
        Long totalChanges = rs.getObject("total_changes", Long.class);
        Long lastVersion = rs.getObject("last_version", Long.class);
        long conflicts = rs.getLong("conflicts_24h");
        // A timestamp exactly at the cutoff still counts as recent. Active needs both, so a pull 2
        // hours ago with a push 30 hours ago is inactive.
        boolean pullRecent = pullAt != null && !pullAt.isBefore(syncCutoff);
        boolean pushRecent = pushAt != null && !pushAt.isBefore(syncCutoff);
        boolean active = pullRecent && pushRecent;
        return new AdminStructureSyncRow(
                structureId,
                structureName,
                expireAt,
                expired,
                pullAt,
                pushAt,
                totalChanges,
                lastVersion,
                active,
                conflicts);
    }

    private List<AdminStructureSyncRow> loadStructureSyncRowsWithoutHistorique(OffsetDateTime now, OffsetDateTime syncCutoff) {
        // The structures are copied into a new list so they can be sorted in place. Names are
        // ordered case-insensitively, with null names sorted as empty. Each row keeps only the id
        // and name, so it reads as not expired, inactive and conflict-free.
        List<Structure> structures = new ArrayList<>(structureRepository.findByDeleteAtIsNull());
        structures.sort(Comparator.comparing(
                (Structure s) -> Optional.ofNullable(s.getName()).orElse(""),
                String.CASE_INSENSITIVE_ORDER));
        List<AdminStructureSyncRow> out = new ArrayList<>(structures.size());
        for (Structure s : structures) {
            out.add(new AdminStructureSyncRow(
                    s.getId(),
                    Optional.ofNullable(s.getName()).orElse("—"),
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    false,
                    0L));
        }
        return out;
    }

    private static OffsetDateTime readOffsetDateTime(ResultSet rs, String column) throws SQLException {
        // Tries the driver's OffsetDateTime mapping first, then a Timestamp whose instant is
        // placed at UTC. The result is null when both reads return null.
        OffsetDateTime odt = rs.getObject(column, OffsetDateTime.class);
        if (odt != null) {
            return odt;
        }
        Timestamp ts = rs.getTimestamp(column);
        return ts != null ? ts.toInstant().atOffset(ZoneOffset.UTC) : null;
    }

    /**
     * Lists the base tables of the public schema in name order, counts the rows in each, then
     * sorts them by count descending. Any failure while listing gives an empty list.
     */
    public List<TableStatRow> loadTableStats() {
        try {
            List<String> tables = jdbcTemplate.queryForList("""
                            SELECT table_name
                            FROM information_schema.tables
                            WHERE table_schema = 'public'
                              AND table_type = 'BASE TABLE'
                            ORDER BY table_name
                            """,
                    String.class);
            List<TableStatRow> rows = new ArrayList<>();
            for (String table : tables) {
                if (table == null || table.isBlank()) {
                    continue;
                }
                // Names are trimmed and lowercased, and any name containing characters other than
                // lowercase letters, digits and underscore is skipped.
                String safe = table.trim().toLowerCase();
                if (!safe.matches("[a-z0-9_]+")) {
                    continue;
                }
                long count = countTableRows(safe);
                // The third field is always false here.
                rows.add(new TableStatRow(safe, count, false));
            }
            // List.sort is stable, so tables with equal counts keep their alphabetical order.
            rows.sort(Comparator.comparingLong(TableStatRow::liveRows).reversed());
            return rows;
        } catch (Exception e) {
            return List.of();
        }
    }

    private long countTableRows(String tableName) {
        // Wraps the name in double quotes and doubles any inner quote, so it is read as an exact
        // identifier. A failing count yields 0, and the table stays listed.
        String quoted = "\"" + tableName.replace("\"", "\"\"") + "\"";
        try {
            Long count = jdbcTemplate.queryForObject("SELECT COUNT(*)::bigint FROM " + quoted, Long.class);
            return count != null ? count : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }
}
