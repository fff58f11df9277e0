package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.BondReceptionEquipement;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository pour BondReceptionEquipement (équipements liés à un bon de réception)
 */
@Repository
public interface BondReceptionEquipementRepository extends JpaRepository<BondReceptionEquipement, String> {

    /**
     * Trouve tous les équipements associés à un bon de réception
     * @param bondReceptionId ID du bon de réception
     * @return Liste des BondReceptionEquipement non supprimés
     */
    List<BondReceptionEquipement> findAllByBondReceptionIdAndDeleteAtIsNull(String bondReceptionId);

    /**
     * Trouve tous les équipements pour une liste de bons de réception
     * @param bondReceptionIds Liste des IDs de bons de réception
     * @return Liste des BondReceptionEquipement non supprimés
     */
    List<BondReceptionEquipement> findAllByBondReceptionIdInAndDeleteAtIsNull(List<String> bondReceptionIds);
}
