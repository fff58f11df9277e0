/*
 * Immutable copy of a phase's counters and error messages, built from a MigrationPhaseResult for
 * reporting.
 */
package com.pelralio.suite.store.migration;

import java.util.List;

/** Résultat d'une phase d'import (inserts / skips / erreurs). */
public record MigrationPhaseResultDto(String phaseName, int inserted, int skipped, int errors, List<String> errorMessages) {

    public static MigrationPhaseResultDto from(MigrationPhaseResult r) {
        // List.copyOf detaches the messages from later changes and rejects null entries.
        return new MigrationPhaseResultDto(r.getPhaseName(), r.getInserted(), r.getSkipped(), r.getErrors(), List.copyOf(r.getErrorMessages()));
    }
}
