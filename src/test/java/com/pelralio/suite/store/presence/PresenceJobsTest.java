/*
 * Drives the staff presence endpoints end to end through the inherited mvc, with jdbc used to seed
 * user rows and read back event status. Before every test, setUp builds a fresh structure: PIN and
 * badge enabled, 5-minute tolerance, a 7-day 08:00-17:00 planning with a 12:00-13:00 break on days
 * 1 to 5 only, and one collaborator enrolled with PIN 4321 and badge BADGE-01. Each test then
 * posts clockings, corrections or month closings and checks the computed journal or monthly sheet.
 * All helpers read the shared structureId, so setUp must assign it before anything else runs.
 */
package com.pelralio.suite.store.presence;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.IntegrationTest;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Staff presence jobs: settings, planning, enrolment, clocking, journal, corrections and month closing. */
class PresenceJobsTest extends IntegrationTest {

    // Monday 3 March 2025 (planned 08:00-17:00, break 12:00-13:00, tolerance 5 min); Saturday has no break.
    private static final String MONDAY = "2025-03-03";

    /**
     * Used only by body() to parse response JSON into a tree.
     */
    @Autowired
    private ObjectMapper json;

    /**
     * A new random UUID for each test, so rows left by other tests never fall under this
     * structure.
     */
    private String structureId;
    private String collaborateurId;

    @BeforeEach
    void setUp() throws Exception {
        // Must come first: collaborator() inserts the user row with this structureId.
        structureId = UUID.randomUUID().toString();
        collaborateurId = collaborator("Awa", "Diallo");
        call(put("/api/presence/parametre"), "{\"structureId\":\"%s\",\"toleranceMinutes\":5,\"pinActif\":true,\"badgeActif\":true}"
                .formatted(structureId)).andExpect(status().isOk());
        StringBuilder lignes = new StringBuilder();
        // Day 1 is Monday here: MONDAY (3 March) is checked against the break, and 8 March, a
        // Saturday, against day 6, which has none.
        for (int jour = 1; jour <= 7; jour++) {
            String pause = jour <= 5 ? ",\"pauseDebut\":\"12:00\",\"pauseFin\":\"13:00\"" : "";
            // The comma is prepended for every day but the first, so the lignes array stays valid
            // JSON.
            lignes.append(jour > 1 ? "," : "").append("{\"jourSemaine\":%d,\"heureArrivee\":\"08:00\",\"heureDepart\":\"17:00\"%s}"
                    .formatted(jour, pause));
        }
        // A full week of lines must leave the structure flagged as having a schedule.
        call(put("/api/presence/planning"), "{\"structureId\":\"%s\",\"lignes\":[%s]}".formatted(structureId, lignes))
                .andExpect(jsonPath("$.sansHoraire").value(false));
        // The other tests clock with this PIN and badge; test 2 also checks that the PIN cannot be
        // reused.
        enrol(collaborateurId, "4321", "BADGE-01").andExpect(status().isOk());
    }

    @Test
    void clockedDayGivesLatenessBreakAndOvertimeInJournal() throws Exception {
        clock("PIN", "4321", "ARRIVEE", MONDAY + "T08:20:00").andExpect(status().isOk());
        // At 10:00, after the 08:20 arrival, only departure or break start are offered; a second
        // arrival is not.
        call(post("/api/presence/identifier"), "{\"structureId\":\"%s\",\"methode\":\"PIN\",\"code\":\"4321\",\"horodatage\":\"%sT10:00:00\"}"
                .formatted(structureId, MONDAY))
                .andExpect(jsonPath("$.peutArrivee").value(false))
                .andExpect(jsonPath("$.peutDepart").value(true))
                .andExpect(jsonPath("$.peutDebutPause").value(true));
        // The padded lower-case badge code must still match BADGE-01, or this clocking would be
        // refused.
        clock("BADGE", " badge-01 ", "DEBUT_PAUSE", MONDAY + "T12:00:00").andExpect(status().isOk());
        clock("BADGE", "BADGE-01", "FIN_PAUSE", MONDAY + "T12:45:00").andExpect(status().isOk());
        clock("PIN", "4321", "DEPART", MONDAY + "T17:30:00").andExpect(status().isOk());

        // 08:20 against 08:00 with 5 min tolerance gives 15 late; break 12:00-12:45 gives 45;
        // 08:20-17:30 is 550 minus 45 gives 505 worked; 17:30 past the planned 17:00 gives 30
        // overtime.
        call(get("/api/presence/journal").param("structureId", structureId).param("date", MONDAY), null)
                .andExpect(jsonPath("$.collaborateurs[0].nom").value("Awa Diallo"))
                .andExpect(jsonPath("$.collaborateurs[0].resultat.incomplet").value(false))
                .andExpect(jsonPath("$.collaborateurs[0].resultat.minutesRetard").value(15))
                .andExpect(jsonPath("$.collaborateurs[0].resultat.minutesPause").value(45))
                .andExpect(jsonPath("$.collaborateurs[0].resultat.minutesTravaillees").value(505))
                .andExpect(jsonPath("$.collaborateurs[0].resultat.minutesHeuresPlus").value(30));
    }

    @Test
    void clockingIsRefusedOutOfSequenceOrWithUnknownMeans() throws Exception {
        // Departing with no arrival on record is refused because no service is open.
        expectRefused(clock("PIN", "4321", "DEPART", MONDAY + "T08:00:00"), "SERVICE_FERME");
        expectRefused(clock("PIN", "9999", "ARRIVEE", MONDAY + "T08:00:00"), "MOYEN_ABSENT");

        // Keeps the arrival id to compare with the repeat 40 seconds later.
        String id = body(clock("PIN", "4321", "ARRIVEE", MONDAY + "T08:00:00")).get("id").asText();
        // Same PIN, type and device ("tab-1" in clock) 40 s later returns the first event's id
        // with doublonIgnore instead of creating a second event.
        clock("PIN", "4321", "ARRIVEE", MONDAY + "T08:00:40")
                .andExpect(jsonPath("$.id").value(id)).andExpect(jsonPath("$.doublonIgnore").value(true));
        // Five minutes later is treated as a new arrival, not a duplicate, and is refused because
        // a service is already open.
        expectRefused(clock("PIN", "4321", "ARRIVEE", MONDAY + "T08:05:00"), "SERVICE_OUVERT");
        // Ending a break that was never started is refused.
        expectRefused(clock("PIN", "4321", "FIN_PAUSE", MONDAY + "T12:00:00"), "PAUSE_NON_PREVUE");
        clock("PIN", "4321", "DEPART", MONDAY + "T17:00:00").andExpect(status().isOk());
        // Saturday 8 March: the Monday service was closed at 17:00, so a new arrival is accepted.
        clock("PIN", "4321", "ARRIVEE", "2025-03-08T08:00:00").andExpect(status().isOk());
        // Saturday's planning line was written without pause fields, so starting a break is
        // refused.
        expectRefused(clock("PIN", "4321", "DEBUT_PAUSE", "2025-03-08T12:00:00"), "PAUSE_NON_PREVUE");

        // A second collaborator cannot take a PIN already enrolled in the structure; badge null is
        // sent as JSON null.
        expectRefused(enrol(collaborator("Paul", "Mbarga"), "4321", null), "PIN_DEJA_UTILISE");
    }

    @Test
    void correctionCancelsOriginalAndRecomputesTheDay() throws Exception {
        String arrivee = body(clock("PIN", "4321", "ARRIVEE", MONDAY + "T08:20:00")).get("id").asText();
        clock("PIN", "4321", "DEBUT_PAUSE", MONDAY + "T12:00:00");
        clock("PIN", "4321", "FIN_PAUSE", MONDAY + "T13:00:00");
        clock("PIN", "4321", "DEPART", MONDAY + "T17:00:00");
        // motif is inserted raw, so callers pass it already quoted.
        String correction = "{\"structureId\":\"%s\",\"evenementOrigineId\":\"%s\",\"type\":\"ARRIVEE\",\"horodatage\":\"%sT08:00:00\",\"motif\":%s}";

        // A motif of only a space is refused as if missing.
        expectRefused(call(post("/api/presence/correction"), correction.formatted(structureId, arrivee, MONDAY, "\" \"")), "MOTIF_OBLIGATOIRE");
        call(post("/api/presence/correction"), correction.formatted(structureId, arrivee, MONDAY, "\"badge oublié\""))
                .andExpect(jsonPath("$.origine").value("CORRECTION"));

        // The corrected arrival is kept as a row with status ANNULE rather than deleted.
        assertThat(jdbc.queryForObject("SELECT statut FROM presence_evenement WHERE id = ?", String.class, arrivee))
                .isEqualTo("ANNULE");
        // With arrival moved to 08:00: no lateness, and 08:00-17:00 minus the 60-minute break
        // gives 480; the cancelled event is still listed.
        call(get("/api/presence/journal").param("structureId", structureId).param("date", MONDAY), null)
                .andExpect(jsonPath("$.collaborateurs[0].resultat.minutesRetard").value(0))
                .andExpect(jsonPath("$.collaborateurs[0].resultat.minutesTravaillees").value(480))
                .andExpect(jsonPath("$.collaborateurs[0].evenements[*].statut").value(hasItem("ANNULE")));
    }

    @Test
    void monthClosingNeedsConfirmationThenFreezesTheMonth() throws Exception {
        String arrivee = body(clock("PIN", "4321", "ARRIVEE", MONDAY + "T08:00:00")).get("id").asText();
        String cloture = "{\"structureId\":\"%s\",\"annee\":%d,\"mois\":%d,\"confirmerIncompletes\":%s}";

        // The current month is refused even with confirmation, so this assertion depends on the
        // date the test runs.
        java.time.YearMonth now = java.time.YearMonth.now();
        expectRefused(call(post("/api/presence/cloture"), cloture.formatted(structureId, now.getYear(), now.getMonthValue(), true)),
                "MOIS_EN_COURS");
        // Only an arrival exists for 3 March, so the day is incomplete and closing without
        // confirmerIncompletes answers 409.
        call(post("/api/presence/cloture"), cloture.formatted(structureId, 2025, 3, false))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("CONFIRMATION_CLOTURE"));
        call(post("/api/presence/cloture"), cloture.formatted(structureId, 2025, 3, true))
                .andExpect(jsonPath("$.moisClos").value(true));
        // A second close of the same month is refused.
        expectRefused(call(post("/api/presence/cloture"), cloture.formatted(structureId, 2025, 3, true)), "DEJA_CLOTURE");

        // Closing froze March: the pending departure and a correction of its arrival are both
        // refused.
        expectRefused(clock("PIN", "4321", "DEPART", MONDAY + "T17:00:00"), "MOIS_CLOS");
        expectRefused(call(post("/api/presence/correction"), """
                {"structureId":"%s","evenementOrigineId":"%s","type":"ARRIVEE","horodatage":"%sT07:55:00","motif":"oubli"}
                """.formatted(structureId, arrivee, MONDAY)), "MOIS_CLOS");
        // The closed service no longer blocks a new arrival in an open month.
        clock("PIN", "4321", "ARRIVEE", "2025-04-01T08:00:00").andExpect(status().isOk());

        // jours is indexed from day 1, so index 2 is 3 March.
        JsonNode jour = body(call(get("/api/presence/fiche").param("structureId", structureId).param("annee", "2025").param("mois", "3"), null))
                .at("/lignes/0/jours/2");
        assertThat(jour.get("jour").asInt()).isEqualTo(3);
        assertThat(jour.at("/resultat/incomplet").asBoolean()).isTrue();
        assertThat(jour.at("/resultat/minutesTravaillees").asInt()).isZero();
        // 31 rows, one per day of March, for the structure's one collaborator.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM presence_fiche_ligne WHERE structure_id = ? AND mois = 3",
                Integer.class, structureId)).isEqualTo(31);
    }

    /**
     * Written straight to user_account with the current structureId; no enrolment is done here.
     */
    private String collaborator(String firstName, String lastName) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO user_account (id, first_name, last_name, structure_id, enabled, create_at, update_at, local_change) "
                + "VALUES (?, ?, ?, ?, true, now(), now(), false)", id, firstName, lastName, structureId);
        return id;
    }

    private ResultActions enrol(String collaborateur, String pin, String badge) throws Exception {
        // Sends a null badge as JSON null and any other badge as a quoted string.
        return call(post("/api/presence/enrolement"), "{\"structureId\":\"%s\",\"collaborateurId\":\"%s\",\"pin\":\"%s\",\"badgeCode\":%s}"
                .formatted(structureId, collaborateur, pin, badge == null ? "null" : "\"" + badge + "\""));
    }

    private ResultActions clock(String methode, String code, String type, String horodatage) throws Exception {
        // Device is fixed to "tab-1", so close repeats are treated as same-device duplicates.
        return call(post("/api/presence/pointage"), """
                {"structureId":"%s","methode":"%s","code":"%s","type":"%s","horodatage":"%s","deviceId":"tab-1"}
                """.formatted(structureId, methode, code, type, horodatage));
    }

    private static void expectRefused(ResultActions result, String code) throws Exception {
        result.andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value(code));
    }

    private ResultActions call(MockHttpServletRequestBuilder request, String body) throws Exception {
        // GET calls pass null and get no content type or body.
        if (body != null) request.contentType(MediaType.APPLICATION_JSON).content(body);
        return mvc.perform(request);
    }

    private JsonNode body(ResultActions result) throws Exception {
        return json.readTree(result.andReturn().getResponse().getContentAsString());
    }
}
