/*
 * Declares void checks on entry lines: one aggregate check by structure and exercise, then
 * separate assertions for balance, accounts, a single ComptaComptePlan, the journal, the exercise
 * and a minimum line count.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.compta.ComptaEcriture;

import java.util.List;

public interface ComptaEcritureValidationService {

    void validateSaisie(String structureId, String exerciceId, List<ComptaEcriture> lignes);

    void assertEquilibre(List<ComptaEcriture> lignes);

    void assertComptesValides(String structureId, List<ComptaEcriture> lignes);

    void assertMouvementable(ComptaComptePlan compte);

    void assertJournalCoherent(String journalId, List<ComptaEcriture> lignes);

    void assertExerciceValide(String exerciceId);

    void assertLignesMinimales(List<ComptaEcriture> lignes);
}
