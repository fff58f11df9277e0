/*
 * Reads a structure's live attendance events in chronological order, either for one collaborator
 * or for a time window.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.presence.PresenceEvenement;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PresenceEvenementRepository extends JpaRepository<PresenceEvenement, String> {
    List<PresenceEvenement> findByStructureIdAndCollaborateurIdAndDeleteAtIsNullOrderByHorodatageAsc(String structureId, String collaborateurId);
    /**
     * The window is half-open, so an event at toExclusive belongs to the next window, and
     * midnight-to-midnight bounds cover exactly one day.
     */
    List<PresenceEvenement> findByStructureIdAndHorodatageGreaterThanEqualAndHorodatageLessThanAndDeleteAtIsNullOrderByHorodatageAsc(String structureId, LocalDateTime fromInclusive, LocalDateTime toExclusive);
}
