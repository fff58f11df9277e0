/*
 * Declares a single query that returns a synthesis DTO for a structure, an exercise and a period
 * string.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.dto.compta.SyntheseComptableDto;

/**
 * Service Synthèse Comptable.
 */
public interface ComptaSyntheseService {
    SyntheseComptableDto getSynthese(String structureId, String exerciceId, String periode);
}
