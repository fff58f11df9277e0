/*
 * Loads a structure's live attendance enrolments, or one collaborator's enrolment; findFirst has
 * no ordering, so with duplicates any live match may come back.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.presence.PresenceEnrolement;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PresenceEnrolementRepository extends JpaRepository<PresenceEnrolement, String> {
    List<PresenceEnrolement> findByStructureIdAndDeleteAtIsNull(String structureId);
    Optional<PresenceEnrolement> findFirstByStructureIdAndCollaborateurIdAndDeleteAtIsNull(String structureId, String collaborateurId);
}
