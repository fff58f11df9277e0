/*
 * Runs the configured migration once at application startup when both migration.tool.enabled and
 * migration.run-on-startup are true, as the first ordered command-line runner. A fatal result
 * aborts startup with an exception carrying the fatal message. Phases that finished with errors
 * are only logged as warnings.
 */
package com.pelralio.suite.store.migration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/** Déclenche la migration au démarrage si {@code migration.run-on-startup} est actif. */
@Component
@ConditionalOnProperty(prefix = "migration", name = {"tool.enabled", "run-on-startup"}, havingValue = "true")
@Order(1)
public class MigrationOrchestrator implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(MigrationOrchestrator.class);

    private final MigrationRunner migrationRunner;

    public MigrationOrchestrator(MigrationRunner migrationRunner) {
        this.migrationRunner = migrationRunner;
    }

    @Override
    public void run(String... args) {
        MigrationRunResult result = migrationRunner.runFromConfiguration();
        if (result.hasFatal()) {
            // An exception thrown from a CommandLineRunner makes Spring Boot fail the application
            // start.
            throw new IllegalStateException(result.getFatalMessage());
        }
        for (MigrationPhaseResultDto p : result.getPhases()) {
            // Phase error counts do not stop startup; only their totals are logged, not the
            // messages.
            if (p.errors() > 0) {
                log.warn("Phase {} : {} erreur(s)", p.phaseName(), p.errors());
            }
        }
    }
}
