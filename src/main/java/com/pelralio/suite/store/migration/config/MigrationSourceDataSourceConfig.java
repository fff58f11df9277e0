/*
 * Creates a read-only Hikari DataSource for the migration source database and a JdbcTemplate over
 * it. Both exist only when the tool is enabled and migration.source.url is non-empty. Connection
 * details come from MigrationSourceSettings. Pool sizing starts from small defaults that
 * migration.source.hikari.* can override, then is clamped. An optional source schema from
 * MigrationProperties becomes the search path of each new connection.
 */
package com.pelralio.suite.store.migration.config;

import com.pelralio.suite.store.config.HikariPostgresPoolSupport;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.util.MigrationSchemaNames;
import com.zaxxer.hikari.HikariDataSource;

import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Datasource source lecture seule + Hikari ciblé + {@link HikariPostgresPoolSupport#applyPostgresResilience}.
 * Chemin {@code search_path} optionnel via le schéma source des propriétés de migration.
 */
@Configuration
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
@ConditionalOnExpression("'${migration.source.url:}' != ''")
public class MigrationSourceDataSourceConfig {

    @Bean(name = "migrationSourceDataSource")
    public DataSource migrationSourceDataSource(
            Environment env,
            MigrationSourceSettings settings,
            MigrationProperties migrationProps) {

        HikariDataSource ds = new HikariDataSource();
        ds.setPoolName("MigrationSourcePool");

        ds.setJdbcUrl(settings.getUrl());
        ds.setUsername(settings.getUsername());
        ds.setPassword(settings.getPassword());
        String driver = settings.getDriverClassName();
        if (driver != null && !driver.isBlank()) {
            ds.setDriverClassName(driver);
        }
        // Every connection handed out by this pool is in read-only mode.
        ds.setReadOnly(true);

        applySourceHikari(env, ds);
        String rawSchema = migrationProps.getSourcePostgresSchema();
        if (rawSchema != null && !rawSchema.isBlank()) {
            // The raw schema is normalized before use. A normalized value of public adds no init
            // SQL. Any other value x makes each new connection run SET search_path TO x, public,
            // so unqualified table names resolve in x first and then in public.
            String schema = MigrationSchemaNames.normalizePostgresSchema(rawSchema);
            if (!"public".equals(schema)) {
                ds.setConnectionInitSql("SET search_path TO " + schema + ", public");
            }
        }
        return ds;
    }

    /**
     * Hikari source, petit pool par défaut.
     * Surchargeable via {@code migration.source.hikari.*} ; la taille max est ramenée à au moins 1
     * et le minimum d'inactifs borné par cette taille.
     */
    public static void applySourceHikari(Environment env, HikariDataSource ds) {
        // Defaults give a pool of at most two connections with none kept idle. Binding below may
        // replace any of them, which is why the clamping follows.
        ds.setMaximumPoolSize(2);
        ds.setMinimumIdle(0);
        ds.setMaxLifetime(TimeUnit.MINUTES.toMillis(10));
        ds.setIdleTimeout(TimeUnit.MINUTES.toMillis(5));
        ds.setConnectionTimeout(20_000L);
        ds.setValidationTimeout(5_000L);
        ds.setKeepaliveTime(HikariPostgresPoolSupport.DEFAULT_KEEPALIVE_MS);
        HikariPostgresPoolSupport.bindHikariProperties(env, "migration.source.hikari", ds);
        // Clamping runs after binding. A maximum below 1 is raised to 1. The minimum idle count is
        // kept between 0 and that maximum, so a bound minimumIdle of 5 with a maximum of 3 ends as
        // 3.
        ds.setMaximumPoolSize(Math.max(1, ds.getMaximumPoolSize()));
        ds.setMinimumIdle(Math.min(Math.max(0, ds.getMinimumIdle()), ds.getMaximumPoolSize()));
        HikariPostgresPoolSupport.applyPostgresResilience(ds);
    }

    // Not a default candidate: plain JdbcTemplate injection (and Boot's own jdbcTemplate) stays on the target.
    @Bean(name = "migrationJdbcTemplate", defaultCandidate = false)
    public JdbcTemplate migrationJdbcTemplate(
            @Qualifier("migrationSourceDataSource")
            DataSource migrationSourceDataSource) {
        // Statements run through this template use source-pool connections. These are read-only
        // and carry the search_path init SQL when a non-public schema is configured.
        return new JdbcTemplate(migrationSourceDataSource);
    }
}
