/*
 * Binds the enforceApiAuth flag under the app.security prefix into a Spring bean; if the property
 * is unset, the flag stays false.
 */
package com.pelralio.suite.store.config.security.api;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "app.security")
public class ApiSecurityProperties {

    /**
     * Active l'exigence JWT sur les routes {@code /api/**} (hors routes publiques).
     */
    private boolean enforceApiAuth = false;

    public boolean isEnforceApiAuth() {
        return enforceApiAuth;
    }

    public void setEnforceApiAuth(boolean enforceApiAuth) {
        this.enforceApiAuth = enforceApiAuth;
    }
}
