package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Allergie;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository pour la gestion des allergènes
 */
@Repository
public interface AllergieRepository extends JpaRepository<Allergie, String>,
        JpaSpecificationExecutor<Allergie> {

    /**
     * Trouve un allergène par son ID (non supprimé uniquement)
     */
    Optional<Allergie> findByIdAndDeleteAtIsNull(String id);

    /**
     * Trouve une liste d'allergènes par leurs IDs (non supprimés uniquement)
     */
    List<Allergie> findByIdInAndDeleteAtIsNull(Collection<String> ids);

    /**
     * Vérifie l'existence d'un allergène par ID (non supprimé uniquement)
     */
    boolean existsByIdAndDeleteAtIsNull(String id);

    /**
     * Récupère tous les allergènes d'une structure par date de création
     */
    @Query("SELECT a FROM Allergie a WHERE a.structureId = :structureId " +
           "AND a.deleteAt IS NULL " +
           "AND a.createAt BETWEEN :startDate AND :endDate")
    Page<Allergie> findAllByStructureIdAndCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * Recherche un allergène par nom, structure et API
     */
    @Query("SELECT a FROM Allergie a WHERE a.nom = :nom " +
           "AND a.structureId = :structureId " +
           "AND a.apiObjetId = :apiObjetId " +
           "AND a.deleteAt IS NULL")
    Optional<Allergie> findByNomAndStructureIdAndApiObjetId(
            @Param("nom") String nom,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);

    /**
     * Récupère tous les allergènes actifs d'une structure triés par priorité
     */
    @Query("SELECT a FROM Allergie a WHERE a.structureId = :structureId " +
           "AND a.deleteAt IS NULL " +
           "AND (a.actif IS NULL OR a.actif = true) " +
           "ORDER BY a.priority ASC, a.nom ASC")
    List<Allergie> findAllActiveByStructureId(@Param("structureId") String structureId);

}
