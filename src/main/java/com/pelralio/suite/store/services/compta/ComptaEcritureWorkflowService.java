/*
 * Declares status queries on a saisie keyed by structure and id: two boolean checks, a String
 * status and two void assertions.
 */
package com.pelralio.suite.store.services.compta;

public interface ComptaEcritureWorkflowService {

    boolean peutValider(String structureId, String saisieId);

    boolean peutAnnuler(String structureId, String saisieId);

    String getStatutSaisie(String structureId, String saisieId);

    void assertSaisieModifiable(String structureId, String saisieId);

    void assertSaisieValidee(String structureId, String saisieId);
}
