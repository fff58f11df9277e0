/*
 * Registers MigrationAdminTokenFilter as a servlet filter on /admin/migration and its subpaths,
 * only when migration.tool.enabled is true.
 */
package com.pelralio.suite.store.migration.web;

import com.pelralio.suite.store.migration.MigrationProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

@Configuration
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class MigrationAdminWebConfig {

    @Bean
    public FilterRegistrationBean<MigrationAdminTokenFilter> migrationAdminTokenFilter(MigrationProperties migrationProperties) {
        FilterRegistrationBean<MigrationAdminTokenFilter> reg = new FilterRegistrationBean<>();
        reg.setFilter(new MigrationAdminTokenFilter(migrationProperties));
        reg.addUrlPatterns("/admin/migration", "/admin/migration/*");
        // Sitting ten steps above the lowest precedence, it runs after filters with smaller order
        // values, including Spring Security's chain, whose default order is -100. That lets it see
        // the authentication the chain set.
        reg.setOrder(Ordered.LOWEST_PRECEDENCE - 10);
        return reg;
    }
}
