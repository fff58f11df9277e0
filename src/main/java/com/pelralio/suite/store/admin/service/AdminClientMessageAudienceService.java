/*
 * Looks up user accounts for an admin messaging audience, joining each live account to its live
 * structure and that structure's live subscription. buildWhere turns an AudienceFilter into a
 * WHERE clause and a matching list of bind arguments. loadPage uses that clause twice, first to
 * count and then to fetch one sorted page. findSelectedRecipients reloads chosen accounts by id.
 * The country and city lookups feed filter choices. Both row-returning queries pass every row
 * through mapRecipient, which replaces missing text with empty strings.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminClientMessageRecipientRow;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AdminClientMessageAudienceService {

    // Filter value selecting structures with no country set
    public static final String UNSET_GEO = "__UNSET__";

    private final JdbcTemplate jdbcTemplate;

    public AdminClientMessageAudienceService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Holds the filter criteria; a null or blank field adds no condition, and staleStruct72h
     * applies only when it is exactly TRUE.
     */
    public record AudienceFilter(
        String q,
        String filterCountry,
        String filterVille,
        String filterMode,
        String filterStatus,
        Boolean staleStruct72h,
        String filterAbonnementId
    ) {}

    /**
     * Runs a COUNT query and then the page query with the same WHERE text and the same arguments,
     * so the total and the rows agree on which accounts match.
     */
    public Page<AdminClientMessageRecipientRow> loadPage(AudienceFilter filter, Pageable pageable) {
        FilterSql sql = buildWhere(filter);
        Long total = jdbcTemplate.queryForObject(
            """
 SELECT COUNT(*)
 FROM user_account u
 LEFT JOIN structure s ON s.id = u.structure_id AND s.delete_at IS NULL
 LEFT JOIN abonnement a ON a.id = s.abonnement_id AND a.delete_at IS NULL
 WHERE\s""" + sql.whereSql(),
            Long.class,
            sql.args().toArray()
        );
        // A null count is read as zero, and a zero total returns an empty page without running the
        // second query.
        long count = total == null ? 0L : total;
        if (count == 0L) {
            return new PageImpl<>(List.of(), pageable, 0);
        }

        // The arguments are copied so the shared list stays unchanged. The LIMIT and OFFSET values
        // are appended after the filter arguments because their placeholders come last in the SQL;
        // for example, page 2 with size 20 binds 20 and then 40.
        List<Object> args = new ArrayList<>(sql.args());
        args.add(pageable.getPageSize());
        args.add(pageable.getOffset());
        List<AdminClientMessageRecipientRow> rows = jdbcTemplate.query(
            """
 SELECT u.id AS user_account_id,
        u.first_name,
        u.last_name,
        u.email,
        u.phone,
        u.structure_id,
        u.last_connected_at,
        COALESCE(s.name, '') AS structure_name,
        COALESCE(NULLIF(TRIM(s.ville), ''), '') AS structure_ville,
        COALESCE(NULLIF(TRIM(s.pays), ''), '') AS structure_pays,
        s.abonnement_id,
        COALESCE(a.licence_key, '') AS licence_key,
        COALESCE(a.subscription_mode::text, '') AS subscription_mode,
        a.expire_at
 FROM user_account u
 LEFT JOIN structure s ON s.id = u.structure_id AND s.delete_at IS NULL
 LEFT JOIN abonnement a ON a.id = s.abonnement_id AND a.delete_at IS NULL
 WHERE %s
 ORDER BY %s
 LIMIT ? OFFSET ?
 """.formatted(sql.whereSql(), resolveOrderColumn(pageable.getSort())),
            (rs, rowNum) -> mapRecipient(
                rs.getString("user_account_id"),
                rs.getString("first_name"),
                rs.getString("last_name"),
                rs.getString("email"),
                rs.getString("phone"),
                rs.getString("structure_id"),
                rs.getString("structure_name"),
                rs.getString("structure_ville"),
                rs.getString("structure_pays"),
                rs.getString("abonnement_id"),
                rs.getString("licence_key"),
                rs.getString("subscription_mode"),
                toOffset(rs.getTimestamp("expire_at")),
                toOffset(rs.getTimestamp("last_connected_at"))
            ),
            args.toArray()
        );
        // The page total comes from the COUNT query, not from the number of rows fetched.
        return new PageImpl<>(rows, pageable, count);
    }

    /**
     * Null and blank ids are dropped, the rest are trimmed, and duplicates are removed. For
     * example, [" a", "a", null, ""] becomes ["a"], which needs one placeholder.
     */
    public List<AdminClientMessageRecipientRow> findSelectedRecipients(Collection<String> recipientIds) {
        if (recipientIds == null || recipientIds.isEmpty()) return List.of();
        List<String> ids = recipientIds.stream()
            .filter(Objects::nonNull)
            .map(String::trim)
            .filter(s -> !s.isBlank())
            .distinct()
            .toList();
        if (ids.isEmpty()) return List.of();
        // Builds one placeholder per id, so three ids give "?,?,?", and each id is bound in the
        // same order.
        String placeholders = String.join(",", Collections.nCopies(ids.size(), "?"));
        return jdbcTemplate.query(
            """
 SELECT u.id AS user_account_id,
        u.first_name,
        u.last_name,
        u.email,
        u.phone,
        u.structure_id,
        u.last_connected_at,
        COALESCE(s.name, '') AS structure_name,
        COALESCE(NULLIF(TRIM(s.ville), ''), '') AS structure_ville,
        COALESCE(NULLIF(TRIM(s.pays), ''), '') AS structure_pays,
        s.abonnement_id,
        COALESCE(a.licence_key, '') AS licence_key,
        COALESCE(a.subscription_mode::text, '') AS subscription_mode,
        a.expire_at
 FROM user_account u
 LEFT JOIN structure s ON s.id = u.structure_id AND s.delete_at IS NULL
 LEFT JOIN abonnement a ON a.id = s.abonnement_id AND a.delete_at IS NULL
 WHERE u.delete_at IS NULL
   AND u.id IN (%s)
 ORDER BY u.create_at DESC
 """.formatted(placeholders),
            (rs, rowNum) -> mapRecipient(
                rs.getString("user_account_id"),
                rs.getString("first_name"),
                rs.getString("last_name"),
                rs.getString("email"),
                rs.getString("phone"),
                rs.getString("structure_id"),
                rs.getString("structure_name"),
                rs.getString("structure_ville"),
                rs.getString("structure_pays"),
                rs.getString("abonnement_id"),
                rs.getString("licence_key"),
                rs.getString("subscription_mode"),
                toOffset(rs.getTimestamp("expire_at")),
                toOffset(rs.getTimestamp("last_connected_at"))
            ),
            ids.toArray()
        );
    }

    /**
     * The unset-country marker is always first, followed by the distinct trimmed, upper-cased
     * countries in sorted order; " fr" and "FR" collapse into one entry.
     */
    public List<String> findDistinctCountries() {
        List<String> rows = jdbcTemplate.queryForList(
            """
 SELECT DISTINCT UPPER(TRIM(s.pays)) AS c
 FROM structure s
 WHERE s.delete_at IS NULL AND s.pays IS NOT NULL AND TRIM(s.pays) <> ''
 ORDER BY 1
 """,
            String.class
        );
        List<String> out = new ArrayList<>();
        out.add(UNSET_GEO);
        out.addAll(rows);
        return out;
    }

    /**
     * Returns at most 200 distinct trimmed city names, sorted. A null or blank country applies no
     * country condition. The unset marker limits results to structures with no country, and any
     * other value must match the upper-cased, trimmed country.
     */
    public List<String> findDistinctVilles(String countryFilter) {
        StringBuilder where = new StringBuilder("s.delete_at IS NULL");
        List<Object> args = new ArrayList<>();
        if (countryFilter != null && !countryFilter.isBlank() && !UNSET_GEO.equals(countryFilter)) {
            where.append(" AND UPPER(TRIM(s.pays)) = ?");
            args.add(countryFilter.trim().toUpperCase());
        } else if (UNSET_GEO.equals(countryFilter)) {
            where.append(" AND (s.pays IS NULL OR TRIM(s.pays) = '')");
        }
        return jdbcTemplate.queryForList(
            """
 SELECT DISTINCT TRIM(s.ville) AS v
 FROM structure s
 WHERE %s AND s.ville IS NOT NULL AND TRIM(s.ville) <> ''
 ORDER BY 1
 LIMIT 200
 """.formatted(where),
            String.class,
            args.toArray()
        );
    }

    /**
     * Builds the WHERE text and its arguments together, so each appended "?" gets exactly one
     * argument in the same position. The clause refers to the aliases u, s and a, so every query
     * using it must join under those names.
     */
    private FilterSql buildWhere(AudienceFilter filter) {
        StringBuilder where = new StringBuilder("u.delete_at IS NULL");
        List<Object> args = new ArrayList<>();
        // A null filter keeps only accounts that are not soft-deleted.
        if (filter == null) return new FilterSql(where.toString(), args);

        if (hasText(filter.q())) {
            // The search term is trimmed, lower-cased and wrapped in wildcards, so " Ali " becomes
            // "%ali%". The same value is then bound to all six LIKE placeholders.
            String q = "%" + filter.q().trim().toLowerCase() + "%";
            where.append("""
 AND (
     LOWER(COALESCE(u.phone, '')) LIKE ?
     OR LOWER(COALESCE(u.email, '')) LIKE ?
     OR LOWER(COALESCE(u.id, '')) LIKE ?
     OR LOWER(COALESCE(u.first_name, '') || ' ' || COALESCE(u.last_name, '')) LIKE ?
     OR LOWER(COALESCE(s.name, '')) LIKE ?
     OR LOWER(COALESCE(a.licence_key, '')) LIKE ?
 )
""");
            args.add(q);
            args.add(q);
            args.add(q);
            args.add(q);
            args.add(q);
            args.add(q);
        }

        // The unset marker is excluded from the exact-match branch, so it reaches the else branch
        // and selects accounts whose structure has no country, or accounts with no structure at
        // all.
        if (hasText(filter.filterCountry()) && !UNSET_GEO.equals(filter.filterCountry())) {
            where.append(" AND UPPER(TRIM(COALESCE(s.pays, ''))) = ?");
            args.add(filter.filterCountry().trim().toUpperCase());
        } else if (UNSET_GEO.equals(filter.filterCountry())) {
            where.append(" AND (s.pays IS NULL OR TRIM(s.pays) = '')");
        }

        // The city must match exactly once both sides are trimmed and lower-cased; it is not a
        // substring search.
        if (hasText(filter.filterVille())) {
            where.append(" AND LOWER(TRIM(COALESCE(s.ville, ''))) = ?");
            args.add(filter.filterVille().trim().toLowerCase());
        }

        if (hasText(filter.filterMode())) {
            where.append(" AND a.subscription_mode = ?");
            // The mode is only trimmed, not case-normalised, so it must match the stored value
            // exactly.
            args.add(filter.filterMode().trim());
        }

        // ACTIVE means expiry is after now, EXPIRED means expiry is at or before now, and INACTIVE
        // means no joined subscription or no expiry date. Any other status adds nothing.
        if (hasText(filter.filterStatus())) {
            String status = filter.filterStatus().trim().toUpperCase();
            switch (status) {
                case "ACTIVE" -> where.append(" AND a.expire_at IS NOT NULL AND a.expire_at > ?");
                case "EXPIRED" -> where.append(" AND a.expire_at IS NOT NULL AND a.expire_at <= ?");
                case "INACTIVE" -> where.append(" AND (a.id IS NULL OR a.expire_at IS NULL)");
                default -> {}
            }
            // Only ACTIVE and EXPIRED add a "?", so the current time is bound only for them;
            // INACTIVE needs no argument.
            if ("ACTIVE".equals(status) || "EXPIRED".equals(status)) {
                args.add(Timestamp.from(OffsetDateTime.now().toInstant()));
            }
        }

        // Keeps accounts whose structure exists and has had no invoice and no login by any of its
        // live users in the last 72 hours. The same threshold, now minus 72 hours, is bound to
        // both subqueries.
        if (Boolean.TRUE.equals(filter.staleStruct72h())) {
            OffsetDateTime threshold = OffsetDateTime.now().minusHours(72);
            where.append("""
 AND s.id IS NOT NULL
 AND NOT EXISTS (
     SELECT 1
     FROM facture f
     WHERE f.structure_id = s.id
       AND f.delete_at IS NULL
       AND f.create_at >= ?
 )
 AND NOT EXISTS (
     SELECT 1
     FROM user_account ux
     WHERE ux.structure_id = s.id
       AND ux.delete_at IS NULL
       AND ux.last_connected_at IS NOT NULL
       AND ux.last_connected_at >= ?
 )
""");
            Timestamp thresholdTs = Timestamp.from(threshold.toInstant());
            args.add(thresholdTs);
            args.add(thresholdTs);
        }

        if (hasText(filter.filterAbonnementId())) {
            where.append(" AND s.abonnement_id = ?");
            args.add(filter.filterAbonnementId().trim());
        }

        return new FilterSql(where.toString(), args);
    }

    /**
     * Only the first sort order is used. Each known property maps to a fixed SQL fragment, and an
     * unknown property falls back to creation time in the requested direction. For example, a
     * descending sort on "email" yields "LOWER(COALESCE(u.email, '')) DESC".
     */
    private String resolveOrderColumn(Sort sort) {
        if (sort == null || sort.isUnsorted()) return "u.create_at DESC";
        Sort.Order order = sort.iterator().next();
        String dir = order.isAscending() ? "ASC" : "DESC";
        return switch (order.getProperty()) {
            case "firstName" -> "LOWER(COALESCE(u.first_name, '')) " + dir;
            case "lastName" -> "LOWER(COALESCE(u.last_name, '')) " + dir;
            case "phone" -> "LOWER(COALESCE(u.phone, '')) " + dir;
            case "email" -> "LOWER(COALESCE(u.email, '')) " + dir;
            case "structureName" -> "LOWER(COALESCE(s.name, '')) " + dir;
            case "structureVille" -> "LOWER(COALESCE(s.ville, '')) " + dir;
            case "structurePays" -> "LOWER(COALESCE(s.pays, '')) " + dir;
            case "subscriptionMode" -> "COALESCE(a.subscription_mode::text, '') " + dir;
            // Accounts with no date sort after dated ones in both directions.
            case "expireAt" -> "a.expire_at " + dir + " NULLS LAST";
            case "lastConnectedAt" -> "u.last_connected_at " + dir + " NULLS LAST";
            default -> "u.create_at " + dir;
        };
    }

    private AdminClientMessageRecipientRow mapRecipient(
        String userAccountId,
        String firstName,
        String lastName,
        String email,
        String phone,
        String structureId,
        String structureName,
        String structureVille,
        String structurePays,
        String abonnementId,
        String licenceKey,
        String subscriptionMode,
        OffsetDateTime expireAt,
        OffsetDateTime lastConnectedAt
    ) {
        // First and last names are joined and trimmed. If both are empty, the phone becomes the
        // display name, so first "Ana" with a null last name gives "Ana".
        String fn = nullToEmpty(firstName);
        String ln = nullToEmpty(lastName);
        String fullName = (fn + " " + ln).trim();
        if (fullName.isBlank()) fullName = nullToEmpty(phone);
        // The two trailing flags use hasText, so an email or phone made only of spaces counts as
        // absent even though the text field keeps it.
        return new AdminClientMessageRecipientRow(
            userAccountId,
            fn,
            ln,
            fullName,
            nullToEmpty(email),
            nullToEmpty(phone),
            structureId,
            nullToEmpty(structureName),
            nullToEmpty(structureVille),
            nullToEmpty(structurePays),
            abonnementId,
            nullToEmpty(licenceKey),
            nullToEmpty(subscriptionMode),
            expireAt,
            lastConnectedAt,
            hasText(email),
            hasText(phone)
        );
    }

    /**
     * Converts the timestamp's instant to an OffsetDateTime at UTC; a null timestamp gives null.
     */
    private static OffsetDateTime toOffset(Timestamp ts) {
        return ts == null ? null : ts.toInstant().atOffset(ZoneOffset.UTC);
    }

    /**
     * Returns false for null, empty or whitespace-only values.
     */
    private static boolean hasText(String value) {
        return value != null && !value.trim().isBlank();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Pairs WHERE text with its bind arguments, kept in placeholder order.
     */
    private record FilterSql(String whereSql, List<Object> args) {}
}
