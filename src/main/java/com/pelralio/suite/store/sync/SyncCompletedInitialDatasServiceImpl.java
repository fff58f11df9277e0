/*
 * Checks that a subscription exists for the given apiObjetId, saves the payload locally if one is
 * given, and returns the locally stored data for that id. All three steps run in one transaction.
 */
package com.pelralio.suite.store.sync;

import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.CompletedInitialDatasService;

import jakarta.persistence.EntityNotFoundException;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SyncCompletedInitialDatasServiceImpl implements SyncCompletedInitialDatasService {

    private final AbonnementService abonnementService;
    private final CompletedInitialDatasService completedInitialDatasService;

    public SyncCompletedInitialDatasServiceImpl(AbonnementService abonnementService,
                                                CompletedInitialDatasService completedInitialDatasService) {
        this.abonnementService = abonnementService;
        this.completedInitialDatasService = completedInitialDatasService;
    }

    @Override
    @Transactional
    public CompletedInitialDatas syncAndReturn(CompletedInitialDatas payload, String apiObjetId) {
        // An unknown id throws before anything is saved. Because this is a runtime exception, the
        // transaction rolls back.
        abonnementService.getAbonnementByApiObjetId(apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable: " + apiObjetId));
        // A null payload turns the call into a plain existence check plus read.
        if (payload != null) {
            completedInitialDatasService.saveCompletedInitialDatasToLocal(payload);
        }
        // Returns what is read back from local storage, not the payload object passed in.
        return completedInitialDatasService.getCompletedInitialDatasByApiObjetId(apiObjetId);
    }
}
