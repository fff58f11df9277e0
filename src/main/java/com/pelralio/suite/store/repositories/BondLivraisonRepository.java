/*
 * Looks up delivery notes by invoice within a structure.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.BondLivraison;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BondLivraisonRepository extends JpaRepository<BondLivraison, String> {

    /**
     * Matches on both ids and applies no deleteAt filter.
     */
    List<BondLivraison> findAllByFactureIdAndStructureId(String factureId, String structureId);
}
