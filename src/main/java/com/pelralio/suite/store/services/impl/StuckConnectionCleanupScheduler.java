package com.pelralio.suite.store.services.impl;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Tâche planifiée qui détecte et termine automatiquement les connexions JDBC
 * PostgreSQL restées bloquées plus de {@code app.db-cleanup.stuck-threshold-minutes}
 * minutes (défaut 5 min) dans les états :
 * <ul>
 *   <li>{@code idle in transaction}</li>
 *   <li>{@code idle in transaction (aborted)}</li>
 * </ul>
 * <p>
 * Le nettoyage est exécuté une fois par heure (cron {@code 0 0 * * * ?}) et utilise
 * {@code pg_terminate_backend(pid)} restreint à la base courante via
 * {@code pg_stat_activity.datname = current_database()} et aux états bloqués.
 * <p>
 * Un verrou ShedLock garantit qu'une seule instance effectue
 * le nettoyage à un instant donné.
 */
@Slf4j
@Component
@Profile({"dev", "prod", "migration"})
@RequiredArgsConstructor
public class StuckConnectionCleanupScheduler {

    // pid <> pg_backend_pid() excludes this job's own connection. datname limits the query to the
    // current database. The same filter is repeated in the terminate query and must stay
    // identical.
    private static final String SELECT_STUCK_CONNECTIONS_SQL = """
        SELECT pid,
               usename,
               application_name,
               client_addr,
               state,
               wait_event_type,
               wait_event,
               EXTRACT(EPOCH FROM (NOW() - state_change))::bigint AS idle_seconds,
               EXTRACT(EPOCH FROM (NOW() - xact_start))::bigint   AS xact_seconds,
               LEFT(COALESCE(query, ''), 300)                     AS last_query
          FROM pg_stat_activity
         WHERE datname = current_database()
           AND pid <> pg_backend_pid()
           AND state IN ('idle in transaction', 'idle in transaction (aborted)')
           AND state_change < NOW() - make_interval(mins => ?)
        """;

    private static final String TERMINATE_STUCK_CONNECTIONS_SQL = """
        SELECT pg_terminate_backend(pid) AS terminated
          FROM pg_stat_activity
         WHERE datname = current_database()
           AND pid <> pg_backend_pid()
           AND state IN ('idle in transaction', 'idle in transaction (aborted)')
           AND state_change < NOW() - make_interval(mins => ?)
        """;

    private final JdbcTemplate jdbcTemplate;

    /**
     * Seuil en minutes au-delà duquel une connexion en {@code idle in transaction}
     * est considérée comme bloquée et terminée.
     */
    @Value("${app.db-cleanup.stuck-threshold-minutes:5}")
    private int stuckThresholdMinutes;

    // The cron runs at the top of every hour in UTC. The lock keeps other instances from running
    // the same tick: it is held for at least 30 s, and it is released after 5 min if the holder
    // dies.
    @Scheduled(cron = "0 0 * * * ?", zone = "UTC")
    @SchedulerLock(
            name = "StuckConnectionCleanup_hourly",
            lockAtLeastFor = "PT30S",
            lockAtMostFor = "PT5M"
    )
    public void cleanStuckConnections() {
        // Values below 1 are raised to 1. A setting of 0 would otherwise target every
        // idle-in-transaction session at once.
        int threshold = Math.max(1, stuckThresholdMinutes);
        try {
            // The sessions are selected first only so they can be logged. Termination then
            // re-evaluates the same filter, so the two sets can differ if sessions change state in
            // between.
            List<Map<String, Object>> stuck = jdbcTemplate.queryForList(
                    SELECT_STUCK_CONNECTIONS_SQL,
                    threshold
            );

            // When nothing is stuck, the method returns before the terminate query runs.
            if (stuck.isEmpty()) {
                log.debug("Aucune connexion JDBC bloquée détectée (seuil={}min).", threshold);
                return;
            }

            for (Map<String, Object> row : stuck) {
                log.warn(
                        "Connexion bloquée à terminer pid={} user={} app={} client={} state={} wait={}/{} idleSec={} xactSec={} lastQuery=\"{}\"",
                        row.get("pid"),
                        row.get("usename"),
                        row.get("application_name"),
                        row.get("client_addr"),
                        row.get("state"),
                        row.get("wait_event_type"),
                        row.get("wait_event"),
                        row.get("idle_seconds"),
                        row.get("xact_seconds"),
                        row.get("last_query")
                );
            }

            // pg_terminate_backend returns false for a backend it could not signal, so only true
            // results are counted as terminated.
            List<Boolean> results = jdbcTemplate.queryForList(
                    TERMINATE_STUCK_CONNECTIONS_SQL,
                    Boolean.class,
                    threshold
            );

            // The log reports terminated over matched, for example 2/3 when one session ended or
            // could not be signalled.
            long terminated = results.stream().filter(Boolean.TRUE::equals).count();
            log.info(
                    "Nettoyage connexions JDBC bloquées : {}/{} terminées (seuil={}min).",
                    terminated,
                    results.size(),
                    threshold
            );
        } catch (Exception ex) {
            log.error("Erreur lors du nettoyage des connexions JDBC bloquées (seuil={}min)", threshold, ex);
        }
    }
}
