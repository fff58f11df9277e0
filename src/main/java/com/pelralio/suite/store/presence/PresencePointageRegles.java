/*
 * Stateless rules for presence clock events. horsServicesMoisClos, jourCourant and etat first pass
 * the list through validesTries, which drops null, cancelled, undated or untyped events and sorts
 * the rest by timestamp; each then walks that sequence treating an ARRIVEE as the start of a
 * service and a DEPART as its end. etat replays the events as a small state machine (service open,
 * on pause, pause already taken), and serviceOuvert reads its result. The closed-month predicate
 * comes from the caller and counts as not closed when null. The two duplicate checks compare
 * events of the same type less than 60 seconds apart.
 */
package com.pelralio.suite.store.presence;

import com.pelralio.suite.store.models.enums.PresenceTypeEvenement;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public final class PresencePointageRegles {

    /**
     * Not instantiable; only static helpers.
     */
    private PresencePointageRegles() {
    }

    /**
     * An arrival is accepted only while no service is open; serviceOuvert gives that flag from the
     * event history.
     */
    public static boolean arriveeAutorisee(boolean serviceOuvert) {
        return !serviceOuvert;
    }

    /**
     * Corrections are refused once the month is closed.
     */
    public static boolean correctionAutorisee(boolean moisClos) {
        return !moisClos;
    }

    /**
     * True when the last ARRIVEE replayed by etat has no later DEPART.
     */
    public static boolean serviceOuvert(List<PresenceEvenementCalcul> evenements) {
        return etat(evenements).serviceOuvert;
    }

    /**
     * Retire les evenements des services dont l'arrivee tombe dans un mois clos ;
     * un service entier suit le mois de son arrivee.
     */
    public static List<PresenceEvenementCalcul> horsServicesMoisClos(
            List<PresenceEvenementCalcul> evenements,
            Predicate<LocalDate> moisClos) {
        // Chronological order is required because a service is rebuilt from consecutive events.
        List<PresenceEvenementCalcul> tries = validesTries(evenements);
        if (tries.isEmpty()) {
            return List.of();
        }

        List<PresenceEvenementCalcul> retenus = new ArrayList<>();
        List<PresenceEvenementCalcul> service = new ArrayList<>();
        // Date of the open service's ARRIVEE, or null between services; it decides the month of
        // every event buffered in service.
        LocalDate arrivee = null;

        for (PresenceEvenementCalcul e : tries) {
            // Only an ARRIVEE outside a service opens one; a second ARRIVEE while one is open
            // falls to the next branch and is buffered as an ordinary event of that service.
            if (e.getType() == PresenceTypeEvenement.ARRIVEE && arrivee == null) {
                service.add(e);
                arrivee = e.getHorodatage().toLocalDate();
                continue;
            }

            // Inside a service the decision waits for DEPART, so a night service that starts on
            // the last day of a month and ends the next day is kept or dropped as a whole by the
            // month of its start.
            if (arrivee != null) {
                service.add(e);
                if (e.getType() == PresenceTypeEvenement.DEPART) {
                    if (!estClos(moisClos, arrivee)) {
                        retenus.addAll(service);
                    }
                    // Reset so the next ARRIVEE opens a fresh service.
                    service.clear();
                    arrivee = null;
                }
                continue;
            }

            // Events outside any service, such as a DEPART with no open arrival, are judged by
            // their own date.
            if (!estClos(moisClos, e.getHorodatage().toLocalDate())) {
                retenus.add(e);
            }
        }

        // A service still open at the end of the list is kept when its arrival month is open.
        if (arrivee != null && !estClos(moisClos, arrivee)) {
            retenus.addAll(service);
        }
        return retenus;
    }

    /**
     * The working day is the arrival date of a service still open at the end of the history, so a
     * service crossing midnight stays on its start day; otherwise the date of heure, or the system
     * date when heure is null.
     */
    public static LocalDate jourCourant(List<PresenceEvenementCalcul> evenements, LocalDateTime heure) {
        LocalDate ouvert = null;
        for (PresenceEvenementCalcul e : validesTries(evenements)) {
            if (e.getType() == PresenceTypeEvenement.ARRIVEE && ouvert == null) {
                ouvert = e.getHorodatage().toLocalDate();
            } else if (e.getType() == PresenceTypeEvenement.DEPART && ouvert != null) {
                ouvert = null;
            }
        }
        if (ouvert != null) {
            return ouvert;
        }
        return heure == null ? LocalDate.now() : heure.toLocalDate();
    }

    /**
     * Blocked when either the event's own date or the current working day is in a closed month;
     * null dates or a null predicate never block.
     */
    public static boolean moisBloque(
            LocalDate horodatage,
            LocalDate jourCourant,
            Predicate<LocalDate> moisClos) {
        return estClos(moisClos, horodatage) || estClos(moisClos, jourCourant);
    }

    public static EtatService etat(List<PresenceEvenementCalcul> evenements) {
        EtatService etat = new EtatService();
        List<PresenceEvenementCalcul> tries = validesTries(evenements);
        if (tries.isEmpty()) {
            return etat;
        }

        boolean ouvert = false;
        boolean enPause = false;
        // Set once the service's pause has ended, which refuses a second DEBUT_PAUSE; only a new
        // ARRIVEE clears it.
        boolean pauseFermee = false;

        for (PresenceEvenementCalcul e : tries) {
            switch (e.getType()) {
                case ARRIVEE -> {
                    // A repeated ARRIVEE while open leaves the pause state untouched.
                    if (!ouvert) {
                        ouvert = true;
                        enPause = false;
                        pauseFermee = false;
                    }
                }
                case DEBUT_PAUSE -> {
                    // une seule pause par service
                    if (ouvert && !enPause && !pauseFermee) {
                        enPause = true;
                    }
                }
                case FIN_PAUSE -> {
                    // A FIN_PAUSE without a prior DEBUT_PAUSE changes nothing.
                    if (ouvert && enPause) {
                        enPause = false;
                        pauseFermee = true;
                    }
                }
                case DEPART -> {
                    // A DEPART during a pause also ends the pause, but pauseFermee stays until the
                    // next arrival: ARRIVEE, DEBUT_PAUSE, FIN_PAUSE, DEPART yields serviceOuvert
                    // false, enPause false, pauseDejaFermee true.
                    if (ouvert) {
                        ouvert = false;
                        enPause = false;
                    }
                }
                // Any other type leaves the state unchanged.
                default -> {
                }
            }
        }

        etat.serviceOuvert = ouvert;
        etat.enPause = enPause;
        etat.pauseDejaFermee = pauseFermee;
        return etat;
    }

    /**
     * Returns an unmodifiable list; the sort is stable, so events with equal timestamps keep their
     * input order.
     */
    private static List<PresenceEvenementCalcul> validesTries(List<PresenceEvenementCalcul> evenements) {
        if (evenements == null || evenements.isEmpty()) {
            return List.of();
        }
        return evenements.stream()
                .filter(e -> e != null && !e.isAnnule() && e.getHorodatage() != null && e.getType() != null)
                .sorted(Comparator.comparing(PresenceEvenementCalcul::getHorodatage))
                .toList();
    }

    /**
     * A null date or null predicate counts as not closed.
     */
    private static boolean estClos(Predicate<LocalDate> moisClos, LocalDate date) {
        return date != null && moisClos != null && moisClos.test(date);
    }

    /**
     * True when a non-cancelled event of the same type from the same device lies within 60 seconds
     * either side; a missing device, type or time means no duplicate. The collaborator is compared
     * only when both sides have one, so a null id matches any.
     */
    public static boolean estDoublonMemeDevice(
            List<PresenceEvenementCalcul> existants,
            String deviceId,
            String collaborateurId,
            PresenceTypeEvenement type,
            LocalDateTime horodatage) {
        if (existants == null || deviceId == null || deviceId.isBlank() || type == null || horodatage == null) {
            return false;
        }
        for (PresenceEvenementCalcul e : existants) {
            if (e == null || e.isAnnule()) continue;
            if (e.getHorodatage() == null || e.getType() != type) continue;
            if (e.getDeviceId() == null || !deviceId.equals(e.getDeviceId())) continue;
            if (collaborateurId != null
                    && e.getCollaborateurId() != null
                    && !collaborateurId.equals(e.getCollaborateurId())) continue;
            // Example: existing at 08:00:00, new at 08:00:59 gives 59, a duplicate; at 08:01:00 it
            // gives 60, not a duplicate.
            long secondes = Math.abs(Duration.between(e.getHorodatage(), horodatage).getSeconds());
            if (secondes < 60L) return true;
        }
        return false;
    }

    /**
     * Ids des evenements de meme type pointes depuis des appareils differents
     * a moins d'une minute d'intervalle.
     */
    public static Set<String> idsAVerifier(List<PresenceEvenementCalcul> evenements) {
        Set<String> ids = new HashSet<>();
        if (evenements == null) return ids;
        // Events without id or device can be neither flagged nor compared, so they are left out
        // first.
        List<PresenceEvenementCalcul> valides = new ArrayList<>();
        for (PresenceEvenementCalcul e : evenements) {
            if (e == null || e.isAnnule()) continue;
            if (e.getId() == null || e.getHorodatage() == null || e.getType() == null) continue;
            if (e.getDeviceId() == null || e.getDeviceId().isBlank()) continue;
            valides.add(e);
        }
        // Each unordered pair is compared once, j starting after i, so the cost grows with the
        // square of the count.
        for (int i = 0; i < valides.size(); i++) {
            PresenceEvenementCalcul a = valides.get(i);
            for (int j = i + 1; j < valides.size(); j++) {
                PresenceEvenementCalcul b = valides.get(j);
                if (a.getType() != b.getType()) continue;
                // Pairs from the same device are skipped; only different devices count here.
                if (a.getDeviceId().equals(b.getDeviceId())) continue;
                if (a.getCollaborateurId() != null
                        && b.getCollaborateurId() != null
                        && !a.getCollaborateurId().equals(b.getCollaborateurId())) continue;
                long secondes = Math.abs(Duration.between(a.getHorodatage(), b.getHorodatage()).getSeconds());
                // Both ids are added; the set absorbs repeats when one event pairs with several
                // others.
                if (secondes < 60L) {
                    ids.add(a.getId());
                    ids.add(b.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Mutable result of etat; all flags stay false for an empty history.
     */
    public static final class EtatService {
        public boolean serviceOuvert;
        public boolean enPause;
        public boolean pauseDejaFermee;
    }
}
