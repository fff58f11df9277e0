/*
 * Declares the invoice service contract over Facture: create and update return the resulting
 * Facture, single lookups by id return an Optional, and the findAll methods take a Spring Data
 * Pageable and return a Page. Several queries and the stats method come as overload chains, each
 * overload adding trailing parameters to the one before. The two getFactureListStats overloads
 * take the same twelve filter parameters, in the same order, as the first
 * findAllFacturesByCreateDateBetween, so a caller can pass one set of filters to both the page
 * query and its stats.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.HorsMachineStatsDTO;
import com.pelralio.suite.store.dto.ListFinancialStatsDTO;
import com.pelralio.suite.store.dto.NouveauPayementDTO;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.ProduitStats;
import com.pelralio.suite.store.models.enums.FactureStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FactureService {

  Facture createFacture(Facture facture);

  Facture updateFacture(Facture facture);

  /**
   * Delete operations take the acting userId alongside the target id; this one returns nothing.
   */
  void deleteFacture(String id, String userId);

  /**
   * Selects by horsMachineId instead of a Facture id and, unlike deleteFacture, returns an int.
   */
  int deleteFacturesByHorsMachineRapportId(String horsMachineId, String userId);

  Optional<Facture> getFactureById(String id);

  Optional<Facture> getFactureByDevisId(String id);

  Optional<Facture> getFactureByIdWithDeleted(String id);

  Page<Facture> findAllFactures(String search, Pageable pageable);

  Page<Facture> findAllFacturesByClientId(String clientId, String userId, Pageable pageable);

  Page<Facture> findAllFacturesByTacheId(String tacheId, String userId, Pageable pageable);

  Page<Facture> findAllFacturesByFactureStatus(FactureStatus status, String userId, Pageable pageable);

  /**
   * First of three overloads; the later ones append userIds and clientIds, then codeClients, after
   * payeOnly. payeOnly is a boxed Boolean, so it accepts null besides true and false.
   */
  Page<Facture> findAllFacturesByCreateDateBetween(String clientId, OffsetDateTime startDate, OffsetDateTime endDate,
      String everythingStr, String chantierId, List<String> categoryIds, List<String> fournisseurIds,
      List<String> equipementIds, List<String> statusIds, List<String> users, List<TypeFilterOptionDTO> typeFilters,
      List<ColumnFilterDTO> columnFilters, Pageable pageable, Boolean payeOnly);

  /**
   * Same as the overload above plus userIds and clientIds; users, earlier in the list, is a
   * separate parameter from userIds.
   */
  Page<Facture> findAllFacturesByCreateDateBetween(String clientId, OffsetDateTime startDate, OffsetDateTime endDate,
      String everythingStr, String chantierId, List<String> categoryIds, List<String> fournisseurIds,
      List<String> equipementIds, List<String> statusIds, List<String> users, List<TypeFilterOptionDTO> typeFilters,
      List<ColumnFilterDTO> columnFilters, Pageable pageable, Boolean payeOnly, List<String> userIds,
      List<String> clientIds);

  /**
   * Longest overload: adds codeClients after clientIds.
   */
  Page<Facture> findAllFacturesByCreateDateBetween(String clientId, OffsetDateTime startDate, OffsetDateTime endDate,
      String everythingStr, String chantierId, List<String> categoryIds, List<String> fournisseurIds,
      List<String> equipementIds, List<String> statusIds, List<String> users, List<TypeFilterOptionDTO> typeFilters,
      List<ColumnFilterDTO> columnFilters, Pageable pageable, Boolean payeOnly, List<String> userIds,
      List<String> clientIds, List<String> codeClients);

  /**
   * Takes only the date range, the free-text everythingStr and paging, none of the list filters of
   * the non-deleted query.
   */
  Page<Facture> findAllDeletedFacturesByCreateDateBetween(
      String clientId,
      OffsetDateTime startDate,
      OffsetDateTime endDate,
      String everythingStr,
      Pageable pageable
  );

  /**
   * Adds columnFilters just before the Pageable.
   */
  Page<Facture> findAllDeletedFacturesByCreateDateBetween(
      String clientId,
      OffsetDateTime startDate,
      OffsetDateTime endDate,
      String everythingStr,
      List<ColumnFilterDTO> columnFilters,
      Pageable pageable
  );

  /**
   * Scoped by structureId instead of clientId, with no text or list filters.
   */
  Page<Facture> findAllFacturesByCreateDateBetweenAndPasToutPaye(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

  /**
   * Like the method above, with a single FactureStatus value added before the Pageable.
   */
  Page<Facture> findAllFacturesByCreateDateBetweenAndStatus(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, FactureStatus status, Pageable pageable);

  /**
   * Returns a ListFinancialStatsDTO instead of a Page, so it takes no Pageable or payeOnly;
   * excludedFactureIds follows the shared filters.
   */
  ListFinancialStatsDTO getFactureListStats(
      String clientId,
      OffsetDateTime startDate,
      OffsetDateTime endDate,
      String everythingStr,
      String chantierId,
      List<String> categoryIds,
      List<String> fournisseurIds,
      List<String> equipementIds,
      List<String> statusIds,
      List<String> users,
      List<TypeFilterOptionDTO> typeFilters,
      List<ColumnFilterDTO> columnFilters,
      List<String> excludedFactureIds
  );

  /**
   * Adds an included id list after excludedFactureIds.
   */
  ListFinancialStatsDTO getFactureListStats(
      String clientId,
      OffsetDateTime startDate,
      OffsetDateTime endDate,
      String everythingStr,
      String chantierId,
      List<String> categoryIds,
      List<String> fournisseurIds,
      List<String> equipementIds,
      List<String> statusIds,
      List<String> users,
      List<TypeFilterOptionDTO> typeFilters,
      List<ColumnFilterDTO> columnFilters,
      List<String> excludedFactureIds,
      List<String> included
  );

  /**
   * Takes a client id and a horsMachineRapportId and returns one HorsMachineStatsDTO, with no date
   * range or paging.
   */
  HorsMachineStatsDTO getHorsMachineStats(String clientId, String horsMachineRapportId);

  Page<Facture> findAllFacturesByDateDeLivraisonBetween(String clientId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

  Facture updateFactureLivre(String id);

  List<Equipement> findFactureEquipements(String factureId);

  /**
   * Takes Equipement values, the type findFactureEquipements returns, and yields FactureEquipement
   * values for the given factureId.
   */
  List<FactureEquipement> insertFactureEquipements(String factureId, List<Equipement> equipements);

  /**
   * Pages ProduitStats rather than Facture; filterBy is a String and clientOnly a boxed Boolean
   * that can be null.
   */
  Page<ProduitStats> findAllProduitStats(String clientId, String everythingStr, OffsetDateTime startDate, OffsetDateTime endDate, String filterBy, Boolean clientOnly, List<String> categoryIds, List<String> fournisseurIds, List<String> statusIds, Pageable pageable);
  
  /**
   * Adds columnFilters just before the Pageable.
   */
  Page<ProduitStats> findAllProduitStats(String clientId, String everythingStr, OffsetDateTime startDate, OffsetDateTime endDate, String filterBy, Boolean clientOnly, List<String> categoryIds, List<String> fournisseurIds, List<String> statusIds, List<ColumnFilterDTO> columnFilters, Pageable pageable);

  NouveauPayementDTO getNouveauPayementData(String factureId, String clientId);

  /**
   * Takes the new dateDelivery and the acting userId besides the Facture id, and returns a
   * Facture.
   */
  Facture antidaterFacture(String factureId, OffsetDateTime dateDelivery, String userId);

}
