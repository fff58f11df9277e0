/*
 * Contract for presence clocking in a structure: identifying a collaborator from a method and code
 * at a given time, recording a clock event, recording a correction of an earlier event, and
 * building one day's log. The nested records carry commands in and views out.
 */
package com.pelralio.suite.store.services.presence;

import com.pelralio.suite.store.models.enums.PresenceMethode;
import com.pelralio.suite.store.models.enums.PresenceTypeEvenement;
import com.pelralio.suite.store.presence.PresenceJourResultat;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

public interface PresencePointageService {

    /**
     * The result carries the collaborator, the timestamp and one boolean per event kind (arrival,
     * departure, break start, break end).
     */
    IdentificationVue identifier(String structureId,
                                 PresenceMethode methode,
                                 String code,
                                 LocalDateTime horodatage);

    EvenementVue pointer(PointageCommande commande);

    EvenementVue corriger(CorrectionCommande commande);

    JournalVue journal(String structureId, LocalDate date);

    /**
     * The command identifies the collaborator indirectly, through the method and code rather than
     * a collaborator id, and carries the device it came from.
     */
    record PointageCommande(String id,
                            String structureId,
                            PresenceMethode methode,
                            String code,
                            PresenceTypeEvenement type,
                            LocalDateTime horodatage,
                            String deviceId) {
    }

    /**
     * A correction points to the event it amends through evenementOrigineId and records a motif
     * and an author id alongside the new type and time.
     */
    record CorrectionCommande(String id,
                              String structureId,
                              String evenementOrigineId,
                              PresenceTypeEvenement type,
                              LocalDateTime horodatage,
                              String motif,
                              String deviceId,
                              String auteurId) {
    }

    record IdentificationVue(String collaborateurId,
                             String nom,
                             LocalDateTime horodatage,
                             boolean peutArrivee,
                             boolean peutDepart,
                             boolean peutDebutPause,
                             boolean peutFinPause) {
    }

    /**
     * Type, statut and origine travel as plain strings. aVerifier and doublonIgnore flag an event
     * for checking and mark a duplicate that was ignored.
     */
    record EvenementVue(String id,
                        String collaborateurId,
                        String nom,
                        String type,
                        LocalDateTime horodatage,
                        String statut,
                        String origine,
                        String motif,
                        String deviceId,
                        String auteurId,
                        boolean aVerifier,
                        boolean doublonIgnore) {
    }

    /**
     * One entry per collaborator. sansHoraire flags the day as a whole.
     */
    record JournalVue(LocalDate date,
                      boolean sansHoraire,
                      List<JournalCollaborateur> collaborateurs) {
    }

    /**
     * Each entry pairs a PresenceJourResultat with the events it was computed from, plus a
     * per-collaborator aVerifier flag.
     */
    record JournalCollaborateur(String collaborateurId,
                                String nom,
                                PresenceJourResultat resultat,
                                boolean aVerifier,
                                List<EvenementVue> evenements) {
    }
}
