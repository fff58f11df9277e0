/*
 * Immutable status snapshot of one background migration. Each transition method returns a new
 * record, moving from queued through running to completed or failed, and only those last two set
 * done to true. The job service swaps these records inside an atomic reference.
 */
package com.pelralio.suite.store.migration;

/**
 * Statut d’une exécution métier en arrière-plan.
 */
public record MigrationAdminRunStatus(
        String jobId,
        String status,
        int percent,
        String message,
        String currentPhase,
        int currentStep,
        int totalSteps,
        boolean done,
        MigrationRunResult result,
        String errorMessage) {

    public static MigrationAdminRunStatus queued(String jobId) {
        return new MigrationAdminRunStatus(jobId, "queued", 0,
                "Migration en file d’attente…", "", 0, 0, false, null, "");
    }

    public MigrationAdminRunStatus withProgress(MigrationProgressEvent event) {
        // Running statuses drop any result and error message; every progress figure comes from the
        // event.
        return new MigrationAdminRunStatus(jobId, "running",
                event.percent(), event.message(), event.currentPhase(),
                event.currentStep(), event.totalSteps(), false, null, "");
    }

    public MigrationAdminRunStatus completed(MigrationRunResult result) {
        // A null result gets the plain success message.
        String message = result != null && result.hasFatal()
                ? "Migration terminée avec erreur fatale."
                : "Migration terminée.";
        // Completion forces 100 percent and sets currentStep to totalSteps, keeping the last phase
        // name.
        return new MigrationAdminRunStatus(jobId, "completed", 100,
                message, currentPhase, totalSteps, totalSteps, true, result, "");
    }

    public MigrationAdminRunStatus failed(String errorMessage) {
        // Failure keeps the last percent, phase and step, so the poller sees where the run
        // stopped.
        return new MigrationAdminRunStatus(jobId, "failed", percent,
                "Migration interrompue.", currentPhase, currentStep, totalSteps, true,
                result, errorMessage != null ? errorMessage : "Erreur inconnue");
    }
}
