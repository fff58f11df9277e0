/*
 * Declares expense report operations: create, update, delete with a hardDelete flag, and lookup by
 * id. Paged searches filter by structure, free text and date range, and one overload adds column
 * filters.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.RapportDepense;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface RapportDepenseService {

    RapportDepense createRapportDepense(RapportDepense rapportDepense);

    RapportDepense updateRapportDepense(RapportDepense rapportDepense);

    void deleteRapportDepense(String id, Boolean hardDelete);

    Optional<RapportDepense> findRapportDepenseById(String id);

    Page<RapportDepense> findAllRapportDepenses(String structureId, String search, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

    /**
     * Overload of the search above that also takes a list of column filters.
     */
    Page<RapportDepense> findAllRapportDepenses(String structureId, String search, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable, List<ColumnFilterDTO> filters);

    /**
     * This parameter order puts the date range before structureId.
     */
    Page<RapportDepense> findAllRapportDepensesByCreateDateBetween(OffsetDateTime startDate, OffsetDateTime endDate, String structureId, Pageable pageable);
}
