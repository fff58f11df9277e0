/*
 * Manages DevisClient quotes: create, update, delete within a structure, lookup by id, equipment
 * lines, and paged listings by client, date range or deleted state. The richest listing and
 * getDevisListStats take the same filter set in the same order, so a page and its totals can be
 * built from the same criteria.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ListFinancialStatsDTO;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.DevisClient;
import com.pelralio.suite.store.models.DevisEquipement;
import com.pelralio.suite.store.models.Equipement;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface DevisService {

    public DevisClient createDevis(final DevisClient devis);

    /**
     * Pageable comes last here, after all filters, unlike findAllDevissByCreateDateBetween where
     * it follows the dates.
     */
    public Page<DevisClient> findAllFacturesByCreateDateBetween(
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final String searchField,
            final List<String> status,
            final List<String> factureTypeIds,
            final List<String> changeIds,
            final List<String> clientIds,
            final List<String> userIds,
            final List<TypeFilterOptionDTO> typeFilterOptions,
            final List<ColumnFilterDTO> columnFilters,
            final Pageable pageable);

    public ListFinancialStatsDTO getDevisListStats(
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final String searchField,
            final List<String> status,
            final List<String> factureTypeIds,
            final List<String> changeIds,
            final List<String> clientIds,
            final List<String> userIds,
            final List<TypeFilterOptionDTO> typeFilterOptions,
            final List<ColumnFilterDTO> columnFilters);

    public Page<DevisClient> findAllDevis(final String structureId, final Pageable pageable);

    public Page<DevisClient> findAllDevissByCreateDateBetween(
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final Pageable pageable);

    public List<Equipement> findDevisEquipements(final String devisId);

    /**
     * findDevisEquipements returns Equipement values for a devis, while this method takes
     * Equipement values and returns a list of DevisEquipement.
     */
    public List<DevisEquipement> insertDevisEquipements(final String devisId,
            final List<Equipement> devisEquipements);

    /**
     * Returns Optional, so an unknown id gives an empty result.
     */
    public Optional<DevisClient> getFactureById(final String id);

    public DevisClient updateDevis(final DevisClient devis);

    /**
     * Deletion takes a structureId alongside the id, unlike createDevis and updateDevis, which
     * take only the DevisClient.
     */
    public void deleteDevis(final String id, final String structureId);

    public Page<DevisClient> findAllDevisByClientId(final String clientId, final String structureId,
            final Pageable pageable);

    public Page<DevisClient> findAllDeletedDevisByCreateDateBetween(
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final String searchField,
            final Pageable pageable);

    /**
     * Adds column filters to the form above, placed before the Pageable, which stays last in both.
     */
    public Page<DevisClient> findAllDeletedDevisByCreateDateBetween(
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final String searchField,
            final List<ColumnFilterDTO> columnFilters,
            final Pageable pageable);
}
