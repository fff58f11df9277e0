/*
 * Computes one day's attendance indicators from clock events and groups a flat event list into
 * days keyed by the arrival that opened them. `calculer` drops cancelled or incomplete events,
 * sorts them by timestamp, and handles the no-schedule, non-working and no-event cases directly.
 * Otherwise it calls `remplirTemps`. That method pairs arrivals with departures through
 * `apparier`, reads the first punched break through `extrairePause`, and derives worked minutes,
 * overtime past the scheduled end (`minutesApres`) and lateness (`retard`). The instance holds no
 * state between calls.
 */
package com.pelralio.suite.store.services.presence;

import com.pelralio.suite.store.models.enums.PresenceTypeEvenement;
import com.pelralio.suite.store.presence.PresenceEvenementCalcul;
import com.pelralio.suite.store.presence.PresenceJourContexte;
import com.pelralio.suite.store.presence.PresenceJourResultat;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// Nom qualifié : la classe interne Service masque l'annotation Spring.
@org.springframework.stereotype.Service
public class PresenceCalculServiceImpl implements PresenceCalculService {

    /**
     * A null context or a day without a schedule returns a result whose only set flag says
     * indicators were not computed.
     */
    @Override
    public PresenceJourResultat calculer(PresenceJourContexte contexte) {
        PresenceJourResultat resultat = new PresenceJourResultat();
        if (contexte == null || contexte.isSansHoraire()) {
            resultat.setIndicateursCalcules(false);
            return resultat;
        }

        // `apparier` and `extrairePause` depend on this chronological order and on cancelled
        // events being removed here.
        List<PresenceEvenementCalcul> evenements = evenementsValides(contexte.getEvenements());
        boolean jourTravaille = contexte.isJourTravaille();
        if (!jourTravaille) {
            resultat.setIndicateursCalcules(true);
            resultat.setAbsence(false);
            resultat.setMinutesRetard(0);
            resultat.setMinutesHeuresPlus(0);
            if (evenements.isEmpty()) {
                resultat.setHorsPlanning(false);
                resultat.setIncomplet(false);
                resultat.setMinutesTravaillees(0);
                resultat.setMinutesPause(0);
                return resultat;
            }
            resultat.setHorsPlanning(true);
            // Passing false makes `remplirTemps` treat the day as off-schedule, so lateness and
            // overtime stay 0.
            remplirTemps(resultat, contexte, evenements, false);
            return resultat;
        }

        if (evenements.isEmpty()) {
            resultat.setIndicateursCalcules(true);
            resultat.setIncomplet(false);
            resultat.setHorsPlanning(false);
            // A working day with no events counts as an absence only once the day is past, so
            // today before any arrival is not an absence.
            resultat.setAbsence(contexte.isJourPasse());
            resultat.setMinutesTravaillees(0);
            resultat.setMinutesRetard(0);
            resultat.setMinutesHeuresPlus(0);
            resultat.setMinutesPause(0);
            return resultat;
        }

        remplirTemps(resultat, contexte, evenements, true);
        return resultat;
    }

    /**
     * Each event goes to the date of the arrival that opened its session. A night shift with
     * arrival at 22:00 on day D and departure at 06:00 on D+1 is therefore keyed entirely to D.
     * Cancelled events, and events with no open arrival, use their own date and neither open nor
     * close a session. Keys keep chronological insertion order.
     */
    @Override
    public Map<LocalDate, List<PresenceEvenementCalcul>> regrouperParJourArrivee(
            List<PresenceEvenementCalcul> evenements) {
        Map<LocalDate, List<PresenceEvenementCalcul>> parJour = new LinkedHashMap<>();
        if (evenements == null || evenements.isEmpty()) {
            return parJour;
        }

        List<PresenceEvenementCalcul> tries = evenements.stream()
                .filter(Objects::nonNull)
                .filter(e -> e.getHorodatage() != null && e.getType() != null)
                .sorted(Comparator.comparing(PresenceEvenementCalcul::getHorodatage))
                .toList();
        LocalDate jourOuvert = null;
        for (PresenceEvenementCalcul evenement : tries) {
            if (evenement.isAnnule()) {
                ajouter(parJour, evenement.getHorodatage().toLocalDate(), evenement);
                continue;
            }
            // A second arrival while a session is open stays on the already open day rather than
            // starting a new one.
            if (evenement.getType() == PresenceTypeEvenement.ARRIVEE) {
                if (jourOuvert == null) {
                    jourOuvert = evenement.getHorodatage().toLocalDate();
                }
                ajouter(parJour, jourOuvert, evenement);
                continue;
            }
            if (jourOuvert != null) {
                ajouter(parJour, jourOuvert, evenement);
                if (evenement.getType() == PresenceTypeEvenement.DEPART) {
                    jourOuvert = null;
                }
            } else {
                ajouter(parJour, evenement.getHorodatage().toLocalDate(), evenement);
            }
        }
        return parJour;
    }

    private void remplirTemps(
            PresenceJourResultat resultat,
            PresenceJourContexte contexte,
            List<PresenceEvenementCalcul> evenements,
            boolean jourTravaille) {
        // A `Service` with a null departure means the last session was never closed.
        List<Service> services = apparier(evenements);
        boolean serviceOuvert = services.stream().anyMatch(s -> s.depart == null);
        boolean secondeArrivee = services.stream().anyMatch(s -> s.illegale);
        boolean pausePrevue = pauseDefinie(contexte);
        LocalDateTime pauseDebut = null;
        LocalDateTime pauseFin = null;
        if (pausePrevue) {
            PausePointee pause = extrairePause(evenements);
            pauseDebut = pause.debut;
            pauseFin = pause.fin;
        }
        resultat.setIndicateursCalcules(true);
        resultat.setHorsPlanning(!jourTravaille);
        resultat.setAbsence(false);

        // Because `&&` binds tighter than `||`, the missing-break test applies only when a break
        // is scheduled. The day is incomplete if a session is open, a second arrival arrived
        // inside a session, there is no session at all, or a scheduled break lacks either punch.
        // Lateness is still reported.
        if (serviceOuvert || secondeArrivee || services.isEmpty()
                || pausePrevue && (pauseDebut == null || pauseFin == null)) {
            resultat.setIncomplet(true);
            resultat.setMinutesTravaillees(0);
            resultat.setMinutesPause(0);
            resultat.setMinutesHeuresPlus(0);
            resultat.setMinutesRetard(jourTravaille ? retard(contexte, services) : 0);
            return;
        }

        long travaille = 0;
        long heuresPlus = 0;
        LocalDateTime finPrevue = finPrevue(contexte, jourTravaille);
        for (Service service : services) {
            // A departure at or before its arrival, such as two punches in the same instant, also
            // makes the day incomplete.
            if (service.arrivee == null || service.depart == null
                    || !service.depart.isAfter(service.arrivee)) {
                resultat.setIncomplet(true);
                resultat.setMinutesTravaillees(0);
                resultat.setMinutesPause(0);
                resultat.setMinutesHeuresPlus(0);
                resultat.setMinutesRetard(jourTravaille ? retard(contexte, services) : 0);
                return;
            }
            // `toMinutes` truncates, so 08:00:30 to 12:00:00 counts 239 minutes.
            travaille += Duration.between(service.arrivee, service.depart).toMinutes();
            if (finPrevue != null) {
                heuresPlus += minutesApres(service.arrivee, service.depart,
                        pauseDebut, pauseFin, finPrevue);
            }
        }

        // The break is subtracted once from the total. For example, a session from 08:00 to 17:30
        // (570 minutes) with a 12:00–13:00 break gives 510 worked minutes.
        int minutesPause = 0;
        if (pauseDebut != null && pauseFin != null && pauseFin.isAfter(pauseDebut)) {
            minutesPause = (int) Duration.between(pauseDebut, pauseFin).toMinutes();
            travaille -= minutesPause;
        }

        resultat.setIncomplet(false);
        resultat.setMinutesTravaillees((int) Math.max(0, travaille));
        resultat.setMinutesPause(minutesPause);
        resultat.setMinutesHeuresPlus(jourTravaille ? (int) Math.max(0, heuresPlus) : 0);
        resultat.setMinutesRetard(jourTravaille ? retard(contexte, services) : 0);
    }

    /**
     * Lateness is measured from the first session's arrival, with tolerance deducted rather than
     * used as a threshold. With 08:00 planned and 5 minutes of tolerance, 08:12 gives 7, while
     * 08:04 or any early arrival gives 0; a negative tolerance counts as 0.
     */
    private int retard(PresenceJourContexte contexte, List<Service> services) {
        if (contexte.getHeureArriveePrevue() == null || contexte.getDate() == null
                || services.isEmpty()) {
            return 0;
        }
        LocalDateTime premiere = null;
        for (Service service : services) {
            if (service.arrivee != null) {
                premiere = service.arrivee;
                break;
            }
        }
        if (premiere == null) {
            return 0;
        }
        LocalDateTime prevue = contexte.getDate().atTime(contexte.getHeureArriveePrevue());
        long brut = Duration.between(prevue, premiere).toMinutes();
        long retard = brut - Math.max(0, contexte.getToleranceMinutes());
        return (int) Math.max(0, retard);
    }

    private LocalDateTime finPrevue(PresenceJourContexte contexte, boolean jourTravaille) {
        if (!jourTravaille || contexte.getHeureDepartPrevue() == null || contexte.getDate() == null) {
            return null;
        }
        LocalDateTime fin = contexte.getDate().atTime(contexte.getHeureDepartPrevue());
        LocalTime arrivee = contexte.getHeureArriveePrevue();
        // A scheduled departure earlier than the scheduled arrival, such as 22:00–06:00, means an
        // overnight shift, so the end moves to 06:00 the next day.
        if (arrivee != null && contexte.getHeureDepartPrevue().isBefore(arrivee)) {
            fin = fin.plusDays(1);
        }
        return fin;
    }

    /**
     * Counts the part of a session after the scheduled end, minus its overlap with the break. With
     * an end of 17:00, a session from 08:00 to 18:30 gives 90 minutes and one from 17:30 to 18:00
     * gives 30.
     */
    private long minutesApres(
            LocalDateTime arrivee,
            LocalDateTime depart,
            LocalDateTime pauseDebut,
            LocalDateTime pauseFin,
            LocalDateTime finPrevue) {
        LocalDateTime debut = arrivee.isBefore(finPrevue) ? finPrevue : arrivee;
        if (!depart.isAfter(debut)) {
            return 0;
        }
        long minutes = Duration.between(debut, depart).toMinutes();
        if (pauseDebut != null && pauseFin != null && pauseFin.isAfter(pauseDebut)) {
            LocalDateTime chevaucheDebut = pauseDebut.isBefore(debut) ? debut : pauseDebut;
            LocalDateTime chevaucheFin = pauseFin.isAfter(depart) ? depart : pauseFin;
            if (chevaucheFin.isAfter(chevaucheDebut)) {
                minutes -= Duration.between(chevaucheDebut, chevaucheFin).toMinutes();
            }
        }
        return Math.max(0, minutes);
    }

    private boolean pauseDefinie(PresenceJourContexte contexte) {
        return contexte.getPauseDebutPrevue() != null
                && contexte.getPauseFinPrevue() != null;
    }

    /**
     * Keeps only the first break start punched inside an open session and the first later break
     * end also inside an open session; any further break is ignored.
     */
    private PausePointee extrairePause(List<PresenceEvenementCalcul> evenements) {
        PausePointee pause = new PausePointee();
        boolean serviceOuvert = false;
        for (PresenceEvenementCalcul evenement : evenements) {
            if (evenement.getType() == PresenceTypeEvenement.ARRIVEE) {
                if (!serviceOuvert) {
                    serviceOuvert = true;
                }
            } else if (evenement.getType() == PresenceTypeEvenement.DEPART) {
                serviceOuvert = false;
            } else if (evenement.getType() == PresenceTypeEvenement.DEBUT_PAUSE
                    && serviceOuvert && pause.debut == null) {
                pause.debut = evenement.getHorodatage();
            } else if (evenement.getType() == PresenceTypeEvenement.FIN_PAUSE
                    && serviceOuvert && pause.debut != null && pause.fin == null
                    && evenement.getHorodatage().isAfter(pause.debut)) {
                pause.fin = evenement.getHorodatage();
            }
        }
        return pause;
    }

    /**
     * Each arrival opens a session, and a departure closes the open one. A departure with no open
     * session is ignored, as are break events. An arrival while a session is open is dropped and
     * flags that session. For example, ARRIVEE 08:00, ARRIVEE 08:05, DEPART 12:00 yields one
     * flagged session from 08:00 to 12:00.
     */
    private List<Service> apparier(List<PresenceEvenementCalcul> evenements) {
        List<Service> services = new ArrayList<>();
        Service ouvert = null;
        for (PresenceEvenementCalcul evenement : evenements) {
            if (evenement.getType() == PresenceTypeEvenement.ARRIVEE) {
                if (ouvert != null) {
                    ouvert.illegale = true;
                    continue;
                }
                ouvert = new Service();
                ouvert.arrivee = evenement.getHorodatage();
                services.add(ouvert);
            } else if (evenement.getType() == PresenceTypeEvenement.DEPART
                    && ouvert != null && ouvert.depart == null) {
                ouvert.depart = evenement.getHorodatage();
                ouvert = null;
            }
        }
        return services;
    }

    private List<PresenceEvenementCalcul> evenementsValides(
            List<PresenceEvenementCalcul> source) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }
        // The returned list is unmodifiable and excludes null, cancelled, untimed and untyped
        // events.
        return source.stream()
                .filter(Objects::nonNull)
                .filter(e -> !e.isAnnule() && e.getHorodatage() != null && e.getType() != null)
                .sorted(Comparator.comparing(PresenceEvenementCalcul::getHorodatage))
                .toList();
    }

    private void ajouter(
            Map<LocalDate, List<PresenceEvenementCalcul>> parJour,
            LocalDate jour,
            PresenceEvenementCalcul evenement) {
        parJour.computeIfAbsent(jour, cle -> new ArrayList<>()).add(evenement);
    }

    /**
     * One arrival–departure pair; `depart` stays null while the session is open, and `illegale`
     * marks that another arrival came in during it.
     */
    private static final class Service {
        private LocalDateTime arrivee;
        private LocalDateTime depart;
        private boolean illegale;
    }

    /**
     * Holds the first punched break; either end stays null when no matching event was found.
     */
    private static final class PausePointee {
        private LocalDateTime debut;
        private LocalDateTime fin;
    }
}
