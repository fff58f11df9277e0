/*
 * Declares storage and querying of supply reports: create, update, delete with a hardDelete flag,
 * and lookup by id. Paged searches filter by structure, text, article, user and date range, and
 * can be narrowed further by column filters.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.RapportApprovisionnement;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface RapportApprovisionnementService {

    RapportApprovisionnement createRapportApprovisionnement(RapportApprovisionnement rapport);

    RapportApprovisionnement updateRapportApprovisionnement(RapportApprovisionnement rapport);

    void deleteRapportApprovisionnement(String id, Boolean hardDelete);

    Optional<RapportApprovisionnement> findRapportApprovisionnementById(String id);

    Page<RapportApprovisionnement> findAllRapportApprovisionnements(String structureId, String search, String articleId, String userId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

    /**
     * Same search as the overload above, with an extra list of column filters.
     */
    Page<RapportApprovisionnement> findAllRapportApprovisionnements(String structureId, String search, String articleId, String userId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable, List<ColumnFilterDTO> filters);

    /**
     * Here the dates come before structureId, unlike in the search methods.
     */
    Page<RapportApprovisionnement> findAllRapportApprovisionnementsByCreateDateBetween(OffsetDateTime startDate, OffsetDateTime endDate, String structureId, Pageable pageable);

}
