/*
 * Contract for a structure's weekly schedule: listing its active rows, and replacing the whole set
 * at once with lines that each hold a weekday, arrival and departure times, and an optional break.
 */
package com.pelralio.suite.store.services.presence;

import com.pelralio.suite.store.models.presence.PresencePlanning;

import java.time.LocalTime;
import java.util.List;

public interface PresencePlanningService {

    List<PresencePlanning> lister(String structureId);

    List<PresencePlanning> remplacer(String structureId,
                                     List<LignePlanning> lignes);

    record LignePlanning(Integer jourSemaine,
                         LocalTime heureArrivee,
                         LocalTime heureDepart,
                         LocalTime pauseDebut,
                         LocalTime pauseFin) {
    }
}
