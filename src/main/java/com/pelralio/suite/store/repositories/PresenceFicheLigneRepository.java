/*
 * Reads a structure's live attendance sheet lines for one month, or the single line for one
 * collaborator on a given day of that month.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.presence.PresenceFicheLigne;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PresenceFicheLigneRepository extends JpaRepository<PresenceFicheLigne, String> {
    List<PresenceFicheLigne> findByStructureIdAndAnneeAndMoisAndDeleteAtIsNull(String structureId, Integer annee, Integer mois);
    /**
     * findFirst has no ordering, so if a day has several live lines, any one of them may come
     * back.
     */
    Optional<PresenceFicheLigne> findFirstByStructureIdAndCollaborateurIdAndAnneeAndMoisAndJourAndDeleteAtIsNull(
            String structureId, String collaborateurId, Integer annee, Integer mois, Integer jour);
}
