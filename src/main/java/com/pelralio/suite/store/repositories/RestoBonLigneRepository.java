/*
 * Loads the lines of one print ticket through a derived Spring Data query. It keeps only rows of
 * the given tenant that have no deleteAt.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoBonLigne;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository des lignes d'un bon d'impression.
 */
@Repository
public interface RestoBonLigneRepository extends JpaRepository<RestoBonLigne, String> {

    /**
     * Lines come oldest first. An unknown bonId or another tenant gives an empty list, not an
     * exception.
     */
    List<RestoBonLigne> findByBonIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
            String bonId, String structureId, String apiObjetId);
}
