package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.models.Structure;

import java.util.UUID;

/**
 * The scheduler calls sync with fullSync false on every run. A null result would surface there
 * only as a logged warning.
 */
public interface SyncLocalService {

    /**
     * Exécute la synchronisation des données d'une structure.
     *
     * @param structureId identifiant de la structure
     * @param fullSync si true, synchronisation complète
     * @return résultat de l'exécution (succès ou message d'erreur)
     */
    SyncLocalResult sync(UUID structureId, boolean fullSync);

    /**
     * Synchronise les données initiales complétées d'une structure avec le central.
     * @param structure : la structure
     */
    void syncCompletedInitialDatasWithCentral(Structure structure);
}
