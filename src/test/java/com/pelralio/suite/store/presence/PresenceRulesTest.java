/*
 * Unit-tests the presence rules without Spring: the day calculation in PresenceCalculServiceImpl,
 * month-closing checks in PresencePointageRegles and PresenceClotureRegles, and same-device
 * duplicate detection. The day helper builds a context through PresenceJourAssembler.contexte,
 * starting from DAY, a planning that has arrival and departure times but no break, and events made
 * by ev/evAt. It then runs calculer on that context and checks lateness, worked time, overtime,
 * incompleteness and absence.
 */
package com.pelralio.suite.store.presence;

import static org.assertj.core.api.Assertions.assertThat;

import com.pelralio.suite.store.models.enums.PresenceTypeEvenement;
import com.pelralio.suite.store.models.presence.PresencePlanning;
import com.pelralio.suite.store.services.presence.PresenceCalculServiceImpl;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Pure presence rules: the day calculation cascade, closed months and duplicate clockings. */
class PresenceRulesTest {

    private static final LocalDate DAY = LocalDate.of(2025, 3, 3);
    /**
     * Built with new, so the calculation needs no injected collaborators.
     */
    private final PresenceCalculServiceImpl calcul = new PresenceCalculServiceImpl();

    @Test
    void latenessIsCountedBeyondToleranceOnly() {
        // 08:05 is exactly the 5-minute tolerance and counts as no lateness; 08:06 counts 1
        // minute.
        assertThat(day("08:00", "17:00", 5, ev("ARRIVEE", 8, 5), ev("DEPART", 17, 0)).getMinutesRetard()).isZero();
        PresenceJourResultat late = day("08:00", "17:00", 5, ev("ARRIVEE", 8, 6), ev("DEPART", 17, 0));
        assertThat(late.getMinutesRetard()).isEqualTo(1);
        // 08:06 to 17:00 is 534 minutes, with no break subtracted because the planning has none.
        assertThat(late.getMinutesTravaillees()).isEqualTo(534);
    }

    @Test
    void incompleteDayKeepsLatenessButNoWorkedTime() {
        // Arrival only, zero tolerance: worked time is 0, but the 30 minutes late are still
        // counted.
        PresenceJourResultat open = day("08:00", "17:00", 0, ev("ARRIVEE", 8, 30));
        assertThat(open.isIncomplet()).isTrue();
        assertThat(open.getMinutesTravaillees()).isZero();
        assertThat(open.getMinutesRetard()).isEqualTo(30);

        // No events at all gives an absence.
        PresenceJourContexte absent = PresenceJourAssembler.contexte(DAY, DAY.plusDays(1), false,
                planning("08:00", "17:00"), 0, List.of());
        assertThat(calcul.calculer(absent).isAbsence()).isTrue();
    }

    @Test
    void nightShiftOvertimeStartsAtNextDayEnd() {
        // Planned 22:00-06:00: the planned end moves to the next morning.
        PresenceJourResultat nuit = day("22:00", "06:00", 0, ev("ARRIVEE", 22, 0),
                evAt(PresenceTypeEvenement.DEPART, DAY.plusDays(1).atTime(7, 15)));
        // 22:00 to 07:15 next day is 555 minutes; overtime 75 is counted from 06:00 on the next
        // day, not on DAY.
        assertThat(nuit.getMinutesTravaillees()).isEqualTo(555);
        assertThat(nuit.getMinutesHeuresPlus()).isEqualTo(75);
    }

    @Test
    void serviceFollowsTheMonthOfItsArrival() {
        LocalDateTime arrivee = LocalDate.of(2025, 1, 31).atTime(22, 0);
        List<PresenceEvenementCalcul> events = List.of(evAt(PresenceTypeEvenement.ARRIVEE, arrivee),
                evAt(PresenceTypeEvenement.DEPART, arrivee.plusHours(8)));
        // With January closed, both events are dropped, including the February departure, because
        // the service began on 31 January.
        List<PresenceEvenementCalcul> kept = PresencePointageRegles.horsServicesMoisClos(events,
                d -> YearMonth.from(d).equals(YearMonth.of(2025, 1)));
        assertThat(kept).isEmpty();
        // The departure lands in February but the open service belongs to January.
        assertThat(PresencePointageRegles.moisBloque(LocalDate.of(2025, 2, 1),
                PresencePointageRegles.jourCourant(events.subList(0, 1), arrivee.plusHours(8)),
                d -> d.getMonthValue() == 1)).isTrue();
        // A month cannot be closed while it is also the reference month.
        assertThat(PresenceClotureRegles.periodeCloturable(YearMonth.of(2025, 3), YearMonth.of(2025, 3))).isFalse();
    }

    @Test
    void sameDeviceDuplicateWindowIsUnderSixtySeconds() {
        PresenceEvenementCalcul first = evAt(PresenceTypeEvenement.ARRIVEE, DAY.atTime(8, 0));
        first.setDeviceId("tab-1");
        List<PresenceEvenementCalcul> existing = List.of(first);
        // 59 s after the first arrival on the same device is a duplicate; at exactly 60 s, or on
        // another device, it is not.
        assertThat(PresencePointageRegles.estDoublonMemeDevice(existing, "tab-1", null,
                PresenceTypeEvenement.ARRIVEE, DAY.atTime(8, 0, 59))).isTrue();
        assertThat(PresencePointageRegles.estDoublonMemeDevice(existing, "tab-1", null,
                PresenceTypeEvenement.ARRIVEE, DAY.atTime(8, 1, 0))).isFalse();
        assertThat(PresencePointageRegles.estDoublonMemeDevice(existing, "tab-2", null,
                PresenceTypeEvenement.ARRIVEE, DAY.atTime(8, 0, 10))).isFalse();
    }

    private PresenceJourResultat day(String debut, String fin, int tolerance, PresenceEvenementCalcul... events) {
        // The events are copied into a mutable ArrayList before being passed to the assembler.
        return calcul.calculer(PresenceJourAssembler.contexte(DAY, DAY.plusDays(7), false, planning(debut, fin),
                tolerance, new ArrayList<>(List.of(events))));
    }

    /**
     * Only arrival and departure times are set, so no break is ever planned in these cases.
     */
    private static PresencePlanning planning(String debut, String fin) {
        PresencePlanning planning = new PresencePlanning();
        planning.setHeureArrivee(LocalTime.parse(debut));
        planning.setHeureDepart(LocalTime.parse(fin));
        return planning;
    }

    private static PresenceEvenementCalcul ev(String type, int h, int m) {
        return evAt(PresenceTypeEvenement.valueOf(type), DAY.atTime(h, m));
    }

    private static PresenceEvenementCalcul evAt(PresenceTypeEvenement type, LocalDateTime at) {
        PresenceEvenementCalcul e = new PresenceEvenementCalcul();
        // The id combines type and timestamp, so events in one test differ unless both type and
        // time repeat.
        e.setId(type + "-" + at);
        e.setType(type);
        e.setHorodatage(at);
        return e;
    }
}
