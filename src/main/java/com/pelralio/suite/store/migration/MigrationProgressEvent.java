package com.pelralio.suite.store.migration;

/** Événement de progression pour l'UI de migration. */
public record MigrationProgressEvent(
        int percent,
        String message,
        String currentPhase,
        int currentStep,
        int totalSteps) {
}
