/*
 * Holds draft journal lines for one structure, exercise, journal configuration and month, and
 * every method declared here is scoped by structure id.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaEcritureTampon;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ComptaEcritureTamponRepository extends JpaRepository<ComptaEcritureTampon, String> {

    /**
     * Lines with the same ordre come back in creation order, so the listing stays stable.
     */
    List<ComptaEcritureTampon> findByStructureIdAndExerciceIdAndTypeJournalConfigIdAndPeriodeAnneeAndPeriodeMoisOrderByOrdreAscCreateAtAsc(
            String structureId, String exerciceId, String typeJournalConfigId, Integer annee, Integer mois);

    Optional<ComptaEcritureTampon> findByIdAndStructureId(String id, String structureId);

    void deleteByIdAndStructureId(String id, String structureId);

    /**
     * Spring Data loads the matching rows and removes them one by one, so this must run inside an
     * active transaction.
     */
    void deleteByStructureIdAndExerciceIdAndTypeJournalConfigIdAndPeriodeAnneeAndPeriodeMois(
            String structureId, String exerciceId, String typeJournalConfigId, Integer annee, Integer mois);
}
