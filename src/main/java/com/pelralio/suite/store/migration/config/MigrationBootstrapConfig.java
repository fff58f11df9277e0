/*
 * Spring configuration that binds MigrationSourceSettings as configuration properties, active only
 * when the property migration.tool.enabled equals true.
 */
package com.pelralio.suite.store.migration.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
@EnableConfigurationProperties(MigrationSourceSettings.class)
public class MigrationBootstrapConfig {}
