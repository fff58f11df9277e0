/*
 * Declares create, update, delete and lookup operations for Garanty, with a lookup by titre within
 * a client and paged listings.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Garanty;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface GarantyService {

  Garanty createGaranty(Garanty garanty);

  /**
   * Same signature as createGaranty; only the name separates the two.
   */
  Garanty createGarantyInOtherStructure(Garanty garanty);

  Garanty updateGaranty(Garanty garanty);

  void deleteGaranty(String id);

  Optional<Garanty> getGarantyById(String id);

  /**
   * Takes titre, clientId and an existingId, returning an Optional Garanty.
   */
  Optional<Garanty> findGarantyByTitre(String titre, String clientId, String existingId);

  Page<Garanty> findAllGarantys(String search, String clientId, Pageable pageable);

  Page<Garanty> findAllGarantys(String search, String clientId, Pageable pageable, List<ColumnFilterDTO> columnFilters);

  /**
   * Unlike findAllGarantys, takes no clientId or column filters, only search, dates and paging.
   */
  Page<Garanty> findAllGarantysByCreateDateBetween(String search, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

}
