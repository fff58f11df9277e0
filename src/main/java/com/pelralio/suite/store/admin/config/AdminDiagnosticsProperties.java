/*
 * Binds the admin.diagnostics settings: a public-test switch that is on unless configured
 * otherwise, and a token.
 */
package com.pelralio.suite.store.admin.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "admin.diagnostics")
public class AdminDiagnosticsProperties {

    private boolean allowPublicTest = true;
    private String token = "";
}
