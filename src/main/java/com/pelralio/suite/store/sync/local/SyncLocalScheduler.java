/*
 * Every three minutes after a ten-second start-up wait, runs a non-full sync for the structure id
 * stored under the "CURRENT" context key; it skips the run when no id is stored and logs failures
 * instead of throwing them.
 */
package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.repositories.SyncLocalContextRepository;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Tâche planifiée : exécute la synchronisation locale automatiquement (toutes les 3 min, délai initial 10 s).
 * Inactif si aucune structure n'est configurée dans le contexte courant.
 * Ne s'exécute qu'en profil local/localdev, après la migration localSyncMigration.
 */
@Component
@Profile({"local", "localdev"})
@DependsOn("localSyncMigration")
@Slf4j
public class SyncLocalScheduler {

    // Used as fixedDelay, so the next run starts three minutes after the previous one ends; 3 * 60
    // * 1000 gives 180000 ms.
    private static final long DELAY_MS = 3 * 60 * 1000;  // 3 min

    private final SyncLocalService syncLocalService;
    private final SyncLocalContextRepository syncLocalContextRepository;

    public SyncLocalScheduler(SyncLocalService syncLocalService,
                             SyncLocalContextRepository syncLocalContextRepository) {
        this.syncLocalService = syncLocalService;
        this.syncLocalContextRepository = syncLocalContextRepository;
    }

    @Scheduled(fixedDelay = DELAY_MS, initialDelay = 10_000)
    public void runSyncSilent() {
        UUID structureId = resolveStructureId();
        if (structureId == null) {
            return;
        }
        try {
            // Passing false leaves the interface's fullSync flag off for every scheduled run.
            SyncLocalResult result = syncLocalService.sync(structureId, false);
            // Failed results with no message are dropped silently, and reported failures only
            // reach debug level.
            if (!result.isSuccess() && result.getErrorMessage() != null) {
                log.debug("Sync locale: {}", result.getErrorMessage());
            }
        } catch (Exception e) {
            // Exceptions from the sync are logged here with their stack trace, so they do not
            // propagate out of the scheduled method.
            log.warn("Sync locale échouée", e);
        }
    }

    // Gives null when the "CURRENT" row is missing or holds no structure id, which ends the run
    // early.
    private UUID resolveStructureId() {
        return syncLocalContextRepository.findById("CURRENT")
                .map(SyncLocalContext::getStructureId)
                .orElse(null);
    }
}
