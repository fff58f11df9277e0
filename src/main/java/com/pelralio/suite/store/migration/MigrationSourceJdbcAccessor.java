/*
 * Gives migration phases the source JdbcTemplate to query: the one installed on the current thread
 * for an ad hoc run, otherwise the configured default. It fails when neither exists.
 */
package com.pelralio.suite.store.migration;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * JDBC source : soit session explicite ({@link MigrationSourceJdbcOverrideHolder}), soit bean
 * {@code migrationJdbcTemplate} (configuration {@code migration.source.*}).
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class MigrationSourceJdbcAccessor {

    private final JdbcTemplate defaultJdbcTemplate;

    public MigrationSourceJdbcAccessor(
            @Qualifier("migrationJdbcTemplate") ObjectProvider<JdbcTemplate> defaultJdbcTemplateProvider) {
        // Resolved once at construction; null when no migrationJdbcTemplate bean is defined, which
        // leaves only the thread override usable.
        this.defaultJdbcTemplate = defaultJdbcTemplateProvider.getIfAvailable();
    }

    public JdbcTemplate jdbc() {
        JdbcTemplate jdbc = MigrationSourceJdbcOverrideHolder.currentOrDefault(defaultJdbcTemplate);
        // Throws rather than returning null, so a phase fails at its first query with an explicit
        // message.
        if (jdbc == null) {
            throw new IllegalStateException(
                    "Aucune source JDBC migration n’est configurée. Renseignez migration.source.url ou utilisez la configuration source admin avant de lancer la migration.");
        }
        return jdbc;
    }
}
