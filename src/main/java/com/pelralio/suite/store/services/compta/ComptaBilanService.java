/*
 * Declares one query returning a BilanDto for a structure and an exercise.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.dto.compta.BilanDto;

public interface ComptaBilanService {

    BilanDto getBilan(String structureId, String exerciceId);
}
