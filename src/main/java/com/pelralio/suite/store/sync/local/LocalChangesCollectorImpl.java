/*
 * Gathers every row flagged local_change = true for one structure from the given tables, table by
 * table in syncOrder, and turns each into a push ChangeItem carrying its id, its full row as a
 * map, and its update_at. collectLocalChanges reads information_schema once to learn which tables
 * carry the marker columns. It then runs one native query per eligible table, parses the
 * row_to_json text with Jackson and normalizes the timestamp. Active only under the local and
 * localdev profiles.
 */
package com.pelralio.suite.store.sync.local;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.sync.SyncPasswordColumnGuard;
import com.pelralio.suite.store.sync.dto.SyncPushRequest;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Implémentation du collecteur de changements locaux (local_change = true).
 * Utilise des requêtes natives (Lombok @Slf4j, EntityManager).
 */
@Slf4j
@Component
@Profile({"local", "localdev"})
public class LocalChangesCollectorImpl implements LocalChangesCollector {

    private static final DateTimeFormatter ISO_DATE_TIME = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    @PersistenceContext
    private EntityManager entityManager;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    @SuppressWarnings("unchecked")
    public List<SyncPushRequest.ChangeItem> collectLocalChanges(UUID structureId, List<String> syncOrder) {
        // A null or empty table order returns an immutable empty list without touching the
        // database.
        if (syncOrder == null || syncOrder.isEmpty()) {
            return Collections.emptyList();
        }

        // One metadata query up front. Table keys and column names are lowercased, which is why
        // the lookup below lowercases tableName.
        Map<String, Set<String>> tableColumns = loadTableColumnsForSync(syncOrder);
        List<SyncPushRequest.ChangeItem> out = new ArrayList<>();
        String structureIdStr = structureId.toString();

        for (String tableName : syncOrder) {
            Set<String> cols = tableColumns.get(tableName.toLowerCase());
            // Tables lacking either marker column, or absent from the public schema, are skipped
            // rather than queried.
            if (cols == null || !cols.contains("suite_data_version") || !cols.contains("local_change")) {
                continue;
            }
            boolean hasStructureId = cols.contains("structure_id");
            // Rows must be scoped to one structure. Tables without structure_id are skipped,
            // except the table named structure, which is filtered by its own id.
            if (!hasStructureId && !"structure".equalsIgnoreCase(tableName)) {
                continue;
            }

            String whereClause = "local_change = true";
            if (hasStructureId) {
                // Comparing as text lets the UUID string bind whatever the column's declared type
                // is.
                whereClause += " AND structure_id::text = ?";
            } else if ("structure".equalsIgnoreCase(tableName)) {
                whereClause += " AND id::text = ?";
            }

            // Double quotes inside the name are doubled so it stays a single identifier; for
            // example, client becomes "client".
            String quoted = "\"" + tableName.replace("\"", "\"\"") + "\"";
            // The NULL placeholder keeps update_at at position 1, so row[1] exists for every table
            // and reaches extractDateTime as null.
            String updateAtExpr = cols.contains("update_at") ? "update_at" : "NULL::timestamptz";
            Query query = entityManager.createNativeQuery(
                "SELECT id, " + updateAtExpr + ", CAST(row_to_json(" + quoted + ".*) AS TEXT) AS row_data FROM " + quoted + " WHERE " + whereClause
            );
            // After the skips above this condition always holds, matching the single placeholder
            // in the WHERE clause.
            if (hasStructureId || "structure".equalsIgnoreCase(tableName)) {
                query.setParameter(1, structureIdStr);
            }

            List<Object[]> rows = query.getResultList();
            for (Object[] row : rows) {
                String id = row[0] != null ? row[0].toString() : null;
                if (id == null) continue;

                SyncPushRequest.ChangeItem item = new SyncPushRequest.ChangeItem();
                item.setTableName(tableName);
                item.setId(id);
                // A null row_data becomes "{}", which gives an empty map. The map passes through
                // the password guard before it is attached.
                Map<String, Object> rowData = parseJsonToMap(row[2] != null ? row[2].toString() : "{}");
                SyncPasswordColumnGuard.omitBlankPassword(tableName, rowData);
                item.setRowData(rowData);
                item.setUpdateAt(extractDateTime(row[1]));
                out.add(item);
            }
        }
        return out;
    }

    /** Charge table_name -> noms de colonnes (lowercase) pour les tables concernées par le sync. */
    private Map<String, Set<String>> loadTableColumnsForSync(List<String> syncOrder) {
        // An empty list would otherwise produce an invalid IN ().
        if (syncOrder.isEmpty()) return Map.of();
        // Each name is single-quoted with embedded quotes doubled; for example, structure and
        // client give 'structure','client'. Only four column names are fetched, so each set holds
        // a subset of them.
        String inClause = syncOrder.stream().map(t -> "'" + t.replace("'", "''") + "'").collect(Collectors.joining(","));
        List<Object[]> rows = entityManager.createNativeQuery(
            "SELECT table_name, column_name FROM information_schema.columns " +
            "WHERE table_schema = 'public' AND table_name IN (" + inClause + ") " +
            "AND column_name IN ('suite_data_version','local_change','structure_id','update_at')"
        ).getResultList();
        Map<String, Set<String>> map = new HashMap<>();
        for (Object[] r : rows) {
            String tbl = r[0].toString().toLowerCase();
            map.computeIfAbsent(tbl, k -> new HashSet<>()).add(r[1].toString().toLowerCase());
        }
        return map;
    }

    private OffsetDateTime extractDateTime(Object value) {
        if (value == null) return null;
        if (value instanceof OffsetDateTime ldt) return ldt;
        // A Timestamp is read as its instant and expressed in UTC, whatever the JVM zone.
        if (value instanceof Timestamp ts) return ts.toInstant().atOffset(ZoneOffset.UTC);
        // Any other value is parsed from its string form, and a parse failure yields null instead
        // of stopping the collection.
        try {
            return OffsetDateTime.parse(value.toString(), ISO_DATE_TIME);
        } catch (Exception e) {
            return null;
        }
    }

    private Map<String, Object> parseJsonToMap(String json) {
        if (json == null || json.isBlank()) {
            return new HashMap<>();
        }
        try {
            return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            log.warn("Parse JSON row failed: {}", e.getMessage());
            return new HashMap<>();
        }
    }
}
