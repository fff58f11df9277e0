/*
 * Contract for recording whether a named startup migration has run for a given data source.
 */
package com.pelralio.suite.store.services;

public interface AppStartupMigrationService {

    boolean isMigrationExecuted(String migrationName, String dataSource);

    void markMigrationExecuted(String migrationName, String dataSource, String runVersion);
}
