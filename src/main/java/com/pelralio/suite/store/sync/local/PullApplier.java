package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.sync.dto.SyncChangesResponse;

import java.util.List;

/**
 * Interface d'application des changements Pull sur la base locale.
 */
public interface PullApplier {

    /**
     * Applique une liste de changements.
     *
     * @param changes              liste des ChangeItem (INSERT/UPDATE/DELETE)
     * @param upToSuiteDataVersion version suite_data_version atteinte par le pull
     * @return nombre de changements appliqués
     */
    int applyPullChanges(List<SyncChangesResponse.ChangeItem> changes, long upToSuiteDataVersion);
}
