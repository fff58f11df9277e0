package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.PannierEquipement;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Link table between paniers and equipment.
 */
@Repository
public interface PannierEquipementRepository extends JpaRepository<PannierEquipement, String> {
    /**
     * Récupère tous les équipements d'un panier via la table de liaison
     * @param pannierId ID du panier
     * @return Liste des équipements associés
     */
    @Query("SELECT pe.equipement FROM PannierEquipement pe WHERE pe.pannierId = :pannierId")
    List<Equipement> findEquipementsByPannierId(@Param("pannierId") String pannierId);

    /**
     * Supprime toutes les associations équipement-panier pour un panier donné
     * @param pannierId ID du panier
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM PannierEquipement pe WHERE pe.pannierId = :pannierId")
    void deleteByPannierId(@Param("pannierId") String pannierId);

    /**
     * Récupère toutes les associations équipement-panier pour un panier donné
     * @param pannierId ID du panier
     * @return Liste des associations
     */
    List<PannierEquipement> findByPannierId(String pannierId);

    /**
     * Récupère toutes les associations équipement-panier actives pour un panier donné
     * @param pannierId ID du panier
     * @return Liste des associations actives
     */
    @Query("SELECT pe FROM PannierEquipement pe WHERE pe.pannierId = :pannierId AND pe.deleteAt IS NULL")
    List<PannierEquipement> findByPannierIdAndDeleteAtIsNull(@Param("pannierId") String pannierId);
}
