/*
 * Builds an admin listing of live structures with their subscription, local partner, last invoice,
 * last user connection, sync timestamps and most urgent open support ticket, read with
 * hand-written SQL through JdbcTemplate. Both public entry points first turn the raw filter inputs
 * into a FilterContext holding a WHERE clause, its positional arguments in placeholder order, and
 * one UTC instant. loadPage runs a count with that WHERE and then the paged SELECT_BODY query.
 * loadAllForExport runs only the capped list query. Each result row goes through mapRow, which
 * uses the same instant to derive the expired and sync-active flags.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.config.AdminStructureActivityProperties;
import com.pelralio.suite.store.admin.dto.StructureActivityRow;
import com.pelralio.suite.store.admin.support.AdminAbonnementFilterSupport;
import com.pelralio.suite.store.models.enums.TicketInterventionType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Liste paginée et filtrée des structures avec leur activité (requêtes SQL explicites).
 */
@Service
public class AdminStructureActivityOverviewService {

    /**
     * Holds for the subscription aliased a when it has at least one live structure and none of
     * them has a latest invoice or latest user connection at or after the bound timestamp. A
     * structure with neither counts as the epoch through COALESCE, so it is always treated as
     * inactive. With a 72-hour threshold, a structure last invoiced 80 hours ago whose users last
     * connected 100 hours ago has GREATEST 80 hours old, so it counts as stale.
     */
    private static final String ABONNEMENT_STALE_STRUCTURES_SQL = """
            EXISTS (SELECT 1 FROM structure sx WHERE sx.abonnement_id = a.id AND sx.delete_at IS NULL)
            AND NOT EXISTS (
              SELECT 1 FROM structure sx
              WHERE sx.abonnement_id = a.id AND sx.delete_at IS NULL
              AND GREATEST(
                COALESCE((SELECT MAX(f.create_at) FROM facture f WHERE f.structure_id = sx.id AND f.delete_at IS NULL),
                         TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00'),
                COALESCE((SELECT MAX(u.last_connected_at) FROM user_account u WHERE u.structure_id = sx.id AND u.delete_at IS NULL),
                         TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00')
              ) >= ?
            )
            """;

    private final JdbcTemplate jdbcTemplate;
    /**
     * Supplies onlineThresholdHours, which buildFilterContext reads on every call.
     */
    private final AdminStructureActivityProperties props;

    public AdminStructureActivityOverviewService(JdbcTemplate jdbcTemplate,
                                                 AdminStructureActivityProperties props) {
        this.jdbcTemplate = jdbcTemplate;
        this.props = props;
    }

    /**
     * @param filterStatus ALL, ACTIVE (abonnement lié et expire_at &gt; maintenant), INACTIVE (pas d'abonnement ou expiré), EXPIRED (abonnement lié et expiré)
     * @param filterMode mode d'abonnement, ou vide
     * @param staleStruct72h si true : structures d'abonnement « inactives » selon dernière facture ou connexion (≥ {@code onlineThresholdHours})
     * @param filterVille ville de la structure (égalité insensible à la casse / blancs)
     * @param filterPartner filtre sur le partenaire local de l'abonnement
     */
    public Page<StructureActivityRow> loadPage(
            Pageable pageable,
            String qRaw,
            String filterStatus,
            String filterMode,
            Boolean staleStruct72h,
            String filterVille,
            String filterPartner) {
        FilterContext ctx = buildFilterContext(qRaw, filterStatus, filterMode, staleStruct72h, filterVille, filterPartner);

        // The count joins only abonnement because the generated WHERE refers only to s, ab and its
        // own subqueries. A null count becomes zero just below.
        Long total = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM structure s "
                        + "LEFT JOIN abonnement ab ON ab.id = s.abonnement_id AND ab.delete_at IS NULL "
                        + ctx.whereSql(),
                Long.class,
                ctx.args().toArray()
        );
        long t = total != null ? total : 0L;

        // Copies the filter arguments so OFFSET and LIMIT can be appended after them, matching the
        // order of the placeholders in the SQL.
        List<Object> listArgs = new ArrayList<>(ctx.args());
        String sql = SELECT_BODY
                + ctx.whereSql() + " ORDER BY " + orderByStructure(pageable) + " OFFSET ? LIMIT ?";
        listArgs.add((int) pageable.getOffset());
        listArgs.add(pageable.getPageSize());

        // Passes the context's instant so expiry and sync status are judged against the same
        // moment the filter used.
        List<StructureActivityRow> rows = jdbcTemplate.query(sql, (rs, rowNum) -> mapRow(rs, ctx.now()), listArgs.toArray());
        return new PageImpl<>(rows, pageable, t);
    }

    /**
     * Mêmes filtres que {@link #loadPage(Pageable, String, String, String, Boolean, String, String)} ; export plafonné à 50 000 lignes.
     */
    public List<StructureActivityRow> loadAllForExport(
            Pageable sortPageable,
            String qRaw,
            String filterStatus,
            String filterMode,
            Boolean staleStruct72h,
            String filterVille,
            String filterPartner) {
        // Applies the same filter as loadPage but uses no OFFSET. Only the sort of sortPageable is
        // read, and the row count is fixed at 50,000.
        FilterContext ctx = buildFilterContext(qRaw, filterStatus, filterMode, staleStruct72h, filterVille, filterPartner);
        List<Object> listArgs = new ArrayList<>(ctx.args());
        String sql = SELECT_BODY
                + ctx.whereSql() + " ORDER BY " + orderByStructure(sortPageable) + " LIMIT ?";
        listArgs.add(50_000);
        return jdbcTemplate.query(sql, (rs, rowNum) -> mapRow(rs, ctx.now()), listArgs.toArray());
    }

    private FilterContext buildFilterContext(
            String qRaw,
            String filterStatus,
            String filterMode,
            Boolean staleStruct72h,
            String filterVille,
            String filterPartner) {
        // For input " Acme " the pattern is "%acme%". It is bound twice, once for the lower-cased
        // name and once for the id cast to text.
        String qp = "";
        boolean filtered = qRaw != null && !qRaw.isBlank();
        if (filtered) {
            qp = "%" + qRaw.trim().toLowerCase() + "%";
        }

        // Computed once per call. Every status clause binds nowTs, and the stale filter binds the
        // threshold, here now minus onlineThresholdHours.
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        int thresholdH = props.getOnlineThresholdHours();
        OffsetDateTime activityThreshold = now.minusHours(thresholdH);
        Timestamp nowTs = Timestamp.from(now.toInstant());
        Timestamp activityTs = Timestamp.from(activityThreshold.toInstant());

        StringBuilder where = new StringBuilder("WHERE s.delete_at IS NULL");
        List<Object> args = new ArrayList<>();

        // Each clause appends its SQL and its arguments together, so the order of the args list
        // always matches the order of the ? markers.
        if (filtered) {
            where.append(" AND (LOWER(s.name) LIKE ? OR LOWER(CAST(s.id AS TEXT)) LIKE ?)");
            args.add(qp);
            args.add(qp);
        }

        if (filterVille != null && !filterVille.isBlank()) {
            where.append(" AND LOWER(TRIM(s.ville)) = LOWER(TRIM(?))");
            args.add(filterVille.trim());
        }

        // A null, blank, ALL or unrecognised status adds no clause. ACTIVE counts a subscription
        // with a null expire_at as active, and INACTIVE also matches structures without a
        // subscription.
        String status = filterStatus != null ? filterStatus.trim().toUpperCase() : "";
        switch (status) {
            case "ACTIVE" -> {
                where.append(" AND ab.id IS NOT NULL AND (ab.expire_at IS NULL OR ab.expire_at > ?)");
                args.add(nowTs);
            }
            case "INACTIVE" -> {
                where.append(" AND (ab.id IS NULL OR (ab.expire_at IS NOT NULL AND ab.expire_at <= ?))");
                args.add(nowTs);
            }
            case "EXPIRED" -> {
                where.append(" AND ab.id IS NOT NULL AND ab.expire_at IS NOT NULL AND ab.expire_at <= ?");
                args.add(nowTs);
            }
            default -> { }
        }

        // The mode is upper-cased and also requires a joined subscription, so structures without
        // one are excluded whenever a mode is given.
        String mode = filterMode != null ? filterMode.trim().toUpperCase() : "";
        if (!mode.isEmpty()) {
            where.append(" AND ab.id IS NOT NULL AND ab.subscription_mode = ?");
            args.add(mode);
        }

        // Wraps the stale-subscription predicate in an EXISTS on the structure's own live
        // subscription. The predicate has exactly one placeholder, filled with activityTs.
        if (Boolean.TRUE.equals(staleStruct72h)) {
            where.append(" AND s.abonnement_id IS NOT NULL");
            where.append(" AND EXISTS (");
            where.append("SELECT 1 FROM abonnement a WHERE a.id = s.abonnement_id AND a.delete_at IS NULL AND (");
            where.append(ABONNEMENT_STALE_STRUCTURES_SQL.stripIndent().trim());
            where.append("))");
            args.add(activityTs);
        }

        // Receives the same builder, argument list and join alias, so any partner clause it adds
        // stays in line with the placeholders already collected.
        AdminAbonnementFilterSupport.appendJoinedAbonnementPartnerFilter(where, args, filterPartner, "ab");

        return new FilterContext(where.toString(), args, now);
    }

    /**
     * Reads columns by position, so indexes 1 to 19 must follow the column order of SELECT_BODY.
     */
    private StructureActivityRow mapRow(ResultSet rs, OffsetDateTime now) throws SQLException {
        String id = rs.getString(1);
        String name = rs.getString(2);
        String apiObjetId = rs.getString(3);
        String ville = rs.getString(4);
        OffsetDateTime createAt = rs.getObject(5, OffsetDateTime.class);
        OffsetDateTime lastInv = rs.getObject(6, OffsetDateTime.class);
        OffsetDateTime lastConn = rs.getObject(7, OffsetDateTime.class);
        // lastSeen is the later of last invoice and last connection. For example, an invoice at
        // 10:00 and a connection at 11:00 give 11:00. If the invoice is null it takes the
        // connection, which may also be null.
        OffsetDateTime lastSeen = lastInv;
        if (lastSeen == null || (lastConn != null && lastConn.isAfter(lastSeen))) {
            lastSeen = lastConn;
        }
        OffsetDateTime pullAt = rs.getObject(8, OffsetDateTime.class);
        OffsetDateTime pushAt = rs.getObject(9, OffsetDateTime.class);
        // Sync activity is decided from the two sync timestamps and the shared instant.
        boolean syncActive = AdminStructureSyncDetailService.isSyncActive(pullAt, pushAt, now);

        String modeStr = rs.getString(10);
        OffsetDateTime expAt = rs.getObject(11, OffsetDateTime.class);
        String abId = rs.getString(12);
        // An expired subscription must have an expire_at strictly before now. A null expire_at is
        // never expired, and the mode is dropped when no subscription is joined.
        boolean hasAbo = abId != null;
        boolean expired = hasAbo && expAt != null && expAt.isBefore(now);
        // The lateral COUNT returns 0 when no tickets match. The wasNull check still maps a SQL
        // NULL to zero rather than relying on getInt's default.
        int openCount = rs.getInt(13);
        if (rs.wasNull()) {
            openCount = 0;
        }
        String topPriority = rs.getString(14);
        String topInterventionRaw = rs.getString(15);
        String topIntervention = formatInterventionShort(topInterventionRaw);
        String topTicketId = rs.getString(16);
        boolean hasOpen = openCount > 0;

        String partnerId = rs.getString(17);
        String partnerCode = rs.getString(18);
        String partnerName = rs.getString(19);

        return new StructureActivityRow(
                id, name, apiObjetId, ville, createAt, lastInv, lastConn, lastSeen,
                pullAt, pushAt, syncActive,
                hasAbo ? modeStr : null, expAt, hasAbo, expired,
                abId,
                hasOpen, topPriority, topIntervention, openCount, topTicketId,
                partnerId, partnerCode, partnerName
        );
    }

    /**
     * Maps a stored enum name to its short label. Blank gives null, and a value that valueOf
     * rejects with IllegalArgumentException is returned unchanged.
     */
    private static String formatInterventionShort(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return TicketInterventionType.valueOf(raw).getShortLabel();
        } catch (IllegalArgumentException e) {
            return raw;
        }
    }

    /**
     * Only the first sort order is used. Property names are mapped to fixed SQL fragments, so the
     * requested names never reach the query as text, and an unknown property sorts by s.name.
     */
    private static String orderByStructure(Pageable pageable) {
        if (pageable.getSort().isEmpty()) {
            return "s.create_at DESC NULLS LAST";
        }
        Sort.Order order = pageable.getSort().iterator().next();
        String column = switch (order.getProperty()) {
            case "structureId" -> "s.id";
            case "apiObjetId" -> "s.api_objet_id";
            case "ville" -> "s.ville";
            case "createAt" -> "s.create_at";
            case "subscriptionMode" -> "ab.subscription_mode";
            case "expireAt" -> "ab.expire_at";
            case "lastInvoice" ->
                    "(SELECT MAX(f.create_at) FROM facture f WHERE f.structure_id = s.id AND f.delete_at IS NULL)";
            case "lastConnection" ->
                    "(SELECT MAX(u.last_connected_at) FROM user_account u WHERE u.structure_id = s.id AND u.delete_at IS NULL)";
            // Takes the later of the two successful sync times, treating a missing one as the
            // epoch. A structure with no sync history still sorts, as the epoch.
            case "lastActivity" ->
                    "GREATEST(COALESCE(h.last_success_pull_at, TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00'), "
                            + "COALESCE(h.last_success_push_at, TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00'))";
            default -> "s.name";
        };
        String dir = order.getDirection().isAscending() ? "ASC" : "DESC";
        // Date-like sort keys put nulls after real values in both directions, so structures
        // without invoices or subscriptions do not lead a descending list.
        boolean nullsLast = switch (order.getProperty()) {
            case "lastInvoice", "lastConnection", "lastActivity", "expireAt", "createAt" -> true;
            default -> false;
        };
        return column + " " + dir + (nullsLast ? " NULLS LAST" : "");
    }

    /**
     * Carries the WHERE text, its ordered arguments and the instant used both for filtering and
     * for mapping rows.
     */
    private record FilterContext(String whereSql, List<Object> args, OffsetDateTime now) { }

    /**
     * One row per matched join combination. The partner name prefers a non-blank nom_commercial,
     * otherwise raison_sociale. Sync history is matched by comparing the structure id as text. The
     * lateral subquery covers tickets whose status is not RESOLU, FERME or REJETE, and it ranks
     * them CRITIQUE, HAUTE, MOYENNE, FAIBLE, then any other priority, newest first within a rank.
     * Element [1] of each ordered ARRAY_AGG therefore gives the priority, intervention type and id
     * of that same top ticket.
     */
    private static final String SELECT_BODY = """
            SELECT s.id, s.name, s.api_objet_id, s.ville, s.create_at,
                (SELECT MAX(f.create_at) FROM facture f WHERE f.structure_id = s.id AND f.delete_at IS NULL),
                (SELECT MAX(u.last_connected_at) FROM user_account u WHERE u.structure_id = s.id AND u.delete_at IS NULL),
                h.last_success_pull_at,
                h.last_success_push_at,
                ab.subscription_mode::text,
                ab.expire_at,
                ab.id,
                tkt.open_count,
                tkt.top_priority,
                tkt.top_intervention,
                tkt.top_ticket_id,
                lp.id,
                lp.code,
                COALESCE(NULLIF(TRIM(lp.nom_commercial), ''), lp.raison_sociale)
            FROM structure s
            LEFT JOIN abonnement ab ON ab.id = s.abonnement_id AND ab.delete_at IS NULL
            LEFT JOIN local_partner lp ON lp.id = ab.local_partner_id AND lp.delete_at IS NULL
            LEFT JOIN sync_historique h ON h.structure_id::text = s.id
            LEFT JOIN LATERAL (
                SELECT
                    COUNT(*)::int AS open_count,
                    (ARRAY_AGG(st.priority ORDER BY
                        CASE st.priority
                            WHEN 'CRITIQUE' THEN 1
                            WHEN 'HAUTE' THEN 2
                            WHEN 'MOYENNE' THEN 3
                            WHEN 'FAIBLE' THEN 4
                            ELSE 5
                        END,
                        st.create_at DESC
                    ))[1] AS top_priority,
                    (ARRAY_AGG(st.intervention_type ORDER BY
                        CASE st.priority
                            WHEN 'CRITIQUE' THEN 1
                            WHEN 'HAUTE' THEN 2
                            WHEN 'MOYENNE' THEN 3
                            WHEN 'FAIBLE' THEN 4
                            ELSE 5
                        END,
                        st.create_at DESC
                    ))[1] AS top_intervention,
                    (ARRAY_AGG(st.id ORDER BY
                        CASE st.priority
                            WHEN 'CRITIQUE' THEN 1
                            WHEN 'HAUTE' THEN 2
                            WHEN 'MOYENNE' THEN 3
                            WHEN 'FAIBLE' THEN 4
                            ELSE 5
                        END,
                        st.create_at DESC
                    ))[1] AS top_ticket_id
                FROM support_ticket st
                WHERE st.structure_id = s.id
                  AND st.delete_at IS NULL
                  AND st.status NOT IN ('RESOLU', 'FERME', 'REJETE')
            ) tkt ON TRUE
            """;
}
