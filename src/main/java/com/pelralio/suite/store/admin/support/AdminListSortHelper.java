/*
 * Keeps admin list sorting to whitelisted properties. Each public set names the fields one list
 * may be sorted by. pickField turns a requested name into one of those fields or a fallback, and
 * parseDirection turns the raw direction into a Sort.Direction. The result then goes either to
 * singleSort and pageable for repository queries, or to one of the comparators for lists sorted in
 * memory. The comparators fall back to a default field for names they don't handle, so the field
 * and direction should come from pickField and parseDirection first.
 */
package com.pelralio.suite.store.admin.support;

import com.pelralio.suite.store.admin.dto.AdminStructureSyncRow;
import com.pelralio.suite.store.admin.dto.TableStatRow;
import com.pelralio.suite.store.models.UpdateConfig;

import java.util.Comparator;
import java.util.Set;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Sécurise le tri des listes du portail admin (champs autorisés uniquement).
 */
public final class AdminListSortHelper {

    /**
     * Only these exact, case-sensitive names pass pickField for the business user list. Any other
     * request gets the caller's fallback.
     */
    public static final Set<String> BIZ_USER_ACCOUNTS = Set.of(
            "createAt", "firstName", "lastName", "phone", "structureId", "structureName", "lastConnectedAt");

    public static final Set<String> ABONNEMENT_ADMIN = Set.of(
            "createAt", "licenceKey", "subscriptionMode", "expireAt", "apiObjetId");

    public static final Set<String> STRUCTURE_ACTIVITY = Set.of(
            "name", "structureId", "apiObjetId", "ville", "createAt",
            "subscriptionMode", "expireAt", "lastInvoice",
            "lastConnection", "lastActivity");

    public static final Set<String> ADMIN_ACCOUNT = Set.of(
            "username", "superAdmin", "enabled", "bannedUntil", "createdAt");

    /**
     * These names match the cases of updateConfigComparator. createAt is handled by that method's
     * default branch.
     */
    public static final Set<String> UPDATE_CONFIG = Set.of(
            "createAt", "version", "shortVersion", "suiteProduct", "app", "appPlatform", "extension");

    /**
     * These names match structureSyncComparator. structureName is handled by its default branch.
     */
    public static final Set<String> STRUCTURE_SYNC = Set.of(
            "structureName", "structureId", "abonnementExpireAt",
            "lastSuccessPullAt", "lastSuccessPushAt",
            "totalChanges", "lastVersion", "syncActive", "conflictsLast24h");

    /**
     * Matches the two orderings that tableStatComparator distinguishes.
     */
    public static final Set<String> TABLE_STAT = Set.of(
            "name", "liveRows");

    public static final Set<String> SUPPORT_TICKET = Set.of(
            "createAt", "updateAt", "ticketNumber", "priority", "status", "category");

    public static final Set<String> CRM_FOLDER = Set.of(
            "sortOrder", "name", "createAt", "updateAt", "active");

    public static final Set<String> PAYMENT_HISTORY = Set.of(
            "paymentDate", "createAt", "amount", "transactionReference", "paymentStatus", "paymentMethod",
            "countryCode", "promoCode");

    public static final Set<String> LOCAL_PARTNER = Set.of(
            "createAt", "code", "raisonSociale", "email", "pays", "ville", "tauxRistourne", "statut");

    public static final Set<String> PARTNER_CLIENT = Set.of(
            "name", "ville", "licenceKey", "subscriptionMode", "expireAt", "createAt", "numeroPromoteur");

    public static final Set<String> PARTNER_PAYMENT = Set.of(
            "paymentDate", "amount", "paymentStatus", "createAt");

    public static final Set<String> PARTNER_COMMISSION = Set.of(
            "montant", "createAt", "statut");

    public static final Set<String> PARTNER_PROMO_CODE = Set.of(
            "codePromo", "remise", "expireAt", "createAt");

    public static final Set<String> PARTNER_WITHDRAWAL = Set.of(
            "requestedAt", "montantTotal", "statut", "processedAt");

    private AdminListSortHelper() {}

    /**
     * Any non-blank value other than "asc" (trimmed, any case) gives DESC, so "ascending" sorts
     * descending. Only null or blank input returns the fallback.
     */
    public static Sort.Direction parseDirection(String raw, Sort.Direction fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        return "asc".equalsIgnoreCase(raw.trim()) ? Sort.Direction.ASC : Sort.Direction.DESC;
    }

    /**
     * Returns the trimmed name only when the set contains it. For example, " version " gives
     * "version" and "password" gives the fallback. The fallback itself is not checked against the
     * set.
     */
    public static String pickField(String requested, Set<String> allowed, String fallback) {
        if (requested == null || requested.isBlank()) return fallback;
        String t = requested.trim();
        return allowed.contains(t) ? t : fallback;
    }

    /**
     * Clamps the page to at least 0 and the size to 1..100. Page -3 with size 500 becomes page 0,
     * size 100, and size 0 becomes 1.
     */
    public static Pageable pageable(int page, int size, Sort sort) {
        return PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 100), sort);
    }

    public static Sort singleSort(String property, Sort.Direction direction) {
        return Sort.by(direction, property);
    }

    /**
     * Text fields compare case-insensitively, and unknown names sort by createAt. reversed() wraps
     * the nullsLast comparator, so null values come last in ascending order but first in
     * descending order.
     */
    public static Comparator<UpdateConfig> updateConfigComparator(String field, Sort.Direction dir) {
        // A switch on a null String throws NullPointerException, so field must not be null.
        // pickField with a non-null fallback ensures this.
        Comparator<UpdateConfig> c = switch (field) {
            case "version" -> Comparator.comparing(UpdateConfig::getVersion, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            case "shortVersion" -> Comparator.comparing(UpdateConfig::getShortVersion, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            case "suiteProduct" -> Comparator.comparing(UpdateConfig::getSuiteProduct, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            case "app" -> Comparator.comparing(UpdateConfig::getApp, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            case "appPlatform" -> Comparator.comparing(UpdateConfig::getAppPlatform, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            case "extension" -> Comparator.comparing(UpdateConfig::getExtension, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            default -> Comparator.comparing(UpdateConfig::getCreateAt, Comparator.nullsLast(Comparator.naturalOrder()));
        };
        return dir == Sort.Direction.DESC ? c.reversed() : c;
    }

    public static Comparator<AdminStructureSyncRow> structureSyncComparator(String field, Sort.Direction dir) {
        Comparator<AdminStructureSyncRow> c = switch (field) {
            case "structureId" -> Comparator.comparing(AdminStructureSyncRow::structureId, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            case "abonnementExpireAt" -> Comparator.comparing(AdminStructureSyncRow::abonnementExpireAt, Comparator.nullsLast(Comparator.naturalOrder()));
            case "lastSuccessPullAt" -> Comparator.comparing(AdminStructureSyncRow::lastSuccessPullAt, Comparator.nullsLast(Comparator.naturalOrder()));
            case "lastSuccessPushAt" -> Comparator.comparing(AdminStructureSyncRow::lastSuccessPushAt, Comparator.nullsLast(Comparator.naturalOrder()));
            case "totalChanges" -> Comparator.comparing(AdminStructureSyncRow::totalChanges, Comparator.nullsLast(Comparator.naturalOrder()));
            case "lastVersion" -> Comparator.comparing(AdminStructureSyncRow::lastVersion, Comparator.nullsLast(Comparator.naturalOrder()));
            // With this key, false sorts before true in ascending order.
            case "syncActive" -> Comparator.comparing(AdminStructureSyncRow::syncActive);
            case "conflictsLast24h" -> Comparator.comparingLong(AdminStructureSyncRow::conflictsLast24h);
            default -> Comparator.comparing(AdminStructureSyncRow::structureName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        };
        return dir == Sort.Direction.DESC ? c.reversed() : c;
    }

    /**
     * Only "liveRows" sorts numerically. Every other value, including "name", sorts by name
     * without regard to case.
     */
    public static Comparator<TableStatRow> tableStatComparator(String field, Sort.Direction dir) {
        Comparator<TableStatRow> c = switch (field) {
            case "liveRows" -> Comparator.comparingLong(TableStatRow::liveRows);
            default -> Comparator.comparing(TableStatRow::name, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        };
        return dir == Sort.Direction.DESC ? c.reversed() : c;
    }

}
