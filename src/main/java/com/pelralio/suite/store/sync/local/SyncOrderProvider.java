package com.pelralio.suite.store.sync.local;

import java.util.List;

/**
 * Fournit l'ordre des tables à synchroniser, calculé
 * dynamiquement à partir des clés étrangères en base de données.
 * <p>
 * L'ordre garantit que les tables référencées (parents) sont traitées
 * avant les tables référençantes (enfants). La structure reste toujours
 * en tête de liste.
 */
public interface SyncOrderProvider {

    /**
     * Retourne la liste ordonnée des noms de tables sync.
     */
    List<String> getSyncOrder();

    /**
     * Vide le cache afin qu'un futur appel à {@link #getSyncOrder()}
     * relise les métadonnées de la base.
     */
    default void invalidate() {
    }
}
