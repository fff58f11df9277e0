/*
 * Declares per-tiers queries scoped by structure and exercise: a double balance, the entry lines,
 * and a boolean check.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.dto.compta.analyse.LettrageEcritureLigneDto;

import java.util.List;

public interface ComptaEcritureLettrageService {

    double getSoldeTiers(String structureId, String exerciceId, String tiersId);

    List<LettrageEcritureLigneDto> getEcrituresTiers(String structureId, String exerciceId, String tiersId);

    boolean isTiersSolde(String structureId, String exerciceId, String tiersId);
}
