/*
 * Declares promo-code report operations: create, update, delete with a hardDelete flag, and lookup
 * by id. It also offers a preview built from a request, options for a structure over a date range,
 * and paged searches by structure, text and dates, with or without column filters.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.RapportCodePromoOptionsResponse;
import com.pelralio.suite.store.dto.RapportCodePromoRequest;
import com.pelralio.suite.store.dto.RapportCodePromoResponse;
import com.pelralio.suite.store.models.RapportCodePromo;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface RapportCodePromoService {

    RapportCodePromo createRapportCodePromo(RapportCodePromo rapportCodePromo);

    RapportCodePromo updateRapportCodePromo(RapportCodePromo rapportCodePromo);

    void deleteRapportCodePromo(String id, Boolean hardDelete);

    Optional<RapportCodePromo> findRapportCodePromoById(String id);

    /**
     * Returns a response DTO rather than a RapportCodePromo entity.
     */
    RapportCodePromoResponse preview(RapportCodePromoRequest request);

    RapportCodePromoOptionsResponse options(String structureId, OffsetDateTime startDate, OffsetDateTime endDate);

    Page<RapportCodePromo> findAllRapportCodePromos(String structureId, String search, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

    Page<RapportCodePromo> findAllRapportCodePromos(String structureId, String search, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable, List<ColumnFilterDTO> filters);

    /**
     * Takes the dates before structureId, the reverse of the search overloads above.
     */
    Page<RapportCodePromo> findAllRapportCodePromosByCreateDateBetween(OffsetDateTime startDate, OffsetDateTime endDate, String structureId, Pageable pageable);
}
