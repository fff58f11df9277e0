/*
 * Declares create, delete and lookup operations for HistoriqueApprov entries keyed by an
 * equipementId, with paged listings and unpaged lists by rapport.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.HistoriqueApprov;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface HistoriqueApprovService {

  HistoriqueApprov createApprovHistorique(HistoriqueApprov historiqueApprov);

  void deleteApprovHistorique(String id);

  /**
   * Lookup requires the equipementId as well as the entry id, while deleteApprovHistorique takes
   * only the id.
   */
  Optional<HistoriqueApprov> getApprovHistoriqueById(String equipementId, String id);

  Page<HistoriqueApprov> findAllApprovHistoriqueByEquipementId(String equipementId, String search, Pageable pageable);

  Page<HistoriqueApprov> findAllJournalHistoriqueApprov(String clientId, Pageable pageable);

  List<HistoriqueApprov> findAllApprovHistoriqueByRapport(String rapportId);

  /**
   * Same parameter and return type as findAllApprovHistoriqueByRapport; both return a plain List,
   * not a Page.
   */
  List<HistoriqueApprov> findAllApprovHistoriqueByRapportCriteria(String rapportId);

}
