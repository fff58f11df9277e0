package com.pelralio.suite.store.admin.config;

import com.pelralio.suite.store.admin.bootstrap.AdminBootstrapProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Beans socle de l'espace admin, déclarés avec la priorité la plus haute.
 *
 * <p>Active les classes {@code @ConfigurationProperties} admin (bootstrap, diagnostics, instances,
 * activité des structures).</p>
 */
@Configuration
@EnableConfigurationProperties({
        // Binding these property classes here makes them injectable anywhere; a class dropped from
        // this list is no longer bound from configuration.
        AdminBootstrapProperties.class,
        AdminDiagnosticsProperties.class,
        AdminInstancesProperties.class,
        AdminStructureActivityProperties.class
})
@Order(Ordered.HIGHEST_PRECEDENCE)
public class AdminBeansConfiguration {

    /** Encodeur BCrypt Spring par défaut. */
    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt salts each hash, so encoding the same password twice gives different strings;
        // compare with matches(), never with equals on encoded values.
        return new BCryptPasswordEncoder();
    }
}
