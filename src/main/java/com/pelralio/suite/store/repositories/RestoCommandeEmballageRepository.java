/*
 * Reads packaging records attached to orders. Every query filters by structureId, apiObjetId and a
 * null deleteAt, and returns one record, one order's records or the records of a batch of orders.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoCommandeEmballage;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RestoCommandeEmballageRepository extends JpaRepository<RestoCommandeEmballage, String> {

    Optional<RestoCommandeEmballage> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String id, String structureId, String apiObjetId);

    /**
     * Sorted by createAt ascending, so earlier packaging entries come first.
     */
    List<RestoCommandeEmballage> findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
            String commandeId, String structureId, String apiObjetId);

    /** Enregistrements d'emballage pour un lot de commandes. */
    List<RestoCommandeEmballage> findByCommandeIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            Collection<String> commandeIds, String structureId, String apiObjetId);
}
