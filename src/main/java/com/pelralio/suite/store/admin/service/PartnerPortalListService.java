/*
 * Serves a partner's paged lists of client structures, payments, commission entries and promo
 * codes, all scoped to one partner id, using hand-written SQL through JdbcTemplate. Each public
 * load method asks a builder for a WHERE fragment and its positional arguments, runs a COUNT with
 * that fragment, and stops with an empty page when the count is zero. Otherwise it reuses the same
 * arguments, appends the page size and offset for LIMIT and OFFSET, and adds an ORDER BY clause
 * from a resolver that maps sort property names to fixed column expressions. Small static helpers
 * add the validity and date-range conditions and convert timestamps, nulls and enum text while
 * rows are mapped.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.PartnerPortalClientRow;
import com.pelralio.suite.store.admin.dto.PartnerPortalCommissionRow;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.enums.PartnerCommissionStatus;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class PartnerPortalListService {

    /** Date paiement « réelle » : priorité au champ `payment_date`, à défaut la date de création. */
    private static final String PAYMENT_AT = "COALESCE(ph.payment_date, ph.create_at)";

    /**
     * The only instance state; every method either is static or reaches the database only through
     * this template.
     */
    private final JdbcTemplate jdbcTemplate;

    public PartnerPortalListService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * q is free text matched as a substring; filterMode is trimmed and upper-cased before
     * comparison with the subscription mode; filterValidity takes "active" or "expired" in any
     * case, and any other value adds no condition.
     */
    public record ClientFilter(String q, String filterMode, String filterValidity) {}

    /**
     * filterStatus accepts the grouped values SUCCEEDED, PENDING and FAILED, or any other exact
     * status name; both dates are inclusive and apply to the payment date, falling back to the
     * creation date.
     */
    public record PaymentFilter(String q, String filterStatus, LocalDate fromDate, LocalDate toDate) {}

    /**
     * filterStatus is upper-cased and compared directly with the entry status; both dates are
     * inclusive and apply to the entry creation date.
     */
    public record CommissionFilter(String filterStatus, LocalDate fromDate, LocalDate toDate) {}

    /**
     * q matches the promo code text as a substring; filterValidity follows the same active or
     * expired rule as clients.
     */
    public record PromoCodeFilter(String q, String filterValidity) {}

    public Page<PartnerPortalClientRow> loadClients(String partnerId, ClientFilter filter, Pageable pageable) {
        FilterSql fs = buildClientWhere(partnerId, filter);
        // The count must use the same CLIENT_FROM joins as the page query because the search
        // clause refers to the promo and pay aliases defined there.
        Long total = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) " + CLIENT_FROM + " WHERE " + fs.whereSql, Long.class, fs.args.toArray());
        // A null count is treated as zero, so the method never unboxes null.
        long t = total != null ? total : 0L;
        if (t == 0) {
            return new PageImpl<>(List.of(), pageable, 0);
        }
        // The filter arguments are copied so the two page arguments go only to the page query;
        // they are added last because LIMIT ? OFFSET ? are the final placeholders. For example,
        // page 2 with size 20 binds 20 then 40.
        List<Object> pageArgs = new ArrayList<>(fs.args);
        pageArgs.add(pageable.getPageSize());
        pageArgs.add(pageable.getOffset());
        // Each promoter number and promo code column prefers the code linked at registration and
        // falls back to the latest payment's code; NULLIF over TRIM turns blank or whitespace-only
        // values into NULL, so COALESCE moves on to the next source.
        String sql = """
                SELECT s.id, s.name, s.ville, s.pays, s.adresse, s.phone,
                       ab.licence_key, ab.subscription_mode::text AS subscription_mode,
                       ab.expire_at, s.create_at,
                       COALESCE(NULLIF(TRIM(promo.numero_du_promoteur), ''),
                                NULLIF(TRIM(pay.numero_du_promoteur), '')) AS numero_promoteur,
                       COALESCE(NULLIF(TRIM(promo.code_promo), ''),
                                NULLIF(TRIM(pay.promo_code), '')) AS promo_code
                %s
                WHERE %s
                ORDER BY %s
                LIMIT ? OFFSET ?
                """.formatted(CLIENT_FROM, fs.whereSql, resolveClientOrder(pageable.getSort()));
        // Text columns go through nullToEmpty so the row never carries null strings, while the
        // mode and both dates can still be null when the column is NULL or the mode text matches
        // no constant.
        List<PartnerPortalClientRow> rows = jdbcTemplate.query(sql, (rs, rowNum) -> new PartnerPortalClientRow(
                rs.getString("id"),
                nullToEmpty(rs.getString("name")),
                nullToEmpty(rs.getString("ville")),
                nullToEmpty(rs.getString("pays")),
                nullToEmpty(rs.getString("adresse")),
                nullToEmpty(rs.getString("phone")),
                nullToEmpty(rs.getString("licence_key")),
                parseEnum(rs.getString("subscription_mode"), SubscriptionMode.class),
                toOffset(rs.getTimestamp("expire_at")),
                toOffset(rs.getTimestamp("create_at")),
                nullToEmpty(rs.getString("numero_promoteur")),
                nullToEmpty(rs.getString("promo_code"))
        ), pageArgs.toArray());
        return new PageImpl<>(rows, pageable, t);
    }

    public Page<PaymentHistory> loadPayments(String partnerId, PaymentFilter filter, Pageable pageable) {
        FilterSql fs = buildPaymentWhere(partnerId, filter);
        // The count uses the same join and WHERE as the page query, so the page total matches the
        // rows that can be listed.
        String countSql = """
                SELECT COUNT(*) FROM payment_history ph
                JOIN abonnement a ON ph.abonnement_id = a.id
                WHERE %s
                """.formatted(fs.whereSql);
        Long total = jdbcTemplate.queryForObject(countSql, Long.class, fs.args.toArray());
        long t = total != null ? total : 0L;
        if (t == 0) {
            return new PageImpl<>(List.of(), pageable, 0);
        }
        List<Object> pageArgs = new ArrayList<>(fs.args);
        pageArgs.add(pageable.getPageSize());
        pageArgs.add(pageable.getOffset());
        // payment_at holds the coalesced date, and the mapper stores it as the payment date, so a
        // row without payment_date shows its creation date there.
        String sql = """
                SELECT ph.id, ph.transaction_reference, ph.amount, ph.currency,
                       ph.payment_status::text AS payment_status, ph.create_at, %s AS payment_at
                FROM payment_history ph
                JOIN abonnement a ON ph.abonnement_id = a.id
                WHERE %s
                ORDER BY %s
                LIMIT ? OFFSET ?
                """.formatted(PAYMENT_AT, fs.whereSql, resolvePaymentOrder(pageable.getSort()));
        // Only the selected columns are set; every other field of each PaymentHistory keeps its
        // default value.
        List<PaymentHistory> rows = jdbcTemplate.query(sql, (rs, rowNum) -> {
            PaymentHistory ph = new PaymentHistory();
            ph.setId(rs.getString("id"));
            ph.setTransactionReference(rs.getString("transaction_reference"));
            // getDouble returns 0 for a NULL amount under JDBC rules, so a missing amount cannot
            // be told apart from zero.
            ph.setAmount(rs.getDouble("amount"));
            ph.setCurrency(rs.getString("currency"));
            ph.setPaymentStatus(parseEnum(rs.getString("payment_status"), PaymentStatus.class));
            ph.setCreateAt(toOffset(rs.getTimestamp("create_at")));
            ph.setPaymentDate(toOffset(rs.getTimestamp("payment_at")));
            return ph;
        }, pageArgs.toArray());
        return new PageImpl<>(rows, pageable, t);
    }

    public Page<PartnerPortalCommissionRow> loadCommissions(String partnerId, CommissionFilter filter, Pageable pageable) {
        FilterSql fs = buildCommissionWhere(partnerId, filter);
        // The LEFT JOIN keeps entries with no matching subscription in the count, matching the
        // page query below.
        String countSql = """
                SELECT COUNT(*)
                FROM partner_commission_entry e
                LEFT JOIN abonnement a ON e.abonnement_id = a.id
                WHERE %s
                """.formatted(fs.whereSql);
        Long total = jdbcTemplate.queryForObject(countSql, Long.class, fs.args.toArray());
        long t = total != null ? total : 0L;
        if (t == 0) {
            return new PageImpl<>(List.of(), pageable, 0);
        }
        List<Object> pageArgs = new ArrayList<>(fs.args);
        pageArgs.add(pageable.getPageSize());
        pageArgs.add(pageable.getOffset());
        String sql = """
                SELECT e.id, e.montant, e.statut::text AS statut, e.abonnement_id,
                       a.licence_key, e.create_at
                FROM partner_commission_entry e
                LEFT JOIN abonnement a ON e.abonnement_id = a.id
                WHERE %s
                ORDER BY %s
                LIMIT ? OFFSET ?
                """.formatted(fs.whereSql, resolveCommissionOrder(pageable.getSort()));
        // licence_key is not passed through nullToEmpty, so it is null for entries whose
        // subscription did not join; a NULL montant reads as 0.
        List<PartnerPortalCommissionRow> rows = jdbcTemplate.query(sql, (rs, rowNum) -> new PartnerPortalCommissionRow(
                rs.getString("id"),
                rs.getDouble("montant"),
                parseEnum(rs.getString("statut"), PartnerCommissionStatus.class),
                rs.getString("abonnement_id"),
                rs.getString("licence_key"),
                toOffset(rs.getTimestamp("create_at"))
        ), pageArgs.toArray());
        return new PageImpl<>(rows, pageable, t);
    }

    public Page<RegistrationPromoCode> loadPromoCodes(String partnerId, PromoCodeFilter filter, Pageable pageable) {
        FilterSql fs = buildPromoWhere(partnerId, filter);
        // The promo builder's conditions use only the p alias, so the count needs no join.
        String countSql = "SELECT COUNT(*) FROM registration_promo_code p WHERE " + fs.whereSql;
        Long total = jdbcTemplate.queryForObject(countSql, Long.class, fs.args.toArray());
        long t = total != null ? total : 0L;
        if (t == 0) {
            return new PageImpl<>(List.of(), pageable, 0);
        }
        List<Object> pageArgs = new ArrayList<>(fs.args);
        pageArgs.add(pageable.getPageSize());
        pageArgs.add(pageable.getOffset());
        String sql = """
                SELECT p.id, p.code_promo, p.remise, p.remise_percent_mode, p.expire_at, p.create_at
                FROM registration_promo_code p
                WHERE %s
                ORDER BY %s
                LIMIT ? OFFSET ?
                """.formatted(fs.whereSql, resolvePromoOrder(pageable.getSort()));
        // getBoolean reads a NULL remise_percent_mode as false, and a NULL remise reads as 0.
        List<RegistrationPromoCode> rows = jdbcTemplate.query(sql, (rs, rowNum) -> {
            RegistrationPromoCode p = new RegistrationPromoCode();
            p.setId(rs.getString("id"));
            p.setCodePromo(rs.getString("code_promo"));
            p.setRemise(rs.getDouble("remise"));
            p.setRemisePercentMode(rs.getBoolean("remise_percent_mode"));
            p.setExpireAt(toOffset(rs.getTimestamp("expire_at")));
            p.setCreateAt(toOffset(rs.getTimestamp("create_at")));
            return p;
        }, pageArgs.toArray());
        return new PageImpl<>(rows, pageable, t);
    }

    /**
     * Both LATERAL subqueries return at most one row per subscription, and LEFT JOIN ... ON TRUE
     * keeps structures that have none, with NULL columns. promo picks the most recently created
     * non-deleted code linked to the subscription; pay picks the latest non-deleted payment
     * carrying a non-blank promo code and finds that code's promoter number with a trimmed,
     * case-insensitive match.
     */
    private static final String CLIENT_FROM = """
            FROM structure s
            JOIN abonnement ab ON ab.id = s.abonnement_id AND ab.delete_at IS NULL
            LEFT JOIN LATERAL (
                SELECT rpc.numero_du_promoteur, rpc.code_promo
                FROM registration_promo_code_abonnement rpa
                JOIN registration_promo_code rpc ON rpc.id = rpa.id_promo_code AND rpc.delete_at IS NULL
                WHERE rpa.id_abonnement = ab.id
                ORDER BY rpc.create_at DESC NULLS LAST
                LIMIT 1
            ) promo ON TRUE
            LEFT JOIN LATERAL (
                SELECT ph.promo_code,
                       rpc2.numero_du_promoteur
                FROM payment_history ph
                LEFT JOIN registration_promo_code rpc2
                       ON LOWER(TRIM(rpc2.code_promo)) = LOWER(TRIM(ph.promo_code))
                      AND rpc2.delete_at IS NULL
                WHERE ph.abonnement_id = ab.id
                  AND ph.delete_at IS NULL
                  AND ph.promo_code IS NOT NULL
                  AND TRIM(ph.promo_code) <> ''
                ORDER BY COALESCE(ph.payment_date, ph.create_at) DESC NULLS LAST
                LIMIT 1
            ) pay ON TRUE
            """;

    /**
     * whereSql holds the conditions without the WHERE keyword, and args lists one value for each ?
     * in the order they appear, which the count and page queries rely on.
     */
    private record FilterSql(String whereSql, List<Object> args) {}

    private FilterSql buildClientWhere(String partnerId, ClientFilter filter) {
        // partnerId is always the first argument because its placeholder opens the fragment.
        StringBuilder where = new StringBuilder("s.delete_at IS NULL AND ab.local_partner_id = ?");
        List<Object> args = new ArrayList<>();
        args.add(partnerId);
        if (filter.q() != null && !filter.q().isBlank()) {
            where.append(" AND (\n");
            where.append("   LOWER(s.name) LIKE ?\n");
            where.append("   OR LOWER(ab.licence_key) LIKE ?\n");
            where.append("   OR LOWER(COALESCE(s.ville, '')) LIKE ?\n");
            where.append("   OR LOWER(COALESCE(s.pays, '')) LIKE ?\n");
            where.append("   OR LOWER(COALESCE(s.phone, '')) LIKE ?\n");
            where.append("   OR LOWER(COALESCE(promo.numero_du_promoteur, '')) LIKE ?\n");
            where.append("   OR LOWER(COALESCE(pay.numero_du_promoteur, '')) LIKE ?\n");
            where.append("   OR LOWER(COALESCE(promo.code_promo, '')) LIKE ?\n");
            where.append(" )\n");
            // The term is trimmed, lower-cased and wrapped in % for a substring match against the
            // lower-cased columns; for example " Dakar " becomes "%dakar%".
            String qp = "%" + filter.q().trim().toLowerCase() + "%";
            // The loop count must equal the eight LIKE placeholders appended above, or the
            // arguments shift out of position.
            for (int i = 0; i < 8; i++) {
                args.add(qp);
            }
        }
        if (filter.filterMode() != null && !filter.filterMode().isBlank()) {
            where.append(" AND ab.subscription_mode = ?");
            args.add(filter.filterMode().trim().toUpperCase());
        }
        // The validity condition is literal SQL with NOW(), so it adds no arguments and the
        // argument order stays intact.
        appendValidityFilter(where, "ab.expire_at", filter.filterValidity());
        return new FilterSql(where.toString(), args);
    }

    private FilterSql buildPaymentWhere(String partnerId, PaymentFilter filter) {
        // Payments are excluded when either the payment or its subscription is soft-deleted.
        StringBuilder where = new StringBuilder("a.delete_at IS NULL AND a.local_partner_id = ? AND ph.delete_at IS NULL");
        List<Object> args = new ArrayList<>();
        args.add(partnerId);
        if (filter.q() != null && !filter.q().isBlank()) {
            where.append(" AND (\n");
            where.append("   LOWER(ph.transaction_reference) LIKE ?\n");
            where.append("   OR LOWER(ph.licence_key) LIKE ?\n");
            where.append(" )\n");
            String qp = "%" + filter.q().trim().toLowerCase() + "%";
            args.add(qp);
            args.add(qp);
        }
        if (filter.filterStatus() != null && !filter.filterStatus().isBlank()) {
            String status = filter.filterStatus().trim().toUpperCase();
            // The three named groups expand into fixed IN lists and bind nothing; any other value
            // is bound as one exact status, so for example "refunded" becomes "REFUNDED" and
            // matches only that status.
            switch (status) {
                case "SUCCEEDED" -> where.append(" AND ph.payment_status = 'SUCCEEDED'");
                case "PENDING" -> where.append(
                        " AND ph.payment_status IN ('PENDING','REQUIRES_ACTION','REQUIRES_PAYMENT_METHOD')");
                case "FAILED" -> where.append(
                        " AND ph.payment_status IN ('FAILED','CANCELLED','REFUNDED')");
                default -> {
                    where.append(" AND ph.payment_status = ?");
                    args.add(status);
                }
            }
        }
        // Date arguments are appended after the search and status arguments, matching the order of
        // their placeholders in the fragment.
        appendDateRange(where, args, PAYMENT_AT, filter.fromDate(), filter.toDate());
        return new FilterSql(where.toString(), args);
    }

    private FilterSql buildCommissionWhere(String partnerId, CommissionFilter filter) {
        StringBuilder where = new StringBuilder("e.local_partner_id = ?");
        List<Object> args = new ArrayList<>();
        args.add(partnerId);
        if (filter.filterStatus() != null && !filter.filterStatus().isBlank()) {
            where.append(" AND e.statut = ?");
            args.add(filter.filterStatus().trim().toUpperCase());
        }
        // The commission date range applies to the entry creation timestamp.
        appendDateRange(where, args, "e.create_at", filter.fromDate(), filter.toDate());
        return new FilterSql(where.toString(), args);
    }

    private FilterSql buildPromoWhere(String partnerId, PromoCodeFilter filter) {
        StringBuilder where = new StringBuilder("p.delete_at IS NULL AND p.local_partner_id = ?");
        List<Object> args = new ArrayList<>();
        args.add(partnerId);
        if (filter.q() != null && !filter.q().isBlank()) {
            where.append(" AND LOWER(p.code_promo) LIKE ?");
            // Lower-casing both sides makes the promo code search case-insensitive.
            args.add("%" + filter.q().trim().toLowerCase() + "%");
        }
        appendValidityFilter(where, "p.expire_at", filter.filterValidity());
        return new FilterSql(where.toString(), args);
    }

    /**
     * The active branch needs parentheses because its OR would otherwise bind with the surrounding
     * AND conditions; a NULL expiry counts as active and never as expired, and expiry exactly at
     * NOW() counts as expired.
     */
    private static void appendValidityFilter(StringBuilder where, String col, String filterValidity) {
        if (filterValidity == null || filterValidity.isBlank()) {
            return;
        }
        switch (filterValidity.trim().toLowerCase()) {
            case "active" -> where.append(" AND (").append(col).append(" IS NULL OR ").append(col).append(" > NOW())");
            case "expired" -> where.append(" AND ").append(col).append(" IS NOT NULL AND ").append(col).append(" <= NOW()");
            default -> { }
        }
    }

    /**
     * The column is cast to a date before comparing, so the range includes every time on both the
     * from day and the to day; the dates are bound as ISO text and cast back to date in SQL.
     */
    private static void appendDateRange(StringBuilder where, List<Object> args, String col, LocalDate from, LocalDate to) {
        if (from != null) {
            where.append(" AND (").append(col).append(")::date >= CAST(? AS date)");
            args.add(from.toString());
        }
        if (to != null) {
            where.append(" AND (").append(col).append(")::date <= CAST(? AS date)");
            args.add(to.toString());
        }
    }

    /**
     * Only the first sort order is used; the default is creation date descending, and an unknown
     * property falls back to s.create_at but keeps the requested direction. For example, sort
     * name,asc produces "s.name ASC NULLS LAST".
     */
    private static String resolveClientOrder(Sort sort) {
        String prop = "createAt";
        Sort.Direction dir = Sort.Direction.DESC;
        if (sort != null && sort.isSorted()) {
            Sort.Order order = sort.iterator().next();
            prop = order.getProperty();
            dir = order.getDirection();
        }
        String col = switch (prop) {
            case "name" -> "s.name";
            case "ville" -> "s.ville";
            case "licenceKey" -> "ab.licence_key";
            case "subscriptionMode" -> "ab.subscription_mode";
            case "expireAt" -> "ab.expire_at";
            // Sorting by promoter number repeats the SELECT expression so rows order by the same
            // value they show.
            case "numeroPromoteur" ->
                    "COALESCE(NULLIF(TRIM(promo.numero_du_promoteur), ''), NULLIF(TRIM(pay.numero_du_promoteur), ''))";
            default -> "s.create_at";
        };
        // NULLS LAST applies in both directions, so rows without a value always come after those
        // with one.
        return col + (dir == Sort.Direction.ASC ? " ASC NULLS LAST" : " DESC NULLS LAST");
    }

    /**
     * The default and any unknown property sort by the coalesced payment date, the same value
     * shown as the payment date.
     */
    private static String resolvePaymentOrder(Sort sort) {
        String prop = "paymentDate";
        Sort.Direction dir = Sort.Direction.DESC;
        if (sort != null && sort.isSorted()) {
            Sort.Order order = sort.iterator().next();
            prop = order.getProperty();
            dir = order.getDirection();
        }
        String col = switch (prop) {
            case "amount" -> "ph.amount";
            case "paymentStatus" -> "ph.payment_status";
            case "createAt" -> "ph.create_at";
            default -> PAYMENT_AT;
        };
        return col + (dir == Sort.Direction.ASC ? " ASC NULLS LAST" : " DESC NULLS LAST");
    }

    /**
     * Only montant and statut map to their own columns; every other property sorts by the entry
     * creation date.
     */
    private static String resolveCommissionOrder(Sort sort) {
        String prop = "createAt";
        Sort.Direction dir = Sort.Direction.DESC;
        if (sort != null && sort.isSorted()) {
            Sort.Order order = sort.iterator().next();
            prop = order.getProperty();
            dir = order.getDirection();
        }
        String col = switch (prop) {
            case "montant" -> "e.montant";
            case "statut" -> "e.statut";
            default -> "e.create_at";
        };
        return col + (dir == Sort.Direction.ASC ? " ASC NULLS LAST" : " DESC NULLS LAST");
    }

    /**
     * Sorting is limited to code, discount, expiry and creation date, with creation date as the
     * fallback.
     */
    private static String resolvePromoOrder(Sort sort) {
        String prop = "createAt";
        Sort.Direction dir = Sort.Direction.DESC;
        if (sort != null && sort.isSorted()) {
            Sort.Order order = sort.iterator().next();
            prop = order.getProperty();
            dir = order.getDirection();
        }
        String col = switch (prop) {
            case "codePromo" -> "p.code_promo";
            case "remise" -> "p.remise";
            case "expireAt" -> "p.expire_at";
            default -> "p.create_at";
        };
        return col + (dir == Sort.Direction.ASC ? " ASC NULLS LAST" : " DESC NULLS LAST");
    }

    /**
     * Fixing the offset to UTC keeps the same instant whatever the JVM time zone; a null timestamp
     * stays null.
     */
    private static OffsetDateTime toOffset(Timestamp ts) {
        return ts != null ? ts.toInstant().atOffset(ZoneOffset.UTC) : null;
    }

    private static String nullToEmpty(String v) {
        return v != null ? v : "";
    }

    /**
     * Matching uses the exact constant name after trimming, so it is case-sensitive; blank text or
     * a name with no matching constant yields null instead of throwing.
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
