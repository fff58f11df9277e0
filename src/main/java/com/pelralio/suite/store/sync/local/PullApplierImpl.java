/*
 * Writes change items sent by the server into the local PostgreSQL database using native SQL.
 * applyPullChanges runs each item in its own new transaction, sets the session flag app.sync_apply
 * around it, and counts the items that were written; a failing item is logged and skipped.
 * applyOne reads the table's column types from information_schema, caching them per table for the
 * batch, and then chooses insertRow or updateRow depending on whether the id already exists. Both
 * builders turn row keys into snake_case and keep only known columns. Values are bound as text
 * parameters cast to the column's type through bindValue and formatValue.
 */
package com.pelralio.suite.store.sync.local;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.services.AccessRoleGuideConfigGuard;
import com.pelralio.suite.store.sync.SyncPasswordColumnGuard;
import com.pelralio.suite.store.sync.dto.SyncChangesResponse;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Applies changes received from the server into the local DB (pull).
 * Uses native SQL; only columns present in the DB are included.
 * Each change runs in its own REQUIRES_NEW transaction.
 */
@Slf4j
@Component
@Profile({"local", "localdev"})
public class PullApplierImpl implements PullApplier {

    private static final DateTimeFormatter ISO_DATE_TIME = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    // Serialises JSON and structured values in quoteJson.
    private final ObjectMapper objectMapper = new ObjectMapper();
    @PersistenceContext
    private EntityManager entityManager;
    // Set to REQUIRES_NEW in the constructor, so each change commits or rolls back on its own,
    // apart from any transaction the caller holds.
    private final TransactionTemplate transactionTemplate;

    public PullApplierImpl(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @Override
    public int applyPullChanges(List<SyncChangesResponse.ChangeItem> changes, long latestVersion) {
        if (changes == null || changes.isEmpty()) {
            return 0;
        }
        // Lives only for this call, so information_schema is queried at most once per distinct
        // table in the batch.
        Map<String, Map<String, String>> columnTypesCache = new HashMap<>();
        int applied = 0;
        for (SyncChangesResponse.ChangeItem item : changes) {
            try {
                // The flag is turned on and then off inside the same transaction, and the finally
                // block clears it even when applyOne throws.
                Boolean ok = transactionTemplate.execute(status -> {
                    setSyncApply(true);
                    try {
                        return applyOne(item, columnTypesCache);
                    } finally {
                        setSyncApply(false);
                    }
                });
                // execute can return null, so only an explicit TRUE is counted; a skipped table
                // (false) is not counted.
                if (Boolean.TRUE.equals(ok)) {
                    applied++;
                }
            } catch (Exception e) {
                // A thrown exception rolls back only this item's transaction; the loop goes on
                // with the next item.
                log.warn("Apply failed {} {}: {}", item.getTableName(), item.getId(), e.getMessage());
            }
        }
        return applied;
    }

    private void setSyncApply(boolean on) {
        try {
            // The third argument, true, makes the setting local to the current transaction. Any
            // error is logged only at trace level and is not rethrown.
            entityManager.createNativeQuery("SELECT set_config('app.sync_apply', ?, true)")
                    .setParameter(1, on ? "true" : "false")
                    .getSingleResult();
        } catch (Exception e) {
            log.trace("set_config app.sync_apply: {}", e.getMessage());
        }
    }

    /**
     * @return true if the row was inserted or updated
     */
    private boolean applyOne(SyncChangesResponse.ChangeItem item, Map<String, Map<String, String>> columnTypesCache) {
        String table = item.getTableName();
        String id = item.getId();
        // A null rowData is treated as an empty map.
        Map<String, Object> rowData = item.getRowData() != null
                ? item.getRowData()
                : new HashMap<>();
        Map<String, String> dbColumnTypes = columnTypesCache.computeIfAbsent(table, this::loadColumnTypes);
        // An empty map means information_schema listed no columns for this name in the public
        // schema, so the item is skipped and reported as not applied.
        if (dbColumnTypes.isEmpty()) {
            return false;
        }
        // The id is compared as text, so a string id matches whatever type the id column has.
        List<?> existing = entityManager.createNativeQuery(
                "SELECT 1 FROM " + escapeTableName(table) + " WHERE id::text = ?")
                .setParameter(1, id)
                .getResultList();
        if (existing.isEmpty()) {
            insertRow(table, rowData, dbColumnTypes);
        } else {
            updateRow(table, id, rowData, dbColumnTypes);
        }
        return true;
    }

    private Map<String, String> loadColumnTypes(String tableName) {
        // Returns a map from column name to the quoted, schema-qualified type. Example: udt_schema
        // pg_catalog with udt_name jsonb gives "pg_catalog"."jsonb". A blank schema falls back to
        // pg_catalog. A blank type name is stored as null, so the column still passes containsKey
        // checks and is bound without a cast.
        List<?> cols = entityManager.createNativeQuery(
                "SELECT column_name, udt_schema, udt_name FROM information_schema.columns " +
                        "WHERE table_schema = 'public' AND table_name = ?")
                .setParameter(1, tableName)
                .getResultList();
        Map<String, String> map = new HashMap<>(cols.size());
        for (Object row : cols) {
            if (row instanceof Object[] r && r.length >= 3 && r[0] != null) {
                String type = null;
                if (r[2] != null && !r[2].toString().isBlank()) {
                    String schema = r[1] == null || r[1].toString().isBlank() ? "pg_catalog" : r[1].toString();
                    type = escapeTableName(schema) + "." + escapeTableName(r[2].toString());
                }
                map.put(r[0].toString(), type);
            }
        }
        return map;
    }

    private String bindValue(Object value, String dataType, List<Object> params) {
        // Returns the SQL fragment for one value. A null formatted value becomes the literal NULL
        // and adds no parameter. Otherwise the text is appended to params and the fragment is ? or
        // CAST(? AS type). Example: 5 for "pg_catalog"."int4" adds "5" and returns CAST(? AS
        // "pg_catalog"."int4"). Fragments must be appended to the SQL in the same order as params.
        String text = formatValue(value, dataType);
        if (text == null) {
            return "NULL";
        }
        params.add(text);
        return dataType == null ? "?" : "CAST(? AS " + dataType + ")";
    }

    private Query nativeQuery(String sql, List<Object> params) {
        Query q = entityManager.createNativeQuery(sql);
        // Binds positional parameters from 1, in list order, matching the order in which bindValue
        // added them.
        for (int i = 0; i < params.size(); i++) {
            q.setParameter(i + 1, params.get(i));
        }
        return q;
    }

    private void insertRow(String tableName, Map<String, Object> rowData, Map<String, String> columnTypes) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(escapeTableName(tableName)).append(" (");
        StringBuilder values = new StringBuilder(" VALUES (");
        List<Object> params = new ArrayList<>();
        boolean first = true;
        for (Map.Entry<String, Object> e : rowData.entrySet()) {
            // Example: key "structureId" maps to column structure_id. Keys whose column is not in
            // the table are dropped.
            String col = toSnake(e.getKey());
            if (!columnTypes.containsKey(col)) {
                continue;
            }
            Object val = e.getValue();
            // local_change -> false (nul or true from the cloud), as updateRow does, so the pulled
            // row is not pushed back as a local change.
            if ("local_change".equals(col)) {
                val = Boolean.FALSE;
            }
            // The password guard can drop a column from the insert.
            if (SyncPasswordColumnGuard.skipColumn(tableName, col, val, false, false)) {
                continue;
            }
            if (!first) {
                sql.append(", ");
                values.append(", ");
            }
            sql.append(escapeColumnName(col));
            values.append(bindValue(val, columnTypes.get(col), params));
            first = false;
        }
        // Closes the column list and appends the VALUES list, whose placeholders follow the same
        // order as the columns.
        sql.append(")").append(values).append(")");
        Query q = nativeQuery(sql.toString(), params);
        q.executeUpdate();
    }

    private void updateRow(String tableName, String id, Map<String, Object> rowData, Map<String, String> columnTypes) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(escapeTableName(tableName)).append(" SET ");
        List<Object> params = new ArrayList<>();
        boolean first = true;
        for (Map.Entry<String, Object> e : rowData.entrySet()) {
            String col = toSnake(e.getKey());
            // id is never set here, because it only appears in the WHERE clause. local_change is
            // reset by the separate statement below.
            if ("id".equals(col) || !columnTypes.containsKey(col) || "local_change".equals(col)) {
                continue;
            }
            if (SyncPasswordColumnGuard.skipColumn(tableName, col, e.getValue(), true, false)) {
                continue;
            }
            // A guard can keep an existing guide config column unchanged instead of overwriting it
            // with the incoming value.
            if (AccessRoleGuideConfigGuard.skipNullGuideConfigOnUpdate(tableName, col, e.getValue(), true)) {
                continue;
            }
            if (!first) {
                sql.append(", ");
            }
            sql.append(escapeColumnName(col)).append(" = ").append(bindValue(e.getValue(), columnTypes.get(col), params));
            first = false;
        }
        // The UPDATE runs only if at least one column survived the filters, which avoids a SET
        // clause with nothing in it.
        if (!first) {
            // The id parameter is appended last, so it matches the final placeholder in the WHERE
            // clause.
            sql.append(" WHERE id = ").append(bindValue(id, columnTypes.get("id"), params));
            Query q = nativeQuery(sql.toString(), params);
            q.executeUpdate();
        }
        // Runs even when no other column was updated, so a pulled row always ends with
        // local_change false.
        if (columnTypes.containsKey("local_change")) {
            List<Object> idParams = new ArrayList<>();
            String idRef = bindValue(id, columnTypes.get("id"), idParams);
            nativeQuery("UPDATE " + escapeTableName(tableName) + " SET local_change = false WHERE id = " + idRef,
                    idParams)
                    .executeUpdate();
        }
    }

    private String quoteJson(Object value) {
        try {
            // Falls back to toString when Jackson cannot serialise the value.
            return objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    private String escapeTableName(String name) {
        // Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
        // The same helper also quotes type schema and type names.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private String escapeColumnName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private String toSnake(String input) {
        // The first character is lowercased without an underscore, so "Id" gives "id". Each later
        // uppercase letter gets its own underscore, so "userURL" gives "user_u_r_l".
        if (input == null || input.isEmpty()) return input;
        StringBuilder sb = new StringBuilder();
        sb.append(Character.toLowerCase(input.charAt(0)));
        for (int i = 1; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String formatValue(Object value, String dataType) {
        if (value == null) return null;
        // JSON columns are checked first, so a String passes through unchanged as JSON text while
        // other objects are serialised. A Map bound for a non-JSON column is serialised as JSON as
        // well.
        if (isJsonColumn(dataType)) {
            if (value instanceof String s) {
                return s;
            }
            return quoteJson(value);
        }
        if (value instanceof Map<?, ?> map) {
            return quoteJson(map);
        }
        if (value instanceof String s) return s;
        if (value instanceof Boolean b) return b ? "true" : "false";
        if (value instanceof Number) return value.toString();
        // ISO_OFFSET_DATE_TIME keeps the offset. Example: 2024-01-02T10:00+02:00 gives
        // "2024-01-02T10:00+02:00", so the cast does not read it in the session time zone.
        if (value instanceof OffsetDateTime ldt) return ldt.format(ISO_DATE_TIME);
        if (value instanceof UUID u) return u.toString();
        if (value instanceof List<?> list) {
            // A list holding a Map or List is serialised as JSON. Otherwise it becomes a
            // PostgreSQL array literal.
            return listContainsStructure(list) ? quoteJson(list) : formatPgArray(list);
        }
        // Java arrays, including primitive arrays, are read by reflection into a list and then
        // handled like a List.
        if (value.getClass().isArray()) {
            int len = java.lang.reflect.Array.getLength(value);
            List<Object> list = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return listContainsStructure(list) ? quoteJson(list) : formatPgArray(list);
        }
        return value.toString();
    }

    private boolean isJsonColumn(String dataType) {
        if (dataType == null) return false;
        String t = dataType.toLowerCase(Locale.ROOT);
        // Compares the lowercased type with the ends of the quoted qualified names built by
        // loadColumnTypes, such as "pg_catalog"."jsonb".
        return t.endsWith(".\"json\"") || t.endsWith(".\"jsonb\"");
    }

    private boolean listContainsStructure(List<?> list) {
        for (Object el : list) {
            if (el instanceof Map || el instanceof List) {
                return true;
            }
        }
        return false;
    }

    private String formatPgArray(List<?> list) {
        // Quotes every element and escapes backslashes and quotes. Example: a, null and b"c give
        // {"a","","b\"c"}, so a null element becomes an empty string, not NULL. An empty list
        // gives {}.
        if (list == null || list.isEmpty()) return "{}";
        StringBuilder sb = new StringBuilder("{\"");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append("\",\"");
            }
            Object el = list.get(i);
            String s = el == null ? "" : el.toString()
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"");
            sb.append(s);
        }
        sb.append("\"}");
        return sb.toString();
    }
}
