/*
 * Declares one query returning a CompteResultatDto for a structure, an exercise and a period id.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.dto.compta.CompteResultatDto;

public interface ComptaCompteResultatService {

    CompteResultatDto getCompteResultat(String structureId, String exerciceId, String periodeId);
}
