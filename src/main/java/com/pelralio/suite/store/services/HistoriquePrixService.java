/*
 * Declares create, update, delete and lookup operations for HistoriquePrix, with paged queries
 * scoped by structureId and bounded by start and end OffsetDateTime values.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.HistoriquePrix;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface HistoriquePrixService {

  HistoriquePrix createHistoriquePrix(HistoriquePrix HistoriquePrix);

  HistoriquePrix updateHistoriquePrix(HistoriquePrix HistoriquePrix);

  void deleteHistoriquePrix(String id);

  /**
   * Takes equipementId and id, the same signature as findHistoriquePrixByEquipementId below.
   */
  Optional<HistoriquePrix> getHistoriquePrixById(String equipementId, String id);

  Optional<HistoriquePrix> findHistoriquePrixByEquipementId(String equipementId, String id);

  Page<HistoriquePrix> findAllHistoriquePrixByEquipementIdAndStructureId(String equipementId, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

  /**
   * Accepts both a list of equipementIds and a single equipementId.
   */
  Page<HistoriquePrix> findAllHistoriquePrixByStructureId(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, List<String> equipementIds, String equipementId, Pageable pageable);

  /**
   * Overload that adds column filters; the List of ColumnFilterDTO is passed under the parameter
   * name search, before the Pageable.
   */
  Page<HistoriquePrix> findAllHistoriquePrixByStructureId(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, List<String> equipementIds, String equipementId, List<ColumnFilterDTO> search, Pageable pageable);

}
