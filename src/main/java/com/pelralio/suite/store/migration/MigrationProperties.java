/*
 * Holds the migration settings bound from the "migration" prefix, with defaults used when a
 * property is absent. The comma-separated id lists are kept as raw strings, and the resolve
 * methods turn them into trimmed lists. The flags and batch size are defaults that a per-run
 * snapshot can override. The nested Tool group carries the enable flag and the admin token, and
 * the token's setter never stores null.
 */
package com.pelralio.suite.store.migration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration de migration — valeurs par défaut ; le filtrage peut être fourni au déclenchement.
 * <p>
 * <strong>{@code api_objet_id} du boutique (cible)</strong> : après copie des phases catalogue / clients / ventes,
 * tout soit pointe sur l’objet indiqué. Réglage par défaut dans la configuration :
 * {@code migration.target-api-objet-id}.
 */
@ConfigurationProperties(prefix = "migration")
public class MigrationProperties {

    /**
     * Created once and exposed only through a getter, so binding fills this instance's fields
     * rather than replacing it.
     */
    private final Tool tool = new Tool();

    /**
     * Empty means configuration forces no target object; MigrationRunEffective and buildSnapshot
     * trim it before use.
     */
    private String targetApiObjetId = "";
    private boolean runOnStartup = false;
    /**
     * Raw comma-separated source ids, for example " a, ,b ", which resolvedApiObjetIds turns into
     * [a, b].
     */
    private String apiObjetIds = "";

    private String structureIds = "";
    private boolean schemaReportOnly = false;
    private boolean dryRun = false;
    private boolean skipExisting = false;
    private String sourcePostgresSchema = "";
    private boolean failFast = true;
    /**
     * Default rows per batch; a run override of zero or less falls back to this value in
     * buildSnapshot.
     */
    private int batchSize = 100;

    public List<String> resolvedApiObjetIds() {
        // Null or blank input yields an immutable empty list, so callers get an empty list rather
        // than null.
        if (apiObjetIds == null || apiObjetIds.isBlank()) {
            return Collections.emptyList();
        }
        // Splits on commas, trims each part and drops empty parts, so "a,,b ," gives [a, b];
        // duplicates are kept.
        return Arrays.stream(apiObjetIds.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Parses the structure id list the same way resolvedApiObjetIds parses the api_objet_id list.
     */
    public List<String> resolvedStructureIds() {
        if (structureIds == null || structureIds.isBlank()) {
            return Collections.emptyList();
        }
        return Arrays.stream(structureIds.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    public String getApiObjetIds() {
        return apiObjetIds;
    }

    public void setApiObjetIds(String apiObjetIds) {
        this.apiObjetIds = apiObjetIds;
    }

    public String getStructureIds() {
        return structureIds;
    }

    public void setStructureIds(String structureIds) {
        this.structureIds = structureIds;
    }

    public boolean isSchemaReportOnly() {
        return schemaReportOnly;
    }

    public void setSchemaReportOnly(boolean schemaReportOnly) {
        this.schemaReportOnly = schemaReportOnly;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isSkipExisting() {
        return skipExisting;
    }

    public void setSkipExisting(boolean skipExisting) {
        this.skipExisting = skipExisting;
    }

    public String getSourcePostgresSchema() {
        return sourcePostgresSchema;
    }

    public void setSourcePostgresSchema(String sourcePostgresSchema) {
        this.sourcePostgresSchema = sourcePostgresSchema;
    }

    public boolean isFailFast() {
        return failFast;
    }

    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public Tool getTool() {
        return tool;
    }

    public String getTargetApiObjetId() {
        return targetApiObjetId;
    }

    public void setTargetApiObjetId(String targetApiObjetId) {
        this.targetApiObjetId = targetApiObjetId;
    }

    public boolean isRunOnStartup() {
        return runOnStartup;
    }

    public void setRunOnStartup(boolean runOnStartup) {
        this.runOnStartup = runOnStartup;
    }

    public static class Tool {

        private boolean enabled;
        /** Jeton d'administration de l'outil de migration (jamais {@code null}). */
        private String adminToken = "";

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getAdminToken() {
            return adminToken;
        }

        public void setAdminToken(String adminToken) {
            // Maps null to an empty string so getAdminToken never returns null.
            this.adminToken = adminToken == null ? "" : adminToken;
        }
    }
}
