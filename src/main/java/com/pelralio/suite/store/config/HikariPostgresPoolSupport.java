package com.pelralio.suite.store.config;

import com.zaxxer.hikari.HikariDataSource;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;

/** Réglages communs des pools Hikari vers PostgreSQL (connexions coupées par le réseau, pare-feu…). */
public final class HikariPostgresPoolSupport {

    /** Ping des connexions inactives toutes les 2 minutes. */
    public static final long DEFAULT_KEEPALIVE_MS = TimeUnit.MINUTES.toMillis(2);

    private HikariPostgresPoolSupport() {
    }

    /** Applique sur le pool les clés {@code <prefix>.*} (noms souples : maximum-pool-size, …). */
    public static void bindHikariProperties(Environment env, String prefix, HikariDataSource ds) {
        Binder.get(env).bind(prefix, Bindable.ofInstance(ds));
    }

    /**
     * Active le keep-alive TCP du pilote PostgreSQL et garde les délais cohérents : keepalive et
     * idle timeout strictement sous la durée de vie maximale (sinon Hikari les ignore).
     */
    public static void applyPostgresResilience(HikariDataSource ds) {
        String url = ds.getJdbcUrl();
        // Only PostgreSQL URLs get the driver property; a null URL or another driver is left as
        // is.
        if (url != null && url.startsWith("jdbc:postgresql:")) {
            ds.addDataSourceProperty("tcpKeepAlive", "true");
        }
        long maxLifetime = ds.getMaxLifetime();
        // A maxLifetime of 0 means no limit, so there is nothing to keep the other delays under.
        if (maxLifetime > 0) {
            if (ds.getKeepaliveTime() <= 0 || ds.getKeepaliveTime() >= maxLifetime) {
                // Example: maxLifetime 30 min gives min(2 min, 15 min) = 2 min; maxLifetime 40 s
                // gives max(30 s, 20 s) = 30 s, never less.
                ds.setKeepaliveTime(Math.max(TimeUnit.SECONDS.toMillis(30),
                        Math.min(DEFAULT_KEEPALIVE_MS, maxLifetime / 2)));
            }
            if (ds.getIdleTimeout() >= maxLifetime) {
                // Example: idleTimeout 30 min with maxLifetime 30 min becomes 15 min.
                ds.setIdleTimeout(maxLifetime / 2);
            }
        }
    }
}
