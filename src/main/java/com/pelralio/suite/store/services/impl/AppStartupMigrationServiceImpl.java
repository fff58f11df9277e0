/*
 * Records which startup migrations have run for each structure, so a migration is applied only
 * once per key and structure. isMigrationExecuted is a read-only existence check.
 * markMigrationExecuted inserts a row only when none exists.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.AppStartupMigration;
import com.pelralio.suite.store.repositories.AppStartupMigrationRepository;
import com.pelralio.suite.store.services.AppStartupMigrationService;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AppStartupMigrationServiceImpl implements AppStartupMigrationService {

    private final AppStartupMigrationRepository repository;

    @Override
    @Transactional(readOnly = true)
    public boolean isMigrationExecuted(String migrationKey, String structureId) {
        return repository.existsByMigrationKeyAndStructureId(migrationKey, structureId);
    }

    @Override
    @Transactional
    public void markMigrationExecuted(String migrationKey, String structureId, String note) {
        // A repeat call does nothing, and the note and time from the first call are kept.
        if (repository.existsByMigrationKeyAndStructureId(migrationKey, structureId)) {
            return;
        }
        AppStartupMigration row = new AppStartupMigration();
        row.setMigrationKey(migrationKey);
        row.setStructureId(structureId);
        row.setNote(note);
        row.setExecutedAt(OffsetDateTime.now());
        try {
            repository.save(row);
        } catch (DataIntegrityViolationException e) {
            if (!repository.existsByMigrationKeyAndStructureId(migrationKey, structureId)) {
                throw e;
            }
        }
    }
}
