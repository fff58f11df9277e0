/*
 * Finds the live kitchen print lines of a basket, always narrowed to structure and API object, and
 * optionally to one print configuration and one basket line.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.PanierKitchenPrintLigne;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PanierKitchenPrintLigneRepository extends JpaRepository<PanierKitchenPrintLigne, String> {

    /**
     * Oldest first, in creation order.
     */
    List<PanierKitchenPrintLigne> findByPanierIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
            String panierId,
            String structureId,
            String apiObjetId);

    List<PanierKitchenPrintLigne> findByPanierIdAndPrintConfigIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String panierId,
            String printConfigId,
            String structureId,
            String apiObjetId);

    /**
     * Expects at most one match. If several rows match, Spring Data throws
     * IncorrectResultSizeDataAccessException.
     */
    Optional<PanierKitchenPrintLigne> findByPanierIdAndPannierLineIdAndPrintConfigIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String panierId,
            String pannierLineId,
            String printConfigId,
            String structureId,
            String apiObjetId);
}
