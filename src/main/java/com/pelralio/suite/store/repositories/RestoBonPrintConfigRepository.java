/*
 * Looks up print destinations for tickets, always within one structureId and apiObjetId pair and
 * only among rows whose deleteAt is null.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoBonPrintConfig;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository des destinations d'impression (bons).
 */
@Repository
public interface RestoBonPrintConfigRepository extends JpaRepository<RestoBonPrintConfig, String> {

    List<RestoBonPrintConfig> findByStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByNameAsc(
            String structureId, String apiObjetId);

    /**
     * Gives an empty Optional when the id is unknown, belongs to another tenant or is
     * soft-deleted.
     */
    Optional<RestoBonPrintConfig> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String configId, String structureId, String apiObjetId);
}
