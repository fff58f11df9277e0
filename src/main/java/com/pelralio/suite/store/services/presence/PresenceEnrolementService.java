package com.pelralio.suite.store.services.presence;

import java.util.List;

/**
 * Enrôlement des collaborateurs pour le pointage (PIN, badge).
 */
public interface PresenceEnrolementService {

    /** Les enrôlements, avec le nom du collaborateur. */
    List<EnrolementVue> lister(String structureId);

    /** Crée l'enrôlement. */
    EnrolementVue enregistrer(String structureId, String collaborateurId,
                              String pin, String badgeCode);

    /** Révoque l'enrôlement. */
    void revoquer(String structureId, String enrolementId);

    /**
     * @param pinRenseigne un PIN a été défini.
     * @param badgeRenseigne un code de badge a été défini.
     * @param badgeCode le code du badge.
     */
    record EnrolementVue(String id, String collaborateurId, String nom,
                         boolean pinRenseigne, boolean badgeRenseigne,
                         String badgeCode) {}
}
