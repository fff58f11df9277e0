/*
 * Immutable record holding a structure's id, apiObjetId and name.
 */
package com.pelralio.suite.store.migration;

public record MigrationStructureListItem(String id, String apiObjetId, String name) {}
