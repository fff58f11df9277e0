/*
 * Reads invoice parts of orders for one tenant, ignoring soft-deleted rows: either a single part
 * by id or all parts of an order.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoFacturePart;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RestoFacturePartRepository extends JpaRepository<RestoFacturePart, String> {

    Optional<RestoFacturePart> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String id, String structureId, String apiObjetId);

    /**
     * Parts come back oldest first by createAt.
     */
    List<RestoFacturePart> findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
            String commandeId, String structureId, String apiObjetId);
}
