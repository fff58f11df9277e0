/*
 * Builds the primary target DataSource as a Hikari pool from the spring.datasource.* properties.
 * It is active only when the migration tool is enabled and neither local profile is on. Fixed pool
 * defaults are set first. The spring.datasource.hikari.* properties are then bound over them. The
 * pool name and the Postgres resilience settings are applied last.
 */
package com.pelralio.suite.store.migration.config;

import com.pelralio.suite.store.config.HikariPostgresPoolSupport;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;

/**
 * Datasource cible primaire : pool Hikari ciblé + {@link HikariPostgresPoolSupport#applyPostgresResilience}.
 * <p>
 * Non active sous les profils {@code local} et {@code localdev}.
 */
@Configuration
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
@Profile("!local & !localdev")
public class MigrationPrimaryDataSourceConfig {

    @Bean
    @Primary
    public DataSource dataSource(Environment env) {
        HikariDataSource ds = new HikariDataSource();
        // URL and username are required: if either is missing, startup fails with a
        // NullPointerException naming the property. The password falls back to an empty string.
        ds.setJdbcUrl(Objects.requireNonNull(env.getProperty("spring.datasource.url"), "spring.datasource.url"));
        ds.setUsername(Objects.requireNonNull(env.getProperty("spring.datasource.username"), "spring.datasource.username"));
        ds.setPassword(env.getProperty("spring.datasource.password", ""));
        String driver = env.getProperty("spring.datasource.driver-class-name");
        // A null or blank driver class name leaves the driver unset, so Hikari resolves it from
        // the JDBC URL.
        if (driver != null && !driver.isBlank()) {
            ds.setDriverClassName(driver);
        }
        applyTargetHikari(env, ds);
        return ds;
    }

    /**
     * The defaults must come before bindHikariProperties so configured values can replace them.
     * The pool name is set after binding, so bound properties cannot change it.
     */
    static void applyTargetHikari(Environment env, HikariDataSource ds) {
        ds.setMaximumPoolSize(8);
        ds.setMinimumIdle(2);
        ds.setMaxLifetime(TimeUnit.MINUTES.toMillis(25));
        ds.setIdleTimeout(TimeUnit.MINUTES.toMillis(10));
        ds.setConnectionTimeout(20_000L);
        ds.setValidationTimeout(5_000L);
        ds.setKeepaliveTime(HikariPostgresPoolSupport.DEFAULT_KEEPALIVE_MS);
        HikariPostgresPoolSupport.bindHikariProperties(env, "spring.datasource.hikari", ds);
        ds.setPoolName("MigrationTargetPool");
        HikariPostgresPoolSupport.applyPostgresResilience(ds);
    }
}
