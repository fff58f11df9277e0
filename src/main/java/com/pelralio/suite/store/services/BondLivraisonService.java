/*
 * Contract to create BondLivraison records, list those of a facture within a structure, and update
 * one by id from a field map.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.BondLivraison;

import java.util.List;
import java.util.Map;

public interface BondLivraisonService {
    void create(BondLivraison bondLivraison);

    List<BondLivraison> getAllBondLivraisonsWithFactureIdAndStructureId(String factureId, String structureId);

    BondLivraison updateBondLivraison(String id, Map<String, String> updates);
}
