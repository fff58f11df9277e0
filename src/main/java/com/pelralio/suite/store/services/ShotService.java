/*
 * Contract for finding Shot records by id, by one or several boisson ids or by structure, and for
 * syncing them with Equipement objects.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Shot;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface ShotService {
    List<Shot> findByBoissonId(String boissonId);
    List<Shot> findByBoissonIds(Collection<String> boissonIds);
    List<Shot> findActiveByStructureId(String structureId);
    Optional<Shot> findById(String id);
    void syncShotsFromBoissonJson(Equipement boisson);
    void hydrateBoissonShotsJson(Equipement boisson);
    /**
     * List overload of the single-Equipement hydrate method above.
     */
    void hydrateBoissonShotsJson(List<Equipement> boissons);
}
