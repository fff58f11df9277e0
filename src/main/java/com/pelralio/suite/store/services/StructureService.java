package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Structure;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public interface StructureService {

    // CRUD de base
    Structure createStructure(Structure structure);
    Structure updateStructure(Structure structure);
    List<Structure> saveAllStructures(List<Structure> structures);
    void deleteStructure(String id);
    Optional<Structure> getStructureById(String id);

    // Recherche par champs spécifiques
    Optional<Structure> getStructureByName(String name);
    Optional<Structure> getStructureByEmail(String email);
    List<Structure> getAllStructures();
    List<Structure> getStructuresByBusinessId(String businessId);
    /**
     * Paginated overload of the business id lookup above.
     */
    Page<Structure> getStructuresByBusinessId(String businessId, Pageable pageable);
    List<Structure> getStructuresByAbonnementId(String abonnementId);
    List<Structure> getStructuresByApiObjetId(String apiObjetId);
    List<Structure> getStructuresByCity(String city);

    // Opérations métier spécifiques
    Structure associateStructureToAbonnement(String structureId, String abonnementId);

    // Vérifications d'existence
    boolean existsByName(String name);
    boolean existsByEmail(String email);

    // Filtres spécifiques
    List<Structure> getAllStructuresByUserId(String userId);

    Page<Structure> getAllStructuresNoByUserId(String userId, Pageable pageable);
    List<Structure> getAllMyStructuresMongo(String userId);
    /**
     * externalApiObjetId limits the search to one API object; userId scopes it to that user's
     * structures.
     */
    Page<Structure> findAllStructures(String keyword, String userId, Pageable pageable, String externalApiObjetId);

    /**
     * Structures in excludeStructureIds are left out, for example ones that are already linked.
     */
    Page<Structure> findAllStructuresLiason(String keyword, String userId, List<String> excludeStructureIds, Pageable pageable, String externalApiObjetId) ;

    /**
     * Note the argument order: userId comes before keyword here, unlike findAllStructures.
     */
    Page<Structure> findAllStructuresTransfer(String userId, String keyword, Pageable pageable, String externalApiObjetId);

    /**
     * Recherche paginée de structures (ancienne méthode - compatibilité)
     * @deprecated Utiliser {@link #findAllStructures(String, String, Pageable, String)} à la place
     */
    @Deprecated
    Page<Structure> findAllStructures(String keyword, Pageable pageable, String userId);

    /**
     * Merges the given structures in a single transaction; it may block and throw
     * InterruptedException.
     */
    @Transactional
    List<Structure> mergeStructures(List<Structure> structures) throws InterruptedException;

    /**
     * Met à jour la TVA d'une structure et recalcule la marge de tous ses produits.
     * @param structureId l'identifiant de la structure
     * @param tva le nouveau taux de TVA (en %)
     * @return la structure mise à jour
     */
    Structure updateTvaAndRecomputeMargins(String structureId, Double tva);

    // Remise à jour du garde-fou Sortie Stock sur la structure (régressement en attente)
    void updateDernierRegressementStockAt(String structureId, OffsetDateTime regressementStockAt);
}
