package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.dto.compta.JournalComptableDto;

import java.time.OffsetDateTime;

/**
 * Service Journal Comptable.
 */
public interface ComptaJournalComptableService {

    /** Journal complet d'un code journal sur l'exercice. */
    JournalComptableDto getJournal(String structureId, String exerciceId, String journalCode);

    /** Journal par TypeJournal (VENTE, ACHAT, BANQUE…) sur l'exercice. */
    JournalComptableDto getJournalByType(String structureId, String exerciceId,
                                          String sousType, String journalCode);

    /**
     * Journal filtré sur une période.
     */
    JournalComptableDto getJournalPeriode(String structureId, String exerciceId,
                                           OffsetDateTime dateDebut, OffsetDateTime dateFin,
                                           String journalCode);
}
