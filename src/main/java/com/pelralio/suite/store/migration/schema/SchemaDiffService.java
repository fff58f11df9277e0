/*
 * Compares table presence and column types between the source schema and the target public schema.
 * diffTables checks whether each requested table exists on each side. It loads the
 * information_schema columns only when a table exists on both sides, then compareMaps records
 * differences in a SchemaDiffReport. logReport writes that report out at info level.
 */
package com.pelralio.suite.store.migration.schema;

import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.util.MigrationSchemaNames;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Compare les colonnes de tables entre la base source et la cible.
 */
@Service
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class SchemaDiffService {

    private static final Logger log = LoggerFactory.getLogger(SchemaDiffService.class);

    /**
     * The columns are ordered by ordinal_position when read, but compareMaps later re-sorts them
     * by name.
     */
    private static final String SQL_COLUMNS =
            """
            SELECT column_name, data_type, is_nullable, column_default
            FROM information_schema.columns
            WHERE table_schema = ? AND table_name = ?
            ORDER BY ordinal_position
            """;

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final JdbcTemplate targetJdbcTemplate;
    private final MigrationProperties migrationProperties;

    public SchemaDiffService(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            JdbcTemplate targetJdbcTemplate,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.targetJdbcTemplate = targetJdbcTemplate;
        this.migrationProperties = migrationProperties;
    }

    public SchemaDiffReport diffTables(Set<String> tableNames) {
        SchemaDiffReport report = new SchemaDiffReport();
        // The source schema is resolved from configuration, while the target schema is always
        // "public".
        String sourceSchema =
                MigrationSchemaNames.resolveSourceSchemaForMetadata(
                        migrationProperties.getSourcePostgresSchema());

        for (String table : tableNames) {
            // Locale.ROOT avoids locale-dependent case rules. Every lookup and report key uses
            // this lowercased name, so "Tache" and "tache" collapse to a single entry.
            String lowerName = table.toLowerCase(Locale.ROOT);

            try {
                boolean src = tableExists(migrationSourceJdbc.jdbc(), sourceSchema, lowerName);
                boolean tgt = tableExists(targetJdbcTemplate, "public", lowerName);

                // The four presence combinations are handled in turn: present in source only,
                // present in target only, absent from both (recorded as a message), and present on
                // both, which falls through to the column comparison.
                if (src && !tgt) {
                    report.addTableOnlyInSource(lowerName);
                    log.warn("[schema] Table {} présente uniquement en SOURCE", lowerName);
                    continue;
                }
                if (!src && tgt) {
                    report.addTableOnlyInTarget(lowerName);
                    log.warn("[schema] Table {} présente uniquement en CIBLE", lowerName);
                    continue;
                }
                if (!src && !tgt) {
                    report.addColumnDiff(lowerName, "Table absente des deux côtés (nom incorrect ?)");
                    continue;
                }

                Map<String, TableColumnMeta> sourceCols = loadColumns(migrationSourceJdbc.jdbc(), sourceSchema, lowerName);
                Map<String, TableColumnMeta> targetCols = loadColumns(targetJdbcTemplate, "public", lowerName);

                compareMaps(report, lowerName, sourceCols, targetCols);
            } catch (DataAccessException e) {
                Throwable cause = e.getMostSpecificCause();
                String msg = cause != null ? cause.getMessage() : e.getMessage();
                log.warn("[schema] Table {} : lecture métadonnées ignorée ({})", lowerName, msg);
                report.addColumnDiff(lowerName, "Comparaison ignorée (source ou cible inaccessible) : " + msg);
            }
        }
        return report;
    }

    private static boolean tableExists(JdbcTemplate jdbc, String tableSchema, String table) {
        Integer count = jdbc.queryForObject(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ? AND table_name = ?",
                Integer.class,
                tableSchema,
                table);
        // A null count is treated as absence, just as zero is.
        return count != null && count > 0;
    }

    private Map<String, TableColumnMeta> loadColumns(JdbcTemplate jdbc, String tableSchema, String table) {
        List<TableColumnMeta> rows = jdbc.query(
                SQL_COLUMNS,
                (rs, rowNum) -> new TableColumnMeta(
                        rs.getString("column_name").toLowerCase(Locale.ROOT),
                        rs.getString("data_type"),
                        rs.getString("is_nullable"),
                        rs.getString("column_default")),
                tableSchema,
                table);
        Map<String, TableColumnMeta> map = new HashMap<>();
        for (TableColumnMeta meta : rows) {
            map.put(meta.columnName(), meta);
        }
        return map;
    }

    private void compareMaps(
            SchemaDiffReport report,
            String table,
            Map<String, TableColumnMeta> sourceCols,
            Map<String, TableColumnMeta> targetCols) {
        Set<String> all = new HashSet<>();
        all.addAll(sourceCols.keySet());
        all.addAll(targetCols.keySet());
        // The union of both key sets is sorted, so messages come out in alphabetical column order.
        // For example, source {id, nom} and target {code, id} yield "code : uniquement en CIBLE"
        // and then "nom : uniquement en SOURCE".
        for (String col : all.stream().sorted().collect(Collectors.toList())) {
            TableColumnMeta s = sourceCols.get(col);
            TableColumnMeta t = targetCols.get(col);
            if (s == null) {
                report.addColumnDiff(table, "Colonne " + col + " : uniquement en CIBLE");
                continue;
            }
            if (t == null) {
                report.addColumnDiff(table, "Colonne " + col + " : uniquement en SOURCE");
                continue;
            }
            // Only data_type is compared, and case is ignored, so "integer" and "INTEGER" match;
            // nullability and defaults never produce a message here.
            if (!normalizeType(s.dataType()).equals(normalizeType(t.dataType()))) {
                report.addColumnDiff(table,
                        "Colonne " + col + " : type source=" + s.dataType() + " cible=" + t.dataType());
            }
        }
    }

    private static String normalizeType(String dataType) {
        // A missing type becomes an empty string, so two null types count as equal rather than
        // throwing.
        if (dataType == null) {
            return "";
        }
        return dataType.toLowerCase(Locale.ROOT);
    }

    public void logReport(SchemaDiffReport report) {
        // The flags and messages are logged separately, so a table can produce several lines.
        report.getByTable().forEach((name, diff) -> {
            if (diff.isOnlyInSource()) {
                log.info("[schema] {} : uniquement source", name);
            }
            if (diff.isOnlyInTarget()) {
                log.info("[schema] {} : uniquement cible", name);
            }
            for (String m : diff.getMessages()) {
                log.info("[schema] {} : {}", name, m);
            }
        });
    }
}
