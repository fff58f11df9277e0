/*
 * Reads TransactionCommande rows that match commandeId, structureId and apiObjetId together.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.TransactionCommande;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TransactionCommandeRepository extends JpaRepository<TransactionCommande, String> {
    /**
     * Active rows only, oldest first by createAt.
     */
    List<TransactionCommande> findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
            String commandeId, String structureId, String apiObjetId);

    /**
     * Uses the same three keys, but includes rows whose deleteAt is set and applies no ordering.
     */
    List<TransactionCommande> findByCommandeIdAndStructureIdAndApiObjetId(
            String commandeId, String structureId, String apiObjetId);
}
