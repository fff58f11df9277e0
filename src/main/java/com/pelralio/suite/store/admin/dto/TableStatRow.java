/*
 * Immutable pairing of a table name, its live row count and a protection flag.
 */
package com.pelralio.suite.store.admin.dto;

public record TableStatRow(
        String name,
        long liveRows,
        boolean protectedTable) {
}
