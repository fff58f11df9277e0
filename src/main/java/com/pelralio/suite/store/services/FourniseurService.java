/*
 * Declares create, update, delete and lookup operations for Fourniseur, a name-based lookup within
 * a client, and paged listings. Each of the two listing methods is overloaded with a trailing List
 * of ColumnFilterDTO.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Fourniseur;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FourniseurService {

  Fourniseur createFourniseur(Fourniseur fourniseur);

  /**
   * Has the same signature as createFourniseur; only the name separates the two.
   */
  Fourniseur createFourniseurInOtherStructure(Fourniseur fourniseur);

  Fourniseur updateFourniseur(Fourniseur fourniseur);

  void deleteFourniseur(String id);

  Optional<Fourniseur> getFourniseurById(String id);

  /**
   * Takes an existingId alongside name and clientId and returns an Optional Fourniseur.
   */
  Optional<Fourniseur> findFourniseurByName(String name, String clientId, String existingId);

  Page<Fourniseur> findAllFourniseurs(String search, String clientId, Pageable pageable);

  Page<Fourniseur> findAllFourniseurs(String search, String clientId, Pageable pageable, List<ColumnFilterDTO> columnFilters);

  Page<Fourniseur> findAllFourniseursByCreateDateBetween(String search, OffsetDateTime startDate, OffsetDateTime endDate, String clientId, Pageable pageable);

  /**
   * Here the date range comes between search and clientId, and columnFilters is last, after the
   * Pageable.
   */
  Page<Fourniseur> findAllFourniseursByCreateDateBetween(String search, OffsetDateTime startDate, OffsetDateTime endDate, String clientId, Pageable pageable, List<ColumnFilterDTO> columnFilters);

}
