package com.pelralio.suite.store.migration.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Base source par défaut de la migration : {@code migration.source.url}, {@code .username},
 * {@code .password}, {@code .driver-class-name} (pool : {@code migration.source.hikari.*}).
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "migration.source")
public class MigrationSourceSettings {

    /**
     * Empty-string defaults keep these getters non-null when a property is not set in the
     * configuration.
     */
    private String url = "";
    private String username = "";
    private String password = "";
    /**
     * The PostgreSQL driver is used unless driver-class-name overrides it.
     */
    private String driverClassName = "org.postgresql.Driver";
}
