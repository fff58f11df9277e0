/*
 * Collects the outcome of one run: one result per phase that returned, in the order added, and an
 * optional fatal message that marks the run as stopped or rejected.
 */
package com.pelralio.suite.store.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Résultat structuré d’un passage (API / UI).
 */
public final class MigrationRunResult {

    private final boolean schemaReportOnly;
    private final List<MigrationPhaseResultDto> phases = new ArrayList<>();
    private String fatalMessage;

    public MigrationRunResult(boolean schemaReportOnly) {
        this.schemaReportOnly = schemaReportOnly;
    }

    public boolean isSchemaReportOnly() {
        return schemaReportOnly;
    }

    public List<MigrationPhaseResultDto> getPhases() {
        // Returns a read-only view, so phases are added only through addPhase.
        return Collections.unmodifiableList(phases);
    }

    public void addPhase(MigrationPhaseResultDto dto) {
        phases.add(dto);
    }

    public String getFatalMessage() {
        return fatalMessage;
    }

    public void setFatalMessage(String fatalMessage) {
        this.fatalMessage = fatalMessage;
    }

    public boolean hasFatal() {
        // A null or blank message counts as no fatal error.
        return fatalMessage != null && !fatalMessage.isBlank();
    }
}
