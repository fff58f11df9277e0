/*
 * Reads the status history of one order for a tenant, skipping soft-deleted entries and ordering
 * them by dateHeure from oldest to newest.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoHistoriqueStatutCommande;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RestoHistoriqueStatutCommandeRepository extends JpaRepository<RestoHistoriqueStatutCommande, String> {

    List<RestoHistoriqueStatutCommande> findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByDateHeureAsc(
            String commandeId, String structureId, String apiObjetId);
}
