package com.pelralio.suite.store.migration;

/**
 * Une phase de migration (compte, organisation, clients, ventes, etc.).
 */
public interface MigrationPhaseStep {

    /**
     * Phases run in ascending order of this value; the runner sorts by it once at construction,
     * and equal values keep the order of the injected list.
     */
    int order();

    MigrationPhaseResult migrate(MigrationScope scope);
}
