/*
 * Reports whether the application is ready, as a Spring Boot health indicator named
 * "applicationReadiness" that exists only under the dev, prod and migration profiles. health()
 * runs three checks in order and stops at the first failure: heap use against a share of the
 * maximum heap, then the number of threads waiting on the Hikari pool, then a live SELECT 1. The
 * two in-memory checks come first, so an overloaded instance is reported down without borrowing a
 * connection. Both limits come from configuration, with defaults of 8 waiting threads and a 0.90
 * heap ratio.
 */
package com.pelralio.suite.store.config;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component("applicationReadiness")
@Profile({ "dev", "prod", "migration" })
public class ApplicationReadinessHealthIndicator implements HealthIndicator {

    private final DataSource dataSource;

    // The limit is strict: with the default 8, nine waiting threads report DOWN and eight do not.
    @Value("${app.readiness.max-awaiting-connections:8}")
    private int maxAwaitingConnections;

    @Value("${app.readiness.heap-pressure-ratio:0.90}")
    private double heapPressureRatio;

    public ApplicationReadinessHealthIndicator(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Health health() {
        if (isHeapUnderPressure()) {
            return Health.down()
                    .withDetail("reason", "heap_pressure")
                    .build();
        }

        // If the data source is not Hikari and cannot be unwrapped, or the pool bean is null, this
        // check is skipped and the query probe alone decides.
        HikariDataSource hikari = unwrapHikari(dataSource);
        if (hikari != null) {
            HikariPoolMXBean pool = hikari.getHikariPoolMXBean();
            if (pool != null) {
                int awaiting = pool.getThreadsAwaitingConnection();
                if (awaiting > maxAwaitingConnections) {
                    return Health.down()
                            .withDetail("reason", "hikari_saturated")
                            .withDetail("threadsAwaitingConnection", awaiting)
                            .build();
                }
            }
        }

        // Any exception here becomes DOWN with the exception attached, instead of propagating.
        // This covers a failed borrow and the 3-second query timeout.
        try (var connection = dataSource.getConnection();
             var statement = connection.createStatement()) {
            statement.setQueryTimeout(3);
            statement.execute("SELECT 1");
        } catch (Exception ex) {
            return Health.down(ex)
                    .withDetail("reason", "database_unavailable")
                    .build();
        }
        return Health.up().build();
    }

    private boolean isHeapUnderPressure() {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        // A non-positive maximum gives no usable bound, so heap pressure is not reported.
        if (max <= 0L) {
            return false;
        }
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Used heap is allocated bytes minus free bytes. For example, a 1,000 MB maximum with
        // ratio 0.90 reports pressure from 900 MB of use.
        return used >= max * heapPressureRatio;
    }

    private static HikariDataSource unwrapHikari(DataSource dataSource) {
        if (dataSource instanceof HikariDataSource hk) {
            return hk;
        }
        try {
            // unwrap throws when no Hikari pool is wrapped; that case and any other failure return
            // null.
            return dataSource.unwrap(HikariDataSource.class);
        } catch (Exception ignored) {
            return null;
        }
    }
}
