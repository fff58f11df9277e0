/*
 * Runs migrations asynchronously. start registers a status reference under a fresh UUID, submits
 * the run to a cached thread pool and returns at once. The worker then updates that reference with
 * progress events, followed by a completed or failed status. Callers poll get with the job id.
 * Statuses live only in this in-memory map, so they are lost on restart and are not shared between
 * instances.
 */
package com.pelralio.suite.store.migration;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/** Exécution des migrations métier en arrière-plan, statuts en mémoire, suivi via polling. */
@Service
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class MigrationAdminRunJobService {

    private final MigrationRunner migrationRunner;
    /**
     * Cached pool: each concurrent start can get its own thread, with no upper bound on parallel
     * runs.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, AtomicReference<MigrationAdminRunStatus>> jobs = new ConcurrentHashMap<>();

    public MigrationAdminRunJobService(MigrationRunner migrationRunner) {
        this.migrationRunner = migrationRunner;
    }

    public MigrationAdminRunStatus start(MigrationScope scope, MigrationRunSnapshot snapshot, boolean schemaReportOnly) {
        String jobId = UUID.randomUUID().toString();
        AtomicReference<MigrationAdminRunStatus> ref = new AtomicReference<>(MigrationAdminRunStatus.queued(jobId));
        // The reference is stored before submission so that a poll arriving right after start
        // already finds the job.
        jobs.put(jobId, ref);
        executor.submit(() -> {
            // Each progress event replaces the status atomically through updateAndGet. clear runs
            // in finally whatever the outcome, because the pool reuses threads.
            MigrationProgressContext.install(event -> ref.updateAndGet(current -> current.withProgress(event)));
            try {
                MigrationRunResult result = migrationRunner.run(scope, snapshot, schemaReportOnly);
                ref.updateAndGet(current -> current.completed(result));
            } catch (Exception e) {
                // An exception without a message is reported by its simple class name.
                ref.updateAndGet(current -> current.failed(
                        e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            } finally {
                MigrationProgressContext.clear();
            }
        });
        // Usually returns the queued status, but the worker may already have published a later
        // one.
        return ref.get();
    }

    public MigrationAdminRunStatus get(String jobId) {
        AtomicReference<MigrationAdminRunStatus> ref = jobs.get(jobId);
        if (ref == null) {
            // Unknown ids get a synthetic "not_found" status with done set to true.
            return new MigrationAdminRunStatus(jobId, "not_found", 0,
                    "Migration introuvable.", "", 0, 0, true, null, "Migration introuvable");
        }
        return ref.get();
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts running migrations on context shutdown instead of waiting for them to finish.
        executor.shutdownNow();
    }
}
