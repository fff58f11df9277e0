package com.pelralio.suite.store.admin.bootstrap;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from "admin.bootstrap.*": the super user that config/AdminBootstrapMigration creates when
 * admin_account is empty. The plain secrets are only hashed there, never stored.
 */
@Data
@ConfigurationProperties(prefix = "admin.bootstrap")
public class AdminBootstrapProperties {

    /**
     * The default strictInProd false means incomplete values never block startup; set it true to
     * fail fast under the prod profile.
     */
    private String username;
    private String password;
    private String secretKey;
    /**
     * With the "prod" profile, stops startup when no admin account exists and the three values
     * above are incomplete.
     */
    private boolean strictInProd = false;
}
