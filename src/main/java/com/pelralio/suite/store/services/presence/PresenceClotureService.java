/*
 * Declares monthly attendance sheet retrieval for a user and month, and month closing with an
 * option for working days and the name of who closes it. Its records nest a day number with its
 * computed `PresenceJourResultat` and a check flag, per collaborator, inside a month view that
 * also reports closing state.
 */
package com.pelralio.suite.store.services.presence;

import com.pelralio.suite.store.presence.PresenceJourResultat;

import java.time.LocalDateTime;
import java.util.List;

public interface PresenceClotureService {

    /** Fiche mensuelle de présence. */
    FicheVue fiche(String userId, int annee, int mois);

    /** Clôture du mois. */
    ClotureVue cloturer(
            String userId, int annee, int mois, boolean forcerJoursOuvres, String clotureePar);

    record JourVue(int jour, PresenceJourResultat resultat, boolean aVerifier) {}

    record CollaborateurFiche(
            String collaborateurId, String nom, List<JourVue> jours) {}

    record FicheVue(
            int annee,
            int mois,
            boolean moisClos,
            boolean sansHoraire,
            List<CollaborateurFiche> lignes) {}

    record ClotureVue(
            String id,
            int annee,
            int mois,
            LocalDateTime clotureAt,
            boolean moisClos) {}
}
