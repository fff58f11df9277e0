package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.dto.ComptaAutomatisationHydratedDto;

import java.util.List;

/**
 * Service de configuration des comptes de contrepartie utilisés pour la
 * comptabilisation automatique.
 */
public interface ComptaAutomatisationService {

    /**
     * Returns the counterpart-account settings of one structure, used by automatic postings.
     */
    List<ComptaAutomatisationHydratedDto> getHydrated(String structureId);

    /**
     * Persists one counterpart-account setting and returns the saved form.
     */
    ComptaAutomatisationHydratedDto save(ComptaAutomatisationHydratedDto dto);
}
