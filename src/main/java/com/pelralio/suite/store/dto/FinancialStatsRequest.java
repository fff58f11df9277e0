/*
 * Carries the filters, date range and on/off options for a financial statistics request as a
 * mutable bean. Lombok generates its accessors, equality, string form and both constructors.
 */
package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The all-args constructor takes parameters in field declaration order, so reordering or adding
 * fields changes its signature for every caller.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class FinancialStatsRequest {

    private String         structureId;
    private String         apiObjetId;
    private String         userId;
    private List<String>   structureIds;
    private String         roleKey;
    /**
     * Lombok equality uses OffsetDateTime.equals, which also compares offsets, so the same instant
     * written with +01:00 and with Z makes two requests unequal.
     */
    private OffsetDateTime startDate;
    private OffsetDateTime endDate;

    // Options d'inclusion et de calcul
    private Boolean includeFactureEquipements = true;
    /**
     * These defaults apply only through the no-arg constructor. The all-args constructor and the
     * setters store whatever they are given, including null, because the fields are Boolean
     * wrappers.
     */
    private Boolean includeFactures = false;
    private Boolean includeDepenses = false;
    private Boolean includeFondsCaisse = true;
    private Boolean includeProduitsModifPrix = false;
    private Boolean includeTransactions = false;
    private Boolean includeBonCommande = false;
    private Boolean includeBonPayment = false;
    private Boolean includeRecouvrement = true;
    private Boolean computeStockStats = true;
    private Boolean computePeremptionStats = true;
    private Boolean computeDepenseStats = true;
    private Boolean computeProductStats = true;
    private Boolean computeSparklineStats = true;
    private Boolean computeChangesStats = true;

    // Sélections multi-IDs
    private List<String>             selectedDepartementIds;
    private List<String>             selectedCategoryIds;
    private List<String>             selectedUserIds;
    private List<String>             selectedClientIds;
    private List<String>             selectedFournisseurIds;
    private List<TypeFilterOptionDTO> typeFilterOptions;

    // Filtre texte
    private String filter;
    private String codePromo;

    // IDs prestataires et équipements
    private List<String> prestataireIds;
    private List<String> equipementIds;

    // Filtres par colonne
    private List<ColumnFilterDTO> columnFilters;
}
