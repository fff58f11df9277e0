package com.pelralio.suite.store.presence;

import com.pelralio.suite.store.models.enums.PresenceStatutEvenement;
import com.pelralio.suite.store.models.presence.PresenceEvenement;
import com.pelralio.suite.store.models.presence.PresencePlanning;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

/** Construit les entrées de la cascade calcul depuis les modèles présence (pur, pas d'I/O). */
public final class PresenceJourAssembler {

    private PresenceJourAssembler() {
    }

    /** Convertit un événement pointage en événement calcul. */
    public static PresenceEvenementCalcul depuis(PresenceEvenement evenement) {
        // Only the CANCELLED status survives the conversion, as a boolean; other statuses are not
        // carried over.
        PresenceEvenementCalcul calcul = new PresenceEvenementCalcul();
        calcul.setId(evenement.getId());
        calcul.setCollaborateurId(evenement.getCollaborateurId());
        calcul.setDeviceId(evenement.getDeviceId());
        calcul.setType(evenement.getType());
        calcul.setHorodatage(evenement.getHorodatage());
        // Null-safe: a null status compares unequal and yields annule = false.
        calcul.setAnnule(evenement.getStatut() == PresenceStatutEvenement.ANNULE);
        return calcul;
    }

    /**
     * Construit le contexte d'un jour depuis l'horaire planifié et les événements du jour.
     *
     * @param horairePlanifie planning du jour, null si jour sans planning (jour non travaillé)
     */
    public static PresenceJourContexte contexte(LocalDate date,
                                                LocalDate aujourdhui,
                                                boolean sansHoraire,
                                                PresencePlanning horairePlanifie,
                                                int toleranceMinutes,
                                                List<PresenceEvenementCalcul> evenementsDuJour) {
        // date and aujourdhui must be non-null, otherwise isBefore throws.
        PresenceJourContexte contexte = new PresenceJourContexte();
        contexte.setDate(date);
        // Today itself counts as not past, so an unfinished day is not judged as a complete one.
        contexte.setJourPasse(date.isBefore(aujourdhui));
        contexte.setSansHoraire(sansHoraire);
        // A negative tolerance is clamped to 0, e.g. -5 becomes 0, so lateness is never offset
        // backwards.
        contexte.setToleranceMinutes(Math.max(0, toleranceMinutes));
        // A null list is replaced by an empty list in the setter.
        contexte.setEvenements(evenementsDuJour);
        // An unscheduled collaborator is never a working day, even if a schedule is provided.
        if (!sansHoraire && horairePlanifie != null) {
            contexte.setJourTravaille(true);
            contexte.setHeureArriveePrevue(horairePlanifie.getHeureArrivee());
            contexte.setHeureDepartPrevue(horairePlanifie.getHeureDepart());
            // A half-filled break is dropped entirely, so both expected break bounds are either
            // set or both null.
            if (pauseComplete(horairePlanifie.getPauseDebut(), horairePlanifie.getPauseFin())) {
                contexte.setPauseDebutPrevue(horairePlanifie.getPauseDebut());
                contexte.setPauseFinPrevue(horairePlanifie.getPauseFin());
            }
        } else {
            contexte.setJourTravaille(false);
        }
        return contexte;
    }

    /** Une pause n'existe pas si l'une des deux bornes est absente. */
    public static boolean pauseComplete(LocalTime debut, LocalTime fin) {
        // Both bounds are required; the order of debut and fin is not checked here.
        return debut != null && fin != null;
    }
}
