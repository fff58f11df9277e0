/*
 * Declares two corrections on a saisie: contrePasserSaisie returns a String and takes a target
 * exercise and date, while annulerSaisieBrouillon returns nothing.
 */
package com.pelralio.suite.store.services.compta;

import java.time.OffsetDateTime;

public interface ComptaEcritureCorrectionService {

    String contrePasserSaisie(String structureId, String saisieId,
                             String nouvelExerciceId, OffsetDateTime nouvelleDateEcriture);

    void annulerSaisieBrouillon(String structureId, String saisieId);
}
