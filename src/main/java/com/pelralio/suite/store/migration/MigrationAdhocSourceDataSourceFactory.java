/*
 * Builds a standalone HikariCP pool for the migration source from a run snapshot's URL and
 * credentials. It marks connections read-only, picks the JDBC driver from configuration and
 * applies the shared Hikari settings. For a non-public schema it also adds an init statement that
 * puts that schema first on the search path. The pool is returned open, so the caller owns it and
 * must close it.
 */
package com.pelralio.suite.store.migration;

import com.pelralio.suite.store.migration.config.MigrationSourceDataSourceConfig;
import com.pelralio.suite.store.migration.util.MigrationSchemaNames;
import com.zaxxer.hikari.HikariDataSource;

import org.springframework.core.env.Environment;

/** Crée un pool HikariCP lecture seule sur la source. */
public final class MigrationAdhocSourceDataSourceFactory {

    private MigrationAdhocSourceDataSourceFactory() {
    }

    public static HikariDataSource create(MigrationRunSnapshot snapshot, MigrationProperties migrationProperties, Environment env) {
        HikariDataSource ds = new HikariDataSource();
        ds.setPoolName("MigrationAdhocSourcePool");
        ds.setJdbcUrl(snapshot.sourceJdbcUrl().trim());
        // A null username or password becomes an empty string; the URL is trimmed but must not be
        // null.
        ds.setUsername(snapshot.sourceUsername() == null ? "" : snapshot.sourceUsername());
        ds.setPassword(snapshot.sourcePassword() == null ? "" : snapshot.sourcePassword());
        ds.setReadOnly(true);
        // When migration.source.driver-class-name is missing or blank, the PostgreSQL driver is
        // used.
        String driver = env.getProperty("migration.source.driver-class-name");
        if (driver != null && !driver.isBlank()) {
            ds.setDriverClassName(driver);
        } else {
            ds.setDriverClassName("org.postgresql.Driver");
        }
        MigrationSourceDataSourceConfig.applySourceHikari(env, ds);
        String rawSchema = migrationProperties.getSourcePostgresSchema();
        if (rawSchema != null && !rawSchema.isBlank()) {
            // Example: a configured schema that normalizes to "sales" gives "SET search_path TO
            // sales, public", run on each new connection; "public" needs no statement.
            String schema = MigrationSchemaNames.normalizePostgresSchema(rawSchema);
            if (!"public".equals(schema)) {
                ds.setConnectionInitSql("SET search_path TO " + schema + ", public");
            }
        }
        return ds;
    }
}
