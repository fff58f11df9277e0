/*
 * Reads per-structure sync status for an admin view straight from the database with JdbcTemplate,
 * without writing anything. loadSummary reads the sync_historique row together with a count of
 * sync_conflict_log entries from the last 24 hours, maps it through mapSummary, and derives the
 * active flag with isSyncActive using the same "now" it used for the conflict window.
 * loadConflictsPage lists those recent conflicts newest first, running a count query before the
 * page query. Both methods turn any database error into an empty result instead of throwing, and
 * both mappers read timestamp columns through readOffsetDateTime.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminStructureSyncConflictRow;
import com.pelralio.suite.store.admin.dto.AdminStructureSyncSummary;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Détail synchronisation portail (lecture seule).
 */
@Service
public class AdminStructureSyncDetailService {

    private final JdbcTemplate jdbcTemplate;

    public AdminStructureSyncDetailService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * A structure counts as active only when both the last successful pull and the last successful
     * push fall within the 24 hours before now, and a missing timestamp fails its side. The bound
     * is inclusive: with now at 12:00, a pull at exactly 12:00 the previous day passes, while a
     * push at 11:59 that day fails and makes the result false.
     */
    public static boolean isSyncActive(OffsetDateTime lastSuccessPullAt, OffsetDateTime lastSuccessPushAt, OffsetDateTime now) {
        OffsetDateTime cutoff = now.minusHours(24);
        boolean pullOk = lastSuccessPullAt != null && !lastSuccessPullAt.isBefore(cutoff);
        boolean pushOk = lastSuccessPushAt != null && !lastSuccessPushAt.isBefore(cutoff);
        return pullOk && pushOk;
    }

    public AdminStructureSyncSummary loadSummary(String structureId) {
        // One UTC instant drives both the 24-hour conflict window in the query and the active
        // check in mapSummary, so the two cannot disagree about the cutoff.
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        OffsetDateTime conflictSince = now.minusHours(24);
        try {
            // Bind order must follow the placeholders: the structure id and the cutoff for the
            // conflict subquery, then the structure id again for the outer filter. Both sides
            // compare ids as text, so a String parameter is enough.
            List<AdminStructureSyncSummary> rows = jdbcTemplate.query(
                    """
                    SELECT h.structure_id::text,
                           h.last_success_pull_at,
                           h.last_success_push_at,
                           h.total_changes,
                           h.last_version,
                           COALESCE((
                               SELECT COUNT(*)::bigint
                               FROM sync_conflict_log c
                               WHERE c.structure_id::text = ?
                                 AND c.created_at >= ?
                           ), 0) AS conflicts_24h,
                           (h.structure_id IS NOT NULL) AS has_historique
                    FROM sync_historique h
                    WHERE h.structure_id::text = ?
                    """,
                    (rs, rowNum) -> mapSummary(rs, structureId, now),
                    structureId,
                    conflictSince,
                    structureId
            );
            // With no sync_historique row the query returns nothing, and the fallback below
            // reports no history, no activity and zero conflicts, even if conflicts were logged.
            if (!rows.isEmpty()) {
                return rows.getFirst();
            }
        } catch (Exception ignored) {
            // en cas d'erreur, repli sur un résumé vide
        }
        return emptySummary(structureId, now);
    }

    public Page<AdminStructureSyncConflictRow> loadConflictsPage(String structureId, int page, int size) {
        OffsetDateTime since = OffsetDateTime.now(ZoneOffset.UTC).minusHours(24);
        // Out-of-range paging is clamped rather than rejected: page -3 with size 500 becomes page
        // 0 with size 100, and size 0 becomes 1, which also keeps PageRequest.of from throwing.
        Pageable pageable = PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 100));
        try {
            Long total = jdbcTemplate.queryForObject(
                    """
                    SELECT COUNT(*)
                    FROM sync_conflict_log
                    WHERE structure_id::text = ?
                      AND created_at >= ?
                    """,
                    Long.class,
                    structureId,
                    since
            );
            long t = total != null ? total : 0L;
            // An empty window returns early without running the page query.
            if (t == 0L) {
                return new PageImpl<>(List.of(), pageable, 0);
            }
            // The offset comes from the clamped pageable, so page 2 with size 20 skips 40 rows.
            // The ORDER BY gives OFFSET a stable newest-first sequence to page through.
            List<AdminStructureSyncConflictRow> content = jdbcTemplate.query(
                    """
                    SELECT created_at, table_name, row_id, error_code, device_id
                    FROM sync_conflict_log
                    WHERE structure_id::text = ?
                      AND created_at >= ?
                    ORDER BY created_at DESC
                    OFFSET ? LIMIT ?
                    """,
                    (rs, rowNum) -> mapConflict(rs),
                    structureId,
                    since,
                    (int) pageable.getOffset(),
                    pageable.getPageSize()
            );
            return new PageImpl<>(content, pageable, t);
        } catch (Exception e) {
            // Any failure in either query yields an empty page with total 0, so callers cannot
            // tell an error from a structure with no recent conflicts.
            return new PageImpl<>(List.of(), pageable, 0);
        }
    }

    private AdminStructureSyncSummary mapSummary(ResultSet rs, String structureId, OffsetDateTime now) throws SQLException {
        OffsetDateTime pullAt = readOffsetDateTime(rs, "last_success_pull_at");
        OffsetDateTime pushAt = readOffsetDateTime(rs, "last_success_push_at");
        Long totalChanges = rs.getObject("total_changes", Long.class);
        Long lastVersion = rs.getObject("last_version", Long.class);
        long conflicts = rs.getLong("conflicts_24h");
        boolean hasHistorique = rs.getBoolean("has_historique");
        boolean active = isSyncActive(pullAt, pushAt, now);
        return new AdminStructureSyncSummary(
                structureId,
                pullAt,
                pushAt,
                totalChanges,
                lastVersion,
                active,
                conflicts,
                hasHistorique
        );
    }

    private static AdminStructureSyncSummary emptySummary(String structureId, OffsetDateTime now) {
        return new AdminStructureSyncSummary(structureId, null, null, null, null, false, 0L, false);
    }

    private static AdminStructureSyncConflictRow mapConflict(ResultSet rs) throws SQLException {
        return new AdminStructureSyncConflictRow(
                readOffsetDateTime(rs, "created_at"),
                rs.getString("table_name"),
                rs.getString("row_id"),
                rs.getString("error_code"),
                rs.getObject("device_id", UUID.class)
        );
    }

    /**
     * Tries the driver's direct OffsetDateTime mapping first and falls back to a Timestamp read as
     * a UTC instant. A SQL NULL in the column gives null either way.
     */
    private static OffsetDateTime readOffsetDateTime(ResultSet rs, String column) throws SQLException {
        OffsetDateTime odt = rs.getObject(column, OffsetDateTime.class);
        if (odt != null) {
            return odt;
        }
        Timestamp ts = rs.getTimestamp(column);
        if (ts != null) {
            return ts.toInstant().atOffset(ZoneOffset.UTC);
        }
        return null;
    }
}
