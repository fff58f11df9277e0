/*
 * Declares journal selection over entry lines: a single deduced id, the compatible ids, a void
 * check of a given id, and an argument-free list.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaEcriture;

import java.util.List;

public interface ComptaEcritureJournalService {

    String deduireJournal(List<ComptaEcriture> lignes, String structureId);

    List<String> journauxCompatibles(List<ComptaEcriture> lignes, String structureId);

    void assertJournalValide(String journalId, List<ComptaEcriture> lignes, String structureId);

    List<String> getJournauxDisponibles();
}
