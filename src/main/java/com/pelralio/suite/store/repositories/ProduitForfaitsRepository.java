package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.enums.EquipementType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Every query here filters on deleteAt being null, so soft-deleted package products never come
 * back. Only the plain JpaRepository methods such as findById return them.
 */
@Repository
public interface ProduitForfaitsRepository extends JpaRepository<ProduitForfaits, String> {

    // Récupérer les forfaits actifs d'un équipement (avec pagination)
    Page<ProduitForfaits> findByEquipementIdAndDeleteAtIsNull(
            String equipementId,
            Pageable pageable
    );
    
    // Récupérer les forfaits actifs d'un équipement (sans pagination)
    List<ProduitForfaits> findByEquipementIdAndDeleteAtIsNull(String equipementId);

    // Récupérer les forfaits actifs d'un forfait
    List<ProduitForfaits> findByForfaitIdAndDeleteAtIsNull(String forfaitId);

    // Récupérer les forfaits actifs pour une liste de forfait_ids
    @Query("SELECT pf FROM ProduitForfaits pf WHERE pf.forfaitId IN :ids AND pf.deleteAt IS NULL")
    List<ProduitForfaits> findByForfaitIdInAndDeleteAtIsNull(@Param("ids") List<String> ids);

    // Récupérer tous les forfaits actifs d'une structure
    @Query("SELECT pf FROM ProduitForfaits pf WHERE pf.structureId = :structureId AND pf.deleteAt IS NULL")
    List<ProduitForfaits> findActiveByStructureId(@Param("structureId") String structureId);

    // Récupérer un produit forfait actif par son ID
    Optional<ProduitForfaits> findByIdAndDeleteAtIsNull(String id);

    // Récupérer les forfaits actifs par type d'équipement
    @Query("SELECT pf FROM ProduitForfaits pf WHERE pf.equipementType = :equipementType AND pf.deleteAt IS NULL")
    List<ProduitForfaits> findByEquipementTypeAndDeleteAtIsNull(@Param("equipementType") EquipementType equipementType);

    // Rechercher les forfaits actifs par nom (contains, insensible à la casse)
    @Query("SELECT pf FROM ProduitForfaits pf WHERE LOWER(pf.name) LIKE LOWER(CONCAT('%', :name, '%')) AND pf.deleteAt IS NULL")
    List<ProduitForfaits> findByNameContainingIgnoreCaseAndDeleteAtIsNull(@Param("name") String name);
}
