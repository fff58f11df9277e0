/*
 * Declares operations on Pannier records: create, update, lookup by id, paging and counting a
 * user's pending carts within a structure, and three delete paths.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Pannier;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface PannierService {

    Pannier createPannier(Pannier pannier);

    Pannier updatePannier(Pannier pannier);

    /**
     * Takes a boxed isArchived flag with the id, unlike trueDeletePannier, which takes only the
     * id.
     */
    void deletePannier(String id, Boolean isArchived);

    void trueDeletePannier(String id);

    void trueDeleteAllPannierEnAttente(String structureId, String userId);

    Optional<Pannier> getPannierById(String id);

    Page<Pannier> findAllMyPanniersEnAttente(String structureId, String userId, Pageable pageable);

    long countAllMyPanniersEnAttente(String structureId, String userId);

    List<Pannier> getPannierWithEquipements(String id);

}
