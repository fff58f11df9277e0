/*
 * Checks for or loads a structure's monthly attendance closure, keyed by annee and mois and
 * ignoring soft-deleted rows.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.presence.PresenceCloture;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PresenceClotureRepository extends JpaRepository<PresenceCloture, String> {
    /**
     * findFirst has no ordering, so it returns whichever live match the database yields first, or
     * empty.
     */
    Optional<PresenceCloture> findFirstByStructureIdAndAnneeAndMoisAndDeleteAtIsNull(String structureId, Integer annee, Integer mois);
    boolean existsByStructureIdAndAnneeAndMoisAndDeleteAtIsNull(String structureId, Integer annee, Integer mois);
}
