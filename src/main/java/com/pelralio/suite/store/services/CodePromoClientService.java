/*
 * Handles promo codes: create, update, delete, lookup by id or by code within a structure, and
 * paged listings over a structure that can also be bounded by creation date. Each listing exists
 * twice, and the second form adds a List<ColumnFilterDTO> after the search text.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.CodePromoClient;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CodePromoClientService {

    public CodePromoClient createCodePromoClient(final CodePromoClient codePromoClient);

    public CodePromoClient updateCodePromoClient(final CodePromoClient codePromoClient);

    public void deleteCodePromoClient(final String id);

    public Optional<CodePromoClient> getCodePromoClientById(final String id);

    /**
     * Lookup by code is scoped by structureId and returns Optional, so an unknown code yields an
     * empty result.
     */
    public Optional<CodePromoClient> getCodePromoClientByCode(final String code, final String structureId);

    public Page<CodePromoClient> findAllCodePromoClients(
            final String structureId, final Pageable pageable, final String search);

    public Page<CodePromoClient> findAllCodePromoClients(
            final String structureId, final Pageable pageable, final String search,
            final List<ColumnFilterDTO> columnFilters);

    /**
     * Unlike the plain listing, the date-bounded listing puts the two OffsetDateTime bounds
     * between structureId and the Pageable.
     */
    public Page<CodePromoClient> findAllCodePromoClientsByCreateDateBetween(
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final Pageable pageable, final String search);

    public Page<CodePromoClient> findAllCodePromoClientsByCreateDateBetween(
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final Pageable pageable, final String search,
            final List<ColumnFilterDTO> columnFilters);
}
