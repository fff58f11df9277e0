package com.pelralio.suite.store.services.presence;

import com.pelralio.suite.store.presence.PresenceEvenementCalcul;
import com.pelralio.suite.store.presence.PresenceJourContexte;
import com.pelralio.suite.store.presence.PresenceJourResultat;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * Calcul des indicateurs de présence d'une journée et regroupement des événements par jour d'arrivée.
 */
public interface PresenceCalculService {

    /**
     * Returns a result whose indicators are marked not computed when the context is null or has no
     * schedule.
     */
    PresenceJourResultat calculer(PresenceJourContexte contexte);

    /**
     * Groups by the day of the arrival that opened each shift, so events after midnight stay with
     * that shift.
     */
    Map<LocalDate, List<PresenceEvenementCalcul>> regrouperParJourArrivee(
            List<PresenceEvenementCalcul> evenements);
}
