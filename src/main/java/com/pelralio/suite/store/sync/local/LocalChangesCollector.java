package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.sync.dto.SyncPushRequest;

import java.util.List;
import java.util.UUID;

/**
 * Interface de collecte des changements locaux pour push (local_change = true).
 */
public interface LocalChangesCollector {

    /**
     * Récupère tous les enregistrements avec local_change = true dans les tables listées
     * dans syncOrder (ordre = ordre parent-enfant).
     * Inclut le row_data complet (row_to_json) pour upload sans drift.
     * Seules les tables ayant les colonnes suite_data_version et local_change sont traitées.
     *
     * @param structureId id de la structure
     * @param syncOrder   ordre des tables à synchroniser (parents d'abord)
     * @return liste de ChangeItem prêts pour push (avec rowData complet et updateAt)
     */
    List<SyncPushRequest.ChangeItem> collectLocalChanges(UUID structureId, List<String> syncOrder);
}
