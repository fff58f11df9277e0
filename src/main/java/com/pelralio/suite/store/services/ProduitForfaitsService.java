/*
 * Declares create, update, delete and read operations for ProduitForfaits links. A link can be
 * addressed by its own id, by equipement id or by forfait id, and can also be found by type or by
 * name search.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.ProduitForfaits;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ProduitForfaitsService {

    // Create
    ProduitForfaits createProduitForfaits(ProduitForfaits produitForfaits);

    /**
     * Batch variant of createProduitForfaits that returns the list of results.
     */
    List<ProduitForfaits> createProduitForfaitsList(List<ProduitForfaits> produitForfaitsList);

    // Update
    ProduitForfaits updateProduitForfaits(ProduitForfaits produitForfaits);

    // Delete
    void deleteProduitForfaits(String id);

    /**
     * Deletion keyed by equipement id, while the next method is keyed by forfait id.
     */
    void deleteProduitForfaitsByEquipementId(String equipementId);

    void deleteProduitForfaitsByForfaitId(String forfaitId);

    // Read
    Optional<ProduitForfaits> getProduitForfaitsById(String id);

    Page<ProduitForfaits> getAllProduitForfaits(String structureId,Pageable pageable);

    List<ProduitForfaits> getProduitForfaitsByType(String type);

    List<ProduitForfaits> searchProduitForfaitsByName(String searchTerm);

    List<ProduitForfaits> getProduitForfaitsByEquipementId(String equipementId);

    List<ProduitForfaits> getProduitForfaitsByForfaitId(String forfaitId);


}
