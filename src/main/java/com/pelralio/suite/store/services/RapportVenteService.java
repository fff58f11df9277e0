/*
 * Declares sales report operations: create, update, delete with a hardDelete flag, and lookups by
 * id or by user. Paged searches filter on structure, active state, text and dates, with or without
 * column filters, alongside the e-mail and settlement operations documented below.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.OutboxFinancialEmailPayload;
import com.pelralio.suite.store.dto.SendPdfStatsRequest;
import com.pelralio.suite.store.models.RapportVente;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface RapportVenteService {

    RapportVente createRapportVente(RapportVente rapportVente);

    RapportVente updateRapportVente(RapportVente rapportVente);

    /** Planifie l'envoi de l'e-mail de résumé financier après COMMIT. */
    void scheduleFinancialSummaryEmailAfterCommit(SendPdfStatsRequest request);

    /** Prépare le payload outbox de l'e-mail de résumé financier. */
    OutboxFinancialEmailPayload prepareOutboxFinancialEmailPayload(SendPdfStatsRequest request);

    /** Solde un rapport de vente hors machine. */
    RapportVente solderHorsMachine(String structureId, String rapportVenteId);

    void deleteRapportVente(String id, Boolean hardDelete);

    Optional<RapportVente> findRapportVenteById(String id);

    /**
     * Besides structure, text and dates, this search filters on the boxed isActive flag, with
     * paging last.
     */
    Page<RapportVente> findAllRapportVentes(String structureId, Boolean isActive, String search, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

    Page<RapportVente> findAllRapportVentes(String structureId, Boolean isActive, String search, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable, List<ColumnFilterDTO> filters);

    /**
     * Here the dates come before structureId, unlike in the search overloads.
     */
    Page<RapportVente> findAllRapportVentesByCreateDateBetween(OffsetDateTime startDate, OffsetDateTime endDate, String structureId, Pageable pageable);

    /**
     * Looks up a report by user id within a structure, and the Optional allows for no match.
     */
    Optional<RapportVente> findRapportVenteOuvertByUserId(String userId, String structureId);
}
