/*
 * Holds one day's input to the presence calculation: the date, whether the day is past, whether
 * the collaborator has no schedule, whether it is a worked day, the planned arrival, departure and
 * break times, a tolerance in minutes and the day's events. PresenceJourAssembler.contexte fills
 * it, and sets the planned times only for a worked day that has a planning. The event list is
 * never null: the field starts empty and the setter swaps null for a new empty list.
 */
package com.pelralio.suite.store.presence;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/** Contexte d'un jour en entrée de la cascade : horaire planifié, jour passé ou non, événements du jour. */
public class PresenceJourContexte {

    private LocalDate date;

    /** true = jour passé ; false = jour en cours ou à venir. */
    private boolean jourPasse;

    /** true = collaborateur sans planification. */
    private boolean sansHoraire;

    /** true = jour travaillé, false = repos. */
    private boolean jourTravaille;

    /**
     * Null on a rest day or a day without schedule, because the assembler only copies these from a
     * planning when the day is worked.
     */
    private LocalTime heureArriveePrevue;
    private LocalTime heureDepartPrevue;
    /**
     * The assembler sets both break bounds or neither, so a null start means no planned break,
     * even if the planning had one bound.
     */
    private LocalTime pauseDebutPrevue;
    private LocalTime pauseFinPrevue;

    /**
     * Never negative when set by the assembler, which clamps with Math.max, so -5 becomes 0.
     */
    private int toleranceMinutes;

    /**
     * Starts empty so getEvenements returns a list even when setEvenements is never called.
     */
    private List<PresenceEvenementCalcul> evenements = new ArrayList<>();

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public boolean isJourPasse() {
        return jourPasse;
    }

    public void setJourPasse(boolean jourPasse) {
        this.jourPasse = jourPasse;
    }

    public boolean isSansHoraire() {
        return sansHoraire;
    }

    public void setSansHoraire(boolean sansHoraire) {
        this.sansHoraire = sansHoraire;
    }

    public boolean isJourTravaille() {
        return jourTravaille;
    }

    public void setJourTravaille(boolean jourTravaille) {
        this.jourTravaille = jourTravaille;
    }

    public LocalTime getHeureArriveePrevue() {
        return heureArriveePrevue;
    }

    public void setHeureArriveePrevue(LocalTime heureArriveePrevue) {
        this.heureArriveePrevue = heureArriveePrevue;
    }

    public LocalTime getHeureDepartPrevue() {
        return heureDepartPrevue;
    }

    public void setHeureDepartPrevue(LocalTime heureDepartPrevue) {
        this.heureDepartPrevue = heureDepartPrevue;
    }

    public LocalTime getPauseDebutPrevue() {
        return pauseDebutPrevue;
    }

    public void setPauseDebutPrevue(LocalTime pauseDebutPrevue) {
        this.pauseDebutPrevue = pauseDebutPrevue;
    }

    public LocalTime getPauseFinPrevue() {
        return pauseFinPrevue;
    }

    public void setPauseFinPrevue(LocalTime pauseFinPrevue) {
        this.pauseFinPrevue = pauseFinPrevue;
    }

    public int getToleranceMinutes() {
        return toleranceMinutes;
    }

    public void setToleranceMinutes(int toleranceMinutes) {
        this.toleranceMinutes = toleranceMinutes;
    }

    public List<PresenceEvenementCalcul> getEvenements() {
        return evenements;
    }

    public void setEvenements(List<PresenceEvenementCalcul> evenements) {
        this.evenements = evenements == null ? new ArrayList<>() : evenements;
    }
}
