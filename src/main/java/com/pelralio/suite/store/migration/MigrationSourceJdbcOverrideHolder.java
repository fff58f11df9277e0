package com.pelralio.suite.store.migration;

import com.zaxxer.hikari.HikariDataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * DataSource dédiée + JdbcTemplate associé (liés au thread courant, durée d’un run).
 */
public final class MigrationSourceJdbcOverrideHolder {

    private record Holder(JdbcTemplate template, HikariDataSource dataSource) {
    }

    private static final ThreadLocal<Holder> CURRENT = new ThreadLocal<>();

    private MigrationSourceJdbcOverrideHolder() {
    }

    public static void install(JdbcTemplate template, HikariDataSource dataSource) {
        // Closes any pool already bound to this thread before replacing it.
        clear();
        CURRENT.set(new Holder(template, dataSource));
    }

    /**
     * @param defaultTemplate JdbcTemplate Spring (configuration) ou {@code null} si source ad hoc seule
     */
    public static JdbcTemplate currentOrDefault(JdbcTemplate defaultTemplate) {
        Holder h = CURRENT.get();
        return h != null ? h.template() : defaultTemplate;
    }

    /**
     * Removes the binding first, then closes its pool; close errors are ignored so cleanup in
     * finally cannot throw.
     */
    public static void clear() {
        Holder h = CURRENT.get();
        CURRENT.remove();
        if (h != null) {
            try {
                h.dataSource().close();
            } catch (Exception ignored) {
                // fermeture best-effort
            }
        }
    }
}
