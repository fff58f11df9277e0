/*
 * Collects schema differences per table. Each table gets one TableDiff holding two presence flags
 * and a list of free-text messages. The add methods create that entry lazily, so callers never
 * need to register a table first.
 */
package com.pelralio.suite.store.migration.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Résultat de comparaison de schéma (source / cible).
 */
public final class SchemaDiffReport {

    /**
     * A LinkedHashMap keeps tables in first-insertion order, so iterating getByTable replays them
     * in the order the diff encountered them.
     */
    private final Map<String, TableDiff> byTable = new LinkedHashMap<>();

    public void addTableOnlyInSource(String table) {
        // putIfAbsent keeps an existing entry, so a table that already has messages retains them
        // when a flag is set.
        byTable.putIfAbsent(table, new TableDiff(table));
        byTable.get(table).setOnlyInSource(true);
    }

    public void addTableOnlyInTarget(String table) {
        byTable.putIfAbsent(table, new TableDiff(table));
        byTable.get(table).setOnlyInTarget(true);
    }

    public void addColumnDiff(String table, String message) {
        // computeIfAbsent creates the entry on the first message; later messages for the same
        // table append to one list.
        byTable.computeIfAbsent(table, TableDiff::new).getMessages().add(message);
    }

    public Map<String, TableDiff> getByTable() {
        // The live map is returned, so changes made through it alter the report itself.
        return byTable;
    }

    public static final class TableDiff {
        private final String tableName;
        private boolean onlyInSource;
        private boolean onlyInTarget;
        private final List<String> messages = new ArrayList<>();

        public TableDiff(String tableName) {
            this.tableName = tableName;
        }

        public String getTableName() {
            return tableName;
        }

        public boolean isOnlyInSource() {
            return onlyInSource;
        }

        public void setOnlyInSource(boolean onlyInSource) {
            this.onlyInSource = onlyInSource;
        }

        public boolean isOnlyInTarget() {
            return onlyInTarget;
        }

        public void setOnlyInTarget(boolean onlyInTarget) {
            this.onlyInTarget = onlyInTarget;
        }

        public List<String> getMessages() {
            return messages;
        }
    }
}
