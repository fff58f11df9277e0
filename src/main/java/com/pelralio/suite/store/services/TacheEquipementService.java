/*
 * Declares the contract for Equipement records attached to a tache by id. It covers single and
 * batch writes, two kinds of single deletion, removal of a whole tache's set, and reads by id or
 * paged per tache. The batch methods also take a structureId and return the resulting list.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Equipement;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface TacheEquipementService {
    
    Equipement createTacheEquipement(Equipement tacheEquipement, String tacheId);
    
    Equipement updateTacheEquipement(Equipement tacheEquipement, String tacheId);

    Equipement createOrUpdateTacheEquipement(Equipement tacheEquipement, String tacheId);
    
    void deleteTacheEquipement(String tacheEquipementId);
    
    /**
     * Soft counterpart of deleteTacheEquipement, taking the same id.
     */
    void softDeleteTacheEquipement(String tacheEquipementId);

    void deleteAllTacheEquipementsByTache(String tacheId);

    Optional<Equipement> findTacheEquipementById(String tacheEquipementId);
    
    Page<Equipement> findAllEquipementsByTache(String tacheId, Pageable pageable);
    
    List<Equipement> createTacheEquipementsFromEquipements(List<Equipement> equipements, String tacheId, String structureId);
    
    List<Equipement> updateTacheEquipementsFromEquipements(List<Equipement> equipements, String tacheId, String structureId);
}
