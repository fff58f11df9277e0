package com.pelralio.suite.store.sync;

import com.pelralio.suite.store.models.CompletedInitialDatas;

/**
 * Orchestration explicite persistance locale + lecture locale.
 */
public interface SyncCompletedInitialDatasService {
    /**
     * Checks the abonnement exists, persists the payload if given, and returns the stored data.
     */
    CompletedInitialDatas syncAndReturn(CompletedInitialDatas payload, String apiObjetId);
}
