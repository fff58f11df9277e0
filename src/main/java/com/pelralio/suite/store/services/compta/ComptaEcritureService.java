/*
 * Declares the lifecycle of a SaisieComptable and its ComptaEcriture lines: creating, reading and
 * deleting saisies, managing lines, and validating, each call scoped by a structure id.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.compta.SaisieComptable;

import java.time.OffsetDateTime;
import java.util.List;

public interface ComptaEcritureService {

    SaisieComptable createSaisie(String structureId, String exerciceId, OffsetDateTime dateSaisie,
                                  String journalId, String libelle);

    SaisieComptable getSaisieById(String structureId, String saisieId);

    void deleteSaisie(String structureId, String saisieId);

    /**
     * Lines are added by saisie id, but they are updated, deleted and read by their own line id.
     */
    ComptaEcriture addLigne(String structureId, String saisieId, ComptaEcriture ligne);

    ComptaEcriture updateLigne(String structureId, String ligneId, ComptaEcriture ligne);

    void deleteLigne(String structureId, String ligneId);

    ComptaEcriture getLigneById(String structureId, String ligneId);

    List<ComptaEcriture> getLignesBySaisie(String structureId, String saisieId);

    void validerSaisie(String structureId, String saisieId);

    /**
     * Takes the lines up front in one call, combining what createSaisie, addLigne and
     * validerSaisie take separately.
     */
    SaisieComptable createAndValidate(String structureId, String exerciceId, OffsetDateTime dateSaisie,
                                       String journalId, String libelle, List<ComptaEcriture> lignes);
}
