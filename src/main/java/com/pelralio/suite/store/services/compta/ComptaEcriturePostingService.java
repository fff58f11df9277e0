/*
 * Declares posting, a void assertion and a boolean check, each on a saisie keyed by structure and
 * id.
 */
package com.pelralio.suite.store.services.compta;

public interface ComptaEcriturePostingService {

    void poster(String structureId, String saisieId);

    void assertModifiable(String structureId, String saisieId);

    boolean isValide(String structureId, String saisieId);
}
