/*
 * Holds one day's output of the presence calculation: three flags (incomplete, absence, outside
 * the schedule) and four durations in minutes (worked, late, extra hours, break). The durations
 * are boxed Integer, so they stay null until set, and indicateursCalcules tells a reader whether
 * they were filled. Only getters and setters, no logic.
 */
package com.pelralio.suite.store.presence;

/**
 * Sortie de la cascade pour un jour : indicateurs calculés. Les durées sont des minutes.
 */
public class PresenceJourResultat {

    /** true si les indicateurs ci-dessous sont renseignés. */
    private boolean indicateursCalcules;

    /**
     * Primitive flags default to false, so an unfilled result reads as complete, present and
     * within schedule.
     */
    private boolean incomplet;
    private boolean absence;
    private boolean horsPlanning;

    /**
     * Null rather than 0 when not computed, so a missing value can be told apart from zero
     * minutes.
     */
    private Integer minutesTravaillees;
    private Integer minutesRetard;
    private Integer minutesHeuresPlus;
    private Integer minutesPause;

    public boolean isIndicateursCalcules() {
        return indicateursCalcules;
    }

    public void setIndicateursCalcules(boolean indicateursCalcules) {
        this.indicateursCalcules = indicateursCalcules;
    }

    public boolean isIncomplet() {
        return incomplet;
    }

    public void setIncomplet(boolean incomplet) {
        this.incomplet = incomplet;
    }

    public boolean isAbsence() {
        return absence;
    }

    public void setAbsence(boolean absence) {
        this.absence = absence;
    }

    public boolean isHorsPlanning() {
        return horsPlanning;
    }

    public void setHorsPlanning(boolean horsPlanning) {
        this.horsPlanning = horsPlanning;
    }

    public Integer getMinutesTravaillees() {
        return minutesTravaillees;
    }

    public void setMinutesTravaillees(Integer minutesTravaillees) {
        this.minutesTravaillees = minutesTravaillees;
    }

    public Integer getMinutesRetard() {
        return minutesRetard;
    }

    public void setMinutesRetard(Integer minutesRetard) {
        this.minutesRetard = minutesRetard;
    }

    public Integer getMinutesHeuresPlus() {
        return minutesHeuresPlus;
    }

    public void setMinutesHeuresPlus(Integer minutesHeuresPlus) {
        this.minutesHeuresPlus = minutesHeuresPlus;
    }

    public Integer getMinutesPause() {
        return minutesPause;
    }

    public void setMinutesPause(Integer minutesPause) {
        this.minutesPause = minutesPause;
    }
}
