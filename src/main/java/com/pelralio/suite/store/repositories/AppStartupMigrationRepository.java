package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.AppStartupMigration;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Historique des migrations exécutées au démarrage de l'API, globales ou par structure.
 */
@Repository
public interface AppStartupMigrationRepository extends JpaRepository<AppStartupMigration, String> {

    /**
     * True once the keyed migration has run for this structure, so a per-structure migration is
     * skipped on later startups.
     */
    boolean existsByMigrationKeyAndStructureId(String migrationKey, String structureId);

    /**
     * Matches the key whatever the structure, so any recorded run counts, global or per structure.
     */
    boolean existsByMigrationKey(String migrationKey);
}
