package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.sync.local.SyncLocalService;

import java.util.UUID;
import java.util.concurrent.Executor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Déclenche en arrière-plan une synchronisation locale de la structure.
 * Une panne de synchro est journalisée et ne bloque pas l'appelant.
 *
 * <p>Actif uniquement en profils local et localdev.</p>
 */
@Slf4j
@Component
@Profile({"local", "localdev"})
public class CrmCampaignLocalSync {

    private final SyncLocalService syncLocalService;
    private final Executor executor;

    public CrmCampaignLocalSync(final SyncLocalService syncLocalService,
                                @Qualifier("syncLocalExecutor") final Executor executor) {
        this.syncLocalService = syncLocalService;
        this.executor = executor;
    }

    /**
     * Soumet une synchro ciblée sur la structure ; un identifiant vide ou
     * invalide est ignoré.
     */
    public void pushSoon(final String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return;
        }
        try {
            // An id that is not a valid UUID throws here and is only logged by the outer catch;
            // nothing is submitted.
            final UUID id = UUID.fromString(structureId.trim());
            // The sync runs on the syncLocalExecutor, so pushSoon returns before the sync ends and
            // a failure inside it never reaches the caller.
            executor.execute(() -> {
                try {
                    syncLocalService.sync(id, false);
                } catch (Exception ex) {
                    log.warn("[CRM_CAMPAIGN] synchro {} : {}", structureId, ex.getMessage());
                }
            });
        } catch (Exception ex) {
            log.warn("[CRM_CAMPAIGN] synchro ignorée : {}", ex.getMessage());
        }
    }
}
