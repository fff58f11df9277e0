/*
 * Builds a separate authentication manager for the admin area. It hands every login attempt to the
 * admin provider and is exposed under a qualifier so it can be injected apart from other managers.
 */
package com.pelralio.suite.store.admin.config;

import com.pelralio.suite.store.admin.security.AdminAuthenticationProvider;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;

/** Déclare un {@link AuthenticationManager} dédié à l'espace admin. */
@Configuration
public class AdminAuthenticationConfiguration {

    @Bean
    @Qualifier("adminAuthenticationManager")
    public AuthenticationManager adminAuthenticationManager(AdminAuthenticationProvider adminAuthenticationProvider) {
        // The list holds one element, so no other provider is ever consulted.
        return new ProviderManager(List.of(adminAuthenticationProvider));
    }
}
