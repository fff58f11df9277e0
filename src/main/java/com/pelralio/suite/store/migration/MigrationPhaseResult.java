/*
 * Mutable tally for one migration phase. It holds counters for inserted, skipped and errored rows
 * plus the collected error messages, filled during the phase and turned into an immutable
 * MigrationPhaseResultDto for reporting. It has no synchronization.
 */
package com.pelralio.suite.store.migration;

import java.util.ArrayList;
import java.util.List;

public final class MigrationPhaseResult {

    private final String phaseName;
    private int inserted;
    private int skipped;
    private int errors;
    private final List<String> errorMessages = new ArrayList<>();

    public MigrationPhaseResult(String phaseName) {
        this.phaseName = phaseName;
    }

    public String getPhaseName() {
        return phaseName;
    }

    public int getInserted() {
        return inserted;
    }

    public void incrementInserted() {
        inserted++;
    }

    public void incrementInsertedBy(int delta) {
        // Zero or negative deltas are ignored, so the counters never decrease.
        if (delta > 0) {
            inserted += delta;
        }
    }

    public int getSkipped() {
        return skipped;
    }

    public void incrementSkipped() {
        skipped++;
    }

    public void incrementSkippedBy(int delta) {
        if (delta > 0) {
            skipped += delta;
        }
    }

    public int getErrors() {
        return errors;
    }

    public void incrementErrors() {
        errors++;
    }

    public void addError(String msg) {
        // Records the message and counts it. incrementErrors alone counts without a message, so
        // errors can exceed the number of messages.
        errorMessages.add(msg);
        incrementErrors();
    }

    /**
     * Returns the live list; callers adding to it change this result.
     */
    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
