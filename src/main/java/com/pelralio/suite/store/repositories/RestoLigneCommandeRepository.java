/*
 * Reads order lines for one tenant among rows without deleteAt: a single line, the lines of one
 * order, or those of a batch of orders.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoLigneCommande;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Accès aux lignes de commande.
 */
@Repository
public interface RestoLigneCommandeRepository extends JpaRepository<RestoLigneCommande, String> {

    /**
     * Empty when the line belongs to another tenant or was soft-deleted.
     */
    Optional<RestoLigneCommande> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String id, String structureId, String apiObjetId);

    /**
     * Lines are sorted by createAt ascending, oldest first.
     */
    List<RestoLigneCommande> findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
            String commandeId, String structureId, String apiObjetId);

    /** Lignes d'un lot de commandes. */
    List<RestoLigneCommande> findByCommandeIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            Collection<String> commandeIds, String structureId, String apiObjetId);
}
