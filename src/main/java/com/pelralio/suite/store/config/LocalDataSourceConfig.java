package com.pelralio.suite.store.config;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;

/**
 * Datasource primaire du serveur local : pool Hikari vers le PostgreSQL embarqué + {@link HikariPostgresPoolSupport#applyPostgresResilience}.
 * <p>
 * Prend {@link EmbeddedPostgresManager} en paramètre, donc n'est créée qu'une fois PostgreSQL démarré.
 */
@Configuration
@Profile({"local", "localdev"})
public class LocalDataSourceConfig {

    @Bean
    @Primary
    public DataSource dataSource(EmbeddedPostgresManager embeddedPostgres, Environment env) {
        HikariDataSource ds = new HikariDataSource();
        ds.setJdbcUrl(embeddedPostgres.getJdbcUrl());
        ds.setUsername(embeddedPostgres.getUsername());
        ds.setPassword(embeddedPostgres.getPassword());
        // These are bound after the embedded URL and credentials, so matching keys under
        // spring.datasource.hikari override them.
        HikariPostgresPoolSupport.bindHikariProperties(env, "spring.datasource.hikari", ds);
        // This must run after binding. It checks the configured maxLifetime, keepalive and idle
        // timeout, and binding later would overwrite its adjustments.
        HikariPostgresPoolSupport.applyPostgresResilience(ds);
        return ds;
    }
}
