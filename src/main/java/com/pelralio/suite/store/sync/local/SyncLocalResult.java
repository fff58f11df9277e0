/*
 * Carries the outcome of one local sync: push rows applied and conflicts, pull rows applied,
 * latest version, success flag and error message. Lombok generates the accessors, equals and
 * hashCode, and both constructors.
 */
package com.pelralio.suite.store.sync.local;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Résultat d'une synchronisation locale (push + pull).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncLocalResult {

    private int pushApplied;
    private int pushConflicts;
    private int pullApplied;
    private long latestVersion;
    private boolean success;
    private String errorMessage;
}
