package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.models.enums.FactureStatus;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository for paniers.
 */
@Repository
public interface PannierRepository extends JpaRepository<Pannier, String> {
    
    /**
     * Récupère les paniers d'un statut de facture donné pour un vendeur spécifique
     * @param structureId ID de la structure
     * @param userId ID du vendeur
     * @param factureStatus Statut de facture
     * @param pageable Pagination
     * @return Page contenant les paniers du vendeur
     */
    @Query("SELECT p FROM Pannier p WHERE p.structureId = :structureId " +
           "AND p.vendeurId = :userId " +
           "AND p.factureStatus = :factureStatus " +
           "AND p.deleteAt IS NULL")
    Page<Pannier> findAllMyPanniersEnAttente(
            @Param("structureId") String structureId,
            @Param("userId") String userId,
            @Param("factureStatus") FactureStatus factureStatus,
            Pageable pageable);

    /**
     * Uses the same filter as findAllMyPanniersEnAttente, so this count matches that method's
     * total.
     */
    @Query("SELECT COUNT(p) FROM Pannier p WHERE p.structureId = :structureId " +
        "AND p.vendeurId = :userId " +
        "AND p.factureStatus = :factureStatus " +
        "AND p.deleteAt IS NULL")
    long countAllMyPanniersEnAttente(
        @Param("structureId") String structureId,
        @Param("userId") String userId,
        @Param("factureStatus") FactureStatus factureStatus);

    /**
     * Récupère un panier non supprimé par son ID
     * @param id ID du panier
     * @return Optional contenant le panier si trouvé, empty sinon
     */
    Optional<Pannier> findByIdAndDeleteAtIsNull(String id);

    /**
     * Scoping by structure and apiObjet stops a panier from being found through another tenant's
     * context.
     */
    Optional<Pannier> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(String id, String structureId, String apiObjetId);

    /**
     * Same as {@link #findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(String, String, String)} but locks the row
     * for update.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select p from Pannier p " +
            "where p.id = :id " +
            "  and p.structureId = :structureId " +
            "  and p.apiObjetId = :apiObjetId " +
            "  and p.deleteAt is null")
    Optional<Pannier> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullForUpdate(
            @Param("id") String id,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);

    /**
     * This has the same filter as findAllMyPanniersEnAttente.
     */
    @Query("SELECT p FROM Pannier p WHERE p.structureId = :structureId " +
            "AND p.vendeurId = :userId " +
            "AND p.factureStatus = :factureStatus " +
            "AND p.deleteAt IS NULL")
    Page<Pannier> findAllPanniersEnAttente(
            @Param("structureId") String structureId,
            @Param("userId") String userId,
            @Param("factureStatus") FactureStatus factureStatus,
            Pageable pageable);
}
