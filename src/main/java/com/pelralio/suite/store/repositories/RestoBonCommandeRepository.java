package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoBonCommande;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository des bons d'impression.
 */
@Repository
public interface RestoBonCommandeRepository extends JpaRepository<RestoBonCommande, String> {

    /**
     * Returns a bon only when its id, structureId and apiObjetId all match and it is not
     * soft-deleted; an id from another tenant yields empty.
     */
    Optional<RestoBonCommande> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String bonId, String structureId, String apiObjetId);

    /**
     * Bons d'une commande, triés par date de création.
     */
    List<RestoBonCommande> findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
            String commandeId, String structureId, String apiObjetId);

    /** La commande a-t-elle au moins un bon actif ? */
    boolean existsByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String commandeId, String structureId, String apiObjetId);
}
