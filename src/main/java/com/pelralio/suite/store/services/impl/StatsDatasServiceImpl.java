/*
 * Builds one PostgreSQL native query for the financial dashboard, runs it through the JPA
 * EntityManager and maps its single result row into a FinancialStatsDatas. The query is a chain of
 * CTEs appended in a fixed order, and a non-recursive WITH item can only read items declared
 * before it. A final SELECT of scalar subqueries and JSON aggregates follows, and
 * mapResultToFinancialStatsDatas reads that row by position, so the select list and the mapping
 * must keep the same order. Condition builders write named placeholders into the SQL text, and
 * setQueryParameters binds them using the same emptiness checks, so what is written and what is
 * bound stay paired. The public entry points copy the request and switch section flags; requests
 * naming several structures go to MultiStructureStatsMerger, which calls back the single-structure
 * builder.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.FilterOptionDTO;
import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.FondCaisse;
import com.pelralio.suite.store.models.ProduitStats;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.dto.CodePromoRistourneStats;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.services.MultiStructureStatsMerger;
import com.pelralio.suite.store.services.StatsDatasService;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose only state is the injected EntityManager, the two collaborators and one
 * configured ObjectMapper. Each call builds its own SQL string and Query object, so concurrent
 * calls share only the mapper, which is configured once when the bean is created and only read
 * afterwards.
 */
@Slf4j
@Service
public class StatsDatasServiceImpl implements StatsDatasService {

    /**
     * Container-managed persistence context, used here only to create native queries, never to
     * load or persist entities.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Optional collaborator: when no such bean exists the field stays null and enrichChannelStats
     * returns the result unchanged.
     */
    @Autowired(required = false)
    private SalesReportChannelStatsService channelStatsService;

    /**
     * Receives the request together with a reference to buildFinancialStatsSingle, and is
     * consulted only when the request names more than one structure.
     */
    @Autowired
    private MultiStructureStatsMerger multiStructureStatsMerger;

    /**
     * Shared mapper for the JSON columns returned by PostgreSQL. SNAKE_CASE lets keys such as
     * montant_total, produced by to_json and json_build_object, fill camelCase properties. Unknown
     * keys are ignored so that extra computed columns, such as the prices added by fe_base, do not
     * abort parsing. JavaTimeModule lets date-time fields deserialize.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(new JavaTimeModule());

    /**
     * Entry point behind every scoped builder below. A structure list of two or more entries goes
     * to the merger, with buildFinancialStatsSingle as the per-structure callback. A null, empty
     * or one-element list runs a single query bound to request.getStructureId(), not to the list's
     * entry.
     */
    @Override
    @Transactional(readOnly = true)
    public FinancialStatsDatas buildFinancialStats(FinancialStatsRequest request) {
        if (request.getStructureIds() != null && request.getStructureIds().size() > 1) {
            return multiStructureStatsMerger.merge(request, this::buildFinancialStatsSingle);
        }
        return buildFinancialStatsSingle(request);
    }

    /**
     * Runs one structure's query: builds the SQL from the request flags, creates the native query,
     * binds parameters on it and maps the first row. The final SELECT has no FROM clause, so
     * PostgreSQL returns exactly one row; the empty-list branch still yields a fully zeroed
     * result. Both branches pass through enrichChannelStats.
     */
    private FinancialStatsDatas buildFinancialStatsSingle(FinancialStatsRequest request) {
        String sqlQuery = generateDashboardStatsQuery(request);
        Query query = entityManager.createNativeQuery(sqlQuery);
        // jakarta.persistence.query.timeout is expressed in milliseconds, so the statement is
        // allowed 30 seconds before it times out.
        query.setHint("jakarta.persistence.query.timeout", 30000);
        setQueryParameters(query, request);

        // Each row is an Object[] in the column order written by addFinalSelect; the mapping
        // helpers accept values arriving as Number, String or a driver object.
        List<Object[]> results = query.getResultList();
        if (results.isEmpty()) {
            return enrichChannelStats(createEmptyFinancialStatsDatas(request), request);
        }

        return enrichChannelStats(mapResultToFinancialStatsDatas(results.getFirst(), request), request);
    }

    /**
     * Variant for the sparkline cards. Its SQL differs only in stock_stats, which is rebuilt from
     * stock movements up to the end date. The result is neither split across structures nor passed
     * through enrichChannelStats, and only structureId is bound as the structure.
     */
    @Override
    public FinancialStatsDatas buildFinancialStatsForSparlines(FinancialStatsRequest request) {
        String sqlQuery = generateDashboardStatsQueryForSparklines(request);
        Query query = entityManager.createNativeQuery(sqlQuery);
        query.setHint("jakarta.persistence.query.timeout", 30000);
        setQueryParameters(query, request);

        List<Object[]> results = query.getResultList();
        if (results.isEmpty()) {
            return createEmptyFinancialStatsDatas(request);
        }

        return mapResultToFinancialStatsDatas(results.getFirst(), request);
    }

    /**
     * Overview tab. The clone turns off every list section and the product, sparkline and change
     * computations, and turns recouvrement on. Stock, péremption and dépense flags keep the
     * caller's values, where null counts as enabled. After the query, recette total is recomputed
     * from transactions plus recouvrements.
     */
    @Override
    @Transactional(readOnly = true)
    public FinancialStatsDatas buildFinancialOverviewStats(FinancialStatsRequest request) {
        // Works on a copy so that the caller's request keeps its own flags after the scoped
        // builders change them.
        FinancialStatsRequest scopedRequest = cloneRequest(request);
        scopedRequest.setIncludeFactureEquipements(false);
        scopedRequest.setIncludeFactures(false);
        scopedRequest.setIncludeDepenses(false);
        scopedRequest.setIncludeFondsCaisse(false);
        scopedRequest.setIncludeProduitsModifPrix(false);
        scopedRequest.setIncludeTransactions(false);
        scopedRequest.setIncludeBonCommande(false);
        scopedRequest.setIncludeBonPayment(false);
        // Recouvrement is forced on here, because applyOverviewRecetteTotal needs
        // total_recouvrement, which is a constant zero when the flag is off.
        scopedRequest.setIncludeRecouvrement(true);
        scopedRequest.setComputeProductStats(false);
        scopedRequest.setComputeSparklineStats(false);
        scopedRequest.setComputeChangesStats(false);
        FinancialStatsDatas stats = buildFinancialStats(scopedRequest);
        // Runs after buildFinancialStats returns, so for a multi-structure request the sum uses
        // the merged totals rather than per-structure values.
        applyOverviewRecetteTotal(stats);
        return stats;
    }

    /** Dashboard « Vue d'ensemble » : recette totale = transactions + toutes sommes recouvrées (même fenêtre de dates). */
    static void applyOverviewRecetteTotal(FinancialStatsDatas stats) {
        // Null-safe: a null result is left alone and a null total counts as zero. For example, 1
        // 200 of transactions and 300 of recouvrement give a recette total of 1 500, replacing the
        // value the mapping had copied from totalTransactions.
        if (stats == null) {
            return;
        }
        double transactions = stats.getTotalTransactions() == null ? 0.0 : stats.getTotalTransactions();
        double recouvrement = stats.getTotalRecouvrement() == null ? 0.0 : stats.getTotalRecouvrement();
        stats.setRecetteTotal(transactions + recouvrement);
    }

    /**
     * Products tab. Keeps the facture-line and modified-price lists and turns off facture,
     * dépense, caisse, transaction, bon and recouvrement data, as well as stock, péremption,
     * dépense, sparkline and change computations. computeProductStats keeps the caller's value, so
     * product figures are computed unless it is explicitly false.
     */
    @Override
    @Transactional(readOnly = true)
    public FinancialStatsDatas buildFinancialProductsStats(FinancialStatsRequest request) {
        FinancialStatsRequest scopedRequest = cloneRequest(request);
        scopedRequest.setIncludeFactureEquipements(true);
        scopedRequest.setIncludeFactures(false);
        scopedRequest.setIncludeDepenses(false);
        scopedRequest.setIncludeFondsCaisse(false);
        scopedRequest.setIncludeProduitsModifPrix(true);
        scopedRequest.setIncludeTransactions(false);
        scopedRequest.setIncludeBonCommande(false);
        scopedRequest.setIncludeBonPayment(false);
        scopedRequest.setIncludeRecouvrement(false);
        scopedRequest.setComputeStockStats(false);
        scopedRequest.setComputePeremptionStats(false);
        scopedRequest.setComputeDepenseStats(false);
        scopedRequest.setComputeSparklineStats(false);
        scopedRequest.setComputeChangesStats(false);
        return buildFinancialStats(scopedRequest);
    }

    /**
     * Details tab. Keeps the facture, dépense and fonds de caisse lists and drops product and
     * change computations. The stock, péremption, sparkline and recouvrement flags are copied
     * unchanged from the caller.
     */
    @Override
    @Transactional(readOnly = true)
    public FinancialStatsDatas buildFinancialDetailsStats(FinancialStatsRequest request) {
        FinancialStatsRequest scopedRequest = cloneRequest(request);
        scopedRequest.setIncludeFactureEquipements(false);
        scopedRequest.setIncludeFactures(true);
        scopedRequest.setIncludeDepenses(true);
        scopedRequest.setIncludeFondsCaisse(true);
        scopedRequest.setIncludeProduitsModifPrix(false);
        scopedRequest.setIncludeTransactions(false);
        scopedRequest.setIncludeBonCommande(false);
        scopedRequest.setIncludeBonPayment(false);
        scopedRequest.setComputeProductStats(false);
        scopedRequest.setComputeChangesStats(false);
        return buildFinancialStats(scopedRequest);
    }

    // =========================================================================
    // QUERY GENERATION
    // =========================================================================

    private String generateDashboardStatsQuery(FinancialStatsRequest request) {
        // Assembles the dashboard SQL. Compute flags go through isEnabled, so a null flag means
        // on, whereas list flags are checked later with Boolean.TRUE.equals, so a null list flag
        // means off. CTEs are appended in dependency order. For example, fe_base needs
        // structure_tva and factures_filtrees, and transactions_filtrees needs factures_caisse.
        boolean computeStockStats = isEnabled(request.getComputeStockStats());
        boolean computePeremptionStats = isEnabled(request.getComputePeremptionStats());
        boolean computeDepenseStats = isEnabled(request.getComputeDepenseStats());
        boolean computeProductStats = isEnabled(request.getComputeProductStats());
        boolean includeRecouvrement = isEnabled(request.getIncludeRecouvrement());

        // Two pairs of product conditions. The plain pair uses alias e only, for stock and
        // péremption read from equipement. The fe pair falls back to the facture_equipement
        // snapshot for sold lines.
        String categoryCondition = buildCategoryCondition(request);
        String departementCondition = buildDepartementCondition(request);
        String feCategoryCondition = buildFeCategoryCondition(request);
        String feDepartementCondition = buildFeDepartementCondition(request);

        // Full facture filter for factures_filtrees and factures_caisse. Each piece is either
        // empty or starts with AND, so plain concatenation gives a valid tail for a WHERE clause.
        String factureConditions = buildAdvancedFilterConditions("f", "facture", request)
                + buildFactureSearchCondition("f", request)
                + buildExactCodePromoCondition("f", request)
                + buildFactureCategoryDepartementExistsCondition(request)
                + buildPrestataireCondition("f", request)
                + buildEquipementExistsCondition("f", request)
                + buildFactureColumnFilterConditions("f", request);
        // Transactions get a subset of the filter, applied again on the joined facture alias f.
        // The text search, exact code promo and category or departement filters still reach them
        // through the join to factures_caisse, which carries the full facture filter.
        String transactionConditions = buildAdvancedFilterConditions("f", "facture", request)
                + buildPrestataireCondition("f", request)
                + buildEquipementExistsCondition("f", request)
                + buildFactureColumnFilterConditions("f", request);
        // Empty when dépense stats are off; bindIdFilterParams binds depenseUserIds under the same
        // flag, so the placeholder is never written without being bound. The same string is reused
        // by the dépense sparkline, the previous-period totals and the dépense list.
        String depenseUserCondition = computeDepenseStats
                ? buildDepenseUserCondition(request, "d")
                : "";
        // Fonds de caisse are filtered by vendeur whenever users are selected, whatever the
        // dépense flag is.
        String fondCaisseUserCondition = buildFondCaisseUserCondition(request);

        // Initial capacity only; the buffer grows if the generated query is longer.
        StringBuilder sql = new StringBuilder(32000);
        // Every CTE appender ends its item with a comma except appendProduitModifPrixListCTE,
        // which closes the WITH list, so that one must stay the last item before addFinalSelect.
        sql.append("WITH\n\n");

        appendStructureTvaCTE(sql);
        appendFacturesFiltreesCTE(sql, factureConditions);
        appendFacturesCaisseCTE(sql, factureConditions);
        appendTransactionsFiltreesCTE(sql, transactionConditions);
        // The recouvrement transaction CTE exists only when the flag is on. payement_type_summary
        // and recouvrement_list read it only under that same flag, and the two recouvrement totals
        // fall back to constant zero rows when it is off.
        if (includeRecouvrement) {
            appendTransactionsRecouvrementCTE(sql, request);
        }
        appendFeBaseCTE(sql, feCategoryCondition, feDepartementCondition);
        appendPayementTypeSummaryCTE(sql, includeRecouvrement);
        appendPrestataireSummaryCTE(sql);
        appendTotalVentesCTE(sql);
        appendRemiseTotalCTE(sql);
        appendCodePromoRistournesCTE(sql);
        appendImpayesTotalCTE(sql);
        appendTotalTransactionsCTE(sql);
        appendTotalRapportVenteCTE(sql, request);
        appendReglementHorsIntervalCTE(sql);
        appendRecouvrementListCTE(sql, includeRecouvrement);
        appendTotalRecouvrementCTE(sql, includeRecouvrement);
        appendTotalRecouvrementCaisseCTE(sql, request, includeRecouvrement);
        appendDepensesTotalCTE(sql, computeDepenseStats, depenseUserCondition);
        appendFondsDeCaisseCTE(sql, fondCaisseUserCondition);
        appendStockStatsCTE(sql, computeStockStats, categoryCondition, departementCondition);
        appendMargeTheoriqueCTE(sql);
        appendOffertTotalCTE(sql);
        appendDegustationTotalCTE(sql);
        appendModifPrixTotalCTE(sql);
        appendTotalHtVenteProduitSortieCTE(sql);
        appendTotalAchatProduitSortieCTE(sql);
        // retraits_par_approv is read only by the enabled branch of
        // stats_peremption_per_equipment, which is emitted under the same flag.
        if (computePeremptionStats) {
            appendRetraitsParApprovCTE(sql);
        }
        appendStatsPeremptionPerEquipmentCTE(sql, computePeremptionStats, categoryCondition, departementCondition);
        appendStatsPeremptionCTE(sql, computePeremptionStats);
        appendDernierRapportVenteCTE(sql);
        appendProduitsPlusVendusCTE(sql, computeProductStats);
        appendProduitsPlusRentablesCTE(sql, computeProductStats);
        appendProduitStatsCTE(sql, computeProductStats);
        // Always emits params and periods, which the final SELECT reads for period_type and
        // expected_points, followed by either real or zero-filled sparkline and change CTEs.
        addSparklineAndChangesCTEs(sql, request, depenseUserCondition);
        appendFactureEquipementListCTE(sql, request);
        appendFacturesListCTE(sql, request);
        appendDepenseListCTE(sql, request, depenseUserCondition);
        appendFondsDeCaisseListCTE(sql, request, fondCaisseUserCondition);
        appendTransactionsListCTE(sql, request);
        appendBonCommandeListCTE(sql, request);
        appendBonPaymentListCTE(sql, request);
        appendProduitModifPrixListCTE(sql, request);
        // The final SELECT must list its columns in the order in which
        // mapResultToFinancialStatsDatas consumes them.
        addFinalSelect(sql, request);

        return sql.toString();
    }

    /**
     * Same sequence of CTEs as generateDashboardStatsQuery except for stock_stats. A change to the
     * CTE order, conditions or parameters in one generator has to be made in the other as well, to
     * keep the same columns and placeholders.
     */
    private String generateDashboardStatsQueryForSparklines(FinancialStatsRequest request) {
        boolean computeStockStats = isEnabled(request.getComputeStockStats());
        boolean computePeremptionStats = isEnabled(request.getComputePeremptionStats());
        boolean computeDepenseStats = isEnabled(request.getComputeDepenseStats());
        boolean computeProductStats = isEnabled(request.getComputeProductStats());
        boolean includeRecouvrement = isEnabled(request.getIncludeRecouvrement());

        String categoryCondition = buildCategoryCondition(request);
        String departementCondition = buildDepartementCondition(request);
        String feCategoryCondition = buildFeCategoryCondition(request);
        String feDepartementCondition = buildFeDepartementCondition(request);

        String factureConditions = buildAdvancedFilterConditions("f", "facture", request)
                + buildFactureSearchCondition("f", request)
                + buildExactCodePromoCondition("f", request)
                + buildFactureCategoryDepartementExistsCondition(request)
                + buildPrestataireCondition("f", request)
                + buildEquipementExistsCondition("f", request)
                + buildFactureColumnFilterConditions("f", request);
        String transactionConditions = buildAdvancedFilterConditions("f", "facture", request)
                + buildPrestataireCondition("f", request)
                + buildEquipementExistsCondition("f", request)
                + buildFactureColumnFilterConditions("f", request);
        String depenseUserCondition = computeDepenseStats
                ? buildDepenseUserCondition(request, "d")
                : "";
        String fondCaisseUserCondition = buildFondCaisseUserCondition(request);

        StringBuilder sql = new StringBuilder(32000);
        sql.append("WITH\n\n");

        appendStructureTvaCTE(sql);
        appendFacturesFiltreesCTE(sql, factureConditions);
        appendFacturesCaisseCTE(sql, factureConditions);
        appendTransactionsFiltreesCTE(sql, transactionConditions);
        if (includeRecouvrement) {
            appendTransactionsRecouvrementCTE(sql, request);
        }
        appendFeBaseCTE(sql, feCategoryCondition, feDepartementCondition);
        appendPayementTypeSummaryCTE(sql, includeRecouvrement);
        appendPrestataireSummaryCTE(sql);
        appendTotalVentesCTE(sql);
        appendRemiseTotalCTE(sql);
        appendCodePromoRistournesCTE(sql);
        appendImpayesTotalCTE(sql);
        appendTotalTransactionsCTE(sql);
        appendTotalRapportVenteCTE(sql, request);
        appendReglementHorsIntervalCTE(sql);
        appendRecouvrementListCTE(sql, includeRecouvrement);
        appendTotalRecouvrementCTE(sql, includeRecouvrement);
        appendTotalRecouvrementCaisseCTE(sql, request, includeRecouvrement);
        appendDepensesTotalCTE(sql, computeDepenseStats, depenseUserCondition);
        appendFondsDeCaisseCTE(sql, fondCaisseUserCondition);
        // Only step that differs from the main generator: stock values are rebuilt from
        // mouvement_stock up to endDate instead of being read from the current equipement
        // quantities.
        appendStockStatsForSparklinesCTE(sql, computeStockStats, categoryCondition, departementCondition);
        appendMargeTheoriqueCTE(sql);
        appendOffertTotalCTE(sql);
        appendDegustationTotalCTE(sql);
        appendModifPrixTotalCTE(sql);
        appendTotalHtVenteProduitSortieCTE(sql);
        appendTotalAchatProduitSortieCTE(sql);
        if (computePeremptionStats) {
            appendRetraitsParApprovCTE(sql);
        }
        appendStatsPeremptionPerEquipmentCTE(sql, computePeremptionStats, categoryCondition, departementCondition);
        appendStatsPeremptionCTE(sql, computePeremptionStats);
        appendDernierRapportVenteCTE(sql);
        appendProduitsPlusVendusCTE(sql, computeProductStats);
        appendProduitsPlusRentablesCTE(sql, computeProductStats);
        appendProduitStatsCTE(sql, computeProductStats);
        addSparklineAndChangesCTEs(sql, request, depenseUserCondition);
        appendFactureEquipementListCTE(sql, request);
        appendFacturesListCTE(sql, request);
        appendDepenseListCTE(sql, request, depenseUserCondition);
        appendFondsDeCaisseListCTE(sql, request, fondCaisseUserCondition);
        appendTransactionsListCTE(sql, request);
        appendBonCommandeListCTE(sql, request);
        appendBonPaymentListCTE(sql, request);
        appendProduitModifPrixListCTE(sql, request);
        addFinalSelect(sql, request);

        return sql.toString();
    }

    // =========================================================================
    // CTE APPEND METHODS
    // =========================================================================

    private void appendStructureTvaCTE(StringBuilder sql) {
        // One-row CTE holding the structure's TVA rate, with null mapped to 0. If no structure row
        // matches :structureId the CTE is empty, and every CROSS JOIN with it (fe_base,
        // stock_stats) then produces no rows, so the product figures fall to zero.
        sql.append("structure_tva AS MATERIALIZED (\n");
        sql.append("  SELECT COALESCE(tva, 0) AS tva\n");
        sql.append("  FROM structure\n");
        sql.append("  WHERE id = :structureId\n");
        sql.append("  LIMIT 1\n");
        sql.append("),\n\n");
    }

    private void appendFacturesFiltreesCTE(StringBuilder sql, String factureConditions) {
        // Facture set behind most revenue figures. It excludes soft-deleted factures and factures
        // replaced by another one (remplacee_par_facture_id set), so only the last facture of a
        // replacement chain counts. BETWEEN includes both ends. MATERIALIZED makes PostgreSQL
        // compute it once for its many readers.
        sql.append("factures_filtrees AS MATERIALIZED (\n");
        sql.append("  SELECT f.* FROM facture f\n");
        sql.append("  WHERE f.delete_at IS NULL\n");
        sql.append("    AND f.remplacee_par_facture_id IS NULL\n");
        // api_objet_id is bound as an empty string when the request has none.
        sql.append("    AND f.api_objet_id = :apiObjetId\n");
        sql.append("    AND f.structure_id = :structureId\n");
        sql.append("    AND f.create_at BETWEEN :startDate AND :endDate\n");
        // Request filters are spliced in as SQL text that refers to alias f and to named
        // parameters; the values themselves are bound separately.
        sql.append(factureConditions).append("\n");
        sql.append("),\n\n");
    }

    private void appendFacturesCaisseCTE(StringBuilder sql, String factureConditions) {
        // Same window and filters as factures_filtrees but keeps replaced factures, so payments
        // recorded against a facture that was later replaced still reach transactions_filtrees.
        sql.append("factures_caisse AS MATERIALIZED (\n");
        sql.append("  SELECT f.* FROM facture f\n");
        sql.append("  WHERE f.delete_at IS NULL\n");
        sql.append("    AND f.api_objet_id = :apiObjetId\n");
        sql.append("    AND f.structure_id = :structureId\n");
        sql.append("    AND f.create_at BETWEEN :startDate AND :endDate\n");
        sql.append(factureConditions).append("\n");
        sql.append("),\n\n");
    }

    private void appendTransactionsFiltreesCTE(StringBuilder sql, String transactionConditions) {
        // Sale-window transactions: both the transaction and its facture must be created within
        // the window, the facture through the join to factures_caisse. A payment made in the
        // window on an older facture is therefore absent here and is counted by
        // reglement_hors_intervalle instead.
        sql.append("transactions_filtrees AS MATERIALIZED (\n");
        sql.append("  SELECT t.* FROM transaction t\n");
        sql.append("  JOIN factures_caisse f ON f.id = t.facture_id\n");
        sql.append("  WHERE t.delete_at IS NULL\n");
        sql.append("    AND t.api_objet_id = :apiObjetId\n");
        sql.append("    AND t.structure_id = :structureId\n");
        sql.append("    AND t.create_at BETWEEN :startDate AND :endDate\n");
        sql.append(transactionConditions).append("\n");
        sql.append("),\n\n");
    }

    /**
     * Transactions de recouvrement : même logique de période que {@code transactions_filtrees}
     * (bornes startDate / endDate sur {@code transaction.create_at}), restreintes aux transactions marquées
     * {@code is_recouvrement}, filtrées par client, recherche et code promo de la facture et par émetteur.
     */
    private void appendTransactionsRecouvrementCTE(StringBuilder sql, FinancialStatsRequest request) {
        // The client, search and code promo filters come from buildRecouvrementFactureConditions,
        // and the user filter targets the transaction's sender. Vendeur, fournisseur, type,
        // category and column filters therefore do not restrict recouvrements. Unlike
        // transactions_filtrees, the facture's creation date is not limited to the window.
        String factureConditions = buildRecouvrementFactureConditions(request);
        String senderCondition = buildRecouvrementSenderCondition(request);

        sql.append("transactions_filtrees_recouvrement AS MATERIALIZED (\n");
        sql.append("  SELECT t.* FROM transaction t\n");
        sql.append("  JOIN facture f ON f.id = t.facture_id AND f.delete_at IS NULL\n");
        sql.append("  WHERE t.delete_at IS NULL\n");
        sql.append("    AND t.api_objet_id = :apiObjetId\n");
        sql.append("    AND t.structure_id = :structureId\n");
        sql.append("    AND f.api_objet_id = :apiObjetId\n");
        sql.append("    AND f.structure_id = :structureId\n");
        sql.append("    AND t.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("    AND t.is_recouvrement IS TRUE\n");
        sql.append(factureConditions).append("\n");
        sql.append(senderCondition).append("\n");
        sql.append("),\n\n");
    }

    /**
     * Returns either an empty string or newline-joined AND clauses on alias f. The client
     * placeholder is bound by bindIdFilterParams under the same sanitizeIds check, and the search
     * and code promo placeholders under hasFactureSearch and hasExactCodePromo.
     */
    private String buildRecouvrementFactureConditions(FinancialStatsRequest request) {
        List<String> conditions = new java.util.ArrayList<>();

        if (!sanitizeIds(request.getSelectedClientIds()).isEmpty()) {
            conditions.add("    AND f.client_id IN (:selectedClientIds)");
        }

        String search = buildFactureSearchCondition("f", request);
        if (!search.isEmpty()) {
            conditions.add(search);
        }

        String codePromo = buildExactCodePromoCondition("f", request);
        if (!codePromo.isEmpty()) {
            conditions.add(codePromo);
        }

        return conditions.isEmpty() ? "" : String.join("\n", conditions);
    }

    /** Recouvrement : vendeur de la transaction (et non le vendeur de la facture). */
    private String buildRecouvrementSenderCondition(FinancialStatsRequest request) {
        // Both checks are needed. A list holding only null or empty ids passes the first check but
        // is empty after sanitizeIds, and bindIdFilterParams skips binding selectedUserIds in that
        // case, so the placeholder must not be written.
        if (request.getSelectedUserIds() == null || request.getSelectedUserIds().isEmpty()) {
            return "";
        }
        if (sanitizeIds(request.getSelectedUserIds()).isEmpty()) {
            return "";
        }
        return "    AND t.sender_id IN (:selectedUserIds)\n";
    }

    private void appendRecouvrementListCTE(StringBuilder sql, boolean includeRecouvrement) {
        // One row per receiver, facture number and payment type, with the summed recouvrement
        // amount. The disabled branch keeps the same column names and types under WHERE FALSE, so
        // the final json_agg sees zero rows and falls back to '[]'.
        sql.append("recouvrement_list AS (\n");

        if (includeRecouvrement) {
            sql.append("  SELECT\n");
            sql.append("    t.receiver_name,\n");
            sql.append("    f.no_facture,\n");
            sql.append("    t.payement_type,\n");
            sql.append("    SUM(t.montant) AS montant_total_recouvrement\n");
            sql.append("  FROM transactions_filtrees_recouvrement t\n");
            // Joins facture again to read no_facture, since transactions_filtrees_recouvrement
            // only carries transaction columns.
            sql.append("  JOIN facture f ON f.id = t.facture_id AND f.delete_at IS NULL\n");
            sql.append("  WHERE t.transaction_type = 'VENTE'\n");
            sql.append("  GROUP BY t.receiver_name, f.no_facture, t.payement_type\n");
        } else {
            sql.append("  SELECT NULL::text AS receiver_name,\n");
            sql.append("         NULL::text AS no_facture,\n");
            sql.append("         NULL::text AS payement_type,\n");
            sql.append("         0::numeric AS montant_total_recouvrement\n");
            sql.append("  WHERE FALSE\n");
        }

        sql.append("),\n\n");
    }

    /**
     * Total of recouvrement_list. When the flag is off, a constant zero row keeps the final scalar
     * subquery from returning NULL.
     */
    private void appendTotalRecouvrementCTE(StringBuilder sql, boolean includeRecouvrement) {
        sql.append("total_recouvrement AS (\n");
        if (includeRecouvrement) {
            sql.append("  SELECT COALESCE(SUM(montant_total_recouvrement), 0) AS total_recouvrement\n");
            sql.append("  FROM recouvrement_list\n");
        } else {
            sql.append("  SELECT 0::numeric AS total_recouvrement\n");
        }
        sql.append("),\n\n");
    }

    /** Somme brute des recouvrements (même fenêtre d'exécution que totalTransactions). */
    private void appendTotalRecouvrementCaisseCTE(StringBuilder sql, FinancialStatsRequest request, boolean includeRecouvrement) {
        // Recomputes recouvrement directly from transaction, using the same window, facture and
        // sender conditions as transactions_filtrees_recouvrement and restricted to VENTE; this
        // sum enters en_caisse. The disabled branch yields a single zero row.
        sql.append("total_recouvrement_caisse AS (\n");
        if (includeRecouvrement) {
            String factureConditions = buildRecouvrementFactureConditions(request);
            // buildRecouvrementFactureConditions is called again, so its placeholders appear here
            // too; a named parameter used in several places is bound once.
            sql.append("  SELECT COALESCE(SUM(t.montant), 0) AS total_recouvrement_caisse\n");
            sql.append("  FROM transaction t\n");
            sql.append("  JOIN facture f ON f.id = t.facture_id AND f.delete_at IS NULL\n");
            sql.append("  WHERE t.delete_at IS NULL\n");
            sql.append("    AND t.api_objet_id = :apiObjetId\n");
            sql.append("    AND t.structure_id = :structureId\n");
            sql.append("    AND f.api_objet_id = :apiObjetId\n");
            sql.append("    AND f.structure_id = :structureId\n");
            sql.append("    AND t.create_at BETWEEN :startDate AND :endDate\n");
            sql.append("    AND t.transaction_type = 'VENTE'\n");
            sql.append("    AND t.is_recouvrement IS TRUE\n");
            sql.append(factureConditions).append("\n");
            String senderCondition = buildRecouvrementSenderCondition(request);
            if (!senderCondition.isEmpty()) {
                sql.append(senderCondition);
            }
        } else {
            sql.append("  SELECT 0::numeric AS total_recouvrement_caisse\n");
        }
        sql.append("),\n\n");
    }

    /**
     * Base of all sold-line figures: top-level facture_equipement lines
     * (parent_facture_equipement_id null) of factures_filtrees, with unit prices derived per line.
     * The equipement join is added only when a category or departement condition is present,
     * because those conditions refer to alias e.
     */
    private void appendFeBaseCTE(StringBuilder sql,
                                  String categoryCondition, String departementCondition) {
        boolean needsEquipementJoin = !categoryCondition.isEmpty() || !departementCondition.isEmpty();

        sql.append("fe_base AS MATERIALIZED (\n");
        sql.append("  SELECT\n");
        sql.append("    fe.*,\n");
        sql.append("    stv.tva AS tva_structure,\n");

        // prix_vente_ttc : si costum_prix défini, il inclut déjà la TVA → TTC direct
        sql.append("    CASE\n");
        // Example with prix 100, marge_produit 20 and an effective TVA of 18: marge and TVA are
        // added before multiplying, so TTC = 100 × 1.38 = 138. A line with costum_prix 150 takes
        // 150 as it is.
        sql.append("      WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix\n");
        sql.append("      ELSE COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + COALESCE(fe.tva_vente, stv.tva)) / 100.0)\n");
        sql.append("    END AS prix_vente_ttc,\n");

        // The line's own tva_vente wins; the structure rate from structure_tva is the fallback.
        sql.append("    COALESCE(fe.tva_vente, stv.tva) AS tva_effective,\n");

        // prix_vente_ht : si costum_prix défini, l'extraire de la TVA
        sql.append("    CASE\n");
        sql.append("      WHEN fe.costum_prix IS NOT NULL THEN\n");
        // With costum_prix 150 and TVA 18, the HT price is 150 / 1.18 ≈ 127.12. NULLIF turns a
        // zero divisor, which only a TVA of −100 would give, into NULL instead of a division
        // error.
        sql.append("        fe.costum_prix / NULLIF(1 + COALESCE(fe.tva_vente, stv.tva) / 100.0, 0)\n");
        sql.append("      ELSE\n");
        // Same example without costum_prix: 138 / 1.18 ≈ 116.95.
        sql.append("        COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + COALESCE(fe.tva_vente, stv.tva)) / 100.0)\n");
        sql.append("        / NULLIF(1 + COALESCE(fe.tva_vente, stv.tva) / 100.0, 0)\n");
        sql.append("    END AS prix_vente_ht,\n");

        // marge_unitaire_ht : prix de vente HT - prix d'achat - remise
        sql.append("    CASE\n");
        sql.append("      WHEN fe.costum_prix IS NOT NULL THEN\n");
        sql.append("        fe.costum_prix / NULLIF(1 + COALESCE(fe.tva_vente, stv.tva) / 100.0, 0)\n");
        // Continuing the examples with no remise: 127.12 − 100 gives a unit margin of 27.12 for
        // the custom-price line, and 116.95 − 100 gives 16.95 for the computed-price line.
        sql.append("        - COALESCE(fe.prix, 0) - COALESCE(fe.remise_prix, 0)\n");
        sql.append("      ELSE\n");
        sql.append("        COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + COALESCE(fe.tva_vente, stv.tva)) / 100.0)\n");
        sql.append("        / NULLIF(1 + COALESCE(fe.tva_vente, stv.tva) / 100.0, 0)\n");
        sql.append("        - COALESCE(fe.prix, 0) - COALESCE(fe.remise_prix, 0)\n");
        sql.append("    END AS marge_unitaire_ht\n");
        sql.append("  FROM facture_equipement fe\n");
        sql.append("  JOIN factures_filtrees f ON f.id = fe.facture_id\n");
        if (needsEquipementJoin) {
            sql.append("  LEFT JOIN equipement e ON e.id = fe.equipement_id AND e.delete_at IS NULL\n");
        }
        // CROSS JOIN with the one-row structure_tva attaches the rate to each line; if that CTE is
        // empty, fe_base is empty too.
        sql.append("  CROSS JOIN structure_tva stv\n");
        sql.append("  WHERE fe.delete_at IS NULL\n");
        sql.append("    AND fe.parent_facture_equipement_id IS NULL\n");
        // Lines are also restricted to the structure directly, not only through their facture.
        sql.append("    AND fe.structure_id = :structureId\n");
        // Category and departement strings already start with AND, so they append straight onto
        // the WHERE list.
        if (!categoryCondition.isEmpty()) {
            sql.append("    ").append(categoryCondition).append("\n");
        }
        if (!departementCondition.isEmpty()) {
            sql.append("    ").append(departementCondition).append("\n");
        }
        sql.append("),\n\n");
    }

    /**
     * Sums VENTE transactions per payment type. Recouvrement transactions are excluded from the
     * first branch and, when the flag is on, added back from transactions_filtrees_recouvrement
     * through UNION ALL, so a recouvrement payment is counted once. Example: 800 in cash plus a
     * 200 cash recouvrement gives 1 000 for cash.
     */
    private void appendPayementTypeSummaryCTE(StringBuilder sql, boolean includeRecouvrement) {
        sql.append("payement_type_summary AS (\n");
        sql.append("  SELECT\n");
        sql.append("    t.payement_type,\n");
        sql.append("    COALESCE(SUM(t.montant), 0) AS total\n");
        sql.append("  FROM (\n");
        sql.append("    SELECT t.payement_type, t.montant\n");
        sql.append("    FROM transactions_filtrees t\n");
        sql.append("    WHERE t.transaction_type = 'VENTE'\n");
        // An is_recouvrement value of NULL counts as an ordinary payment.
        sql.append("      AND (t.is_recouvrement IS NULL OR t.is_recouvrement IS FALSE)\n");
        if (includeRecouvrement) {
            sql.append("    UNION ALL\n");
            sql.append("    SELECT t.payement_type, t.montant\n");
            sql.append("    FROM transactions_filtrees_recouvrement t\n");
            sql.append("    WHERE t.transaction_type = 'VENTE'\n");
        }
        sql.append("  ) t\n");
        sql.append("  GROUP BY t.payement_type\n");
        sql.append("),\n\n");
    }

    /** Résumé CA / recette combinées des factures filtrées par prestataire (hors offerts et dégustations). */
    private void appendPrestataireSummaryCTE(StringBuilder sql) {
        // One row per prestataire. Null and empty prestataire_id collapse into the '' group.
        // Chiffre d'affaire sums the factures' montant_total, and recette sums their
        // non-recouvrement VENTE payments, pre-summed per facture so that the join does not repeat
        // facture amounts.
        sql.append("prestataire_summary AS (\n");
        sql.append("  SELECT\n");
        sql.append("    COALESCE(NULLIF(f.prestataire_id, ''), '') AS prestataire_id,\n");
        sql.append("    COALESCE(\n");
        // The display name also falls back to 'Sans prestataire' when the user row is missing or
        // both names are blank.
        sql.append("      NULLIF(TRIM(CONCAT(COALESCE(u.first_name, ''), ' ', COALESCE(u.last_name, ''))), ''),\n");
        sql.append("      'Sans prestataire'\n");
        sql.append("    ) AS prestataire_name,\n");
        sql.append("    COUNT(DISTINCT f.id) AS nbr_factures,\n");
        sql.append("    COALESCE(SUM(f.montant_total), 0) AS chiffre_affaire,\n");
        sql.append("    COALESCE(SUM(COALESCE(tx.recette, 0)), 0) AS recette\n");
        sql.append("  FROM factures_filtrees f\n");
        // NULLIF keeps an empty prestataire id from matching any user.
        sql.append("  LEFT JOIN user_account u ON u.id = NULLIF(f.prestataire_id, '')\n");
        sql.append("  LEFT JOIN (\n");
        sql.append("    SELECT t.facture_id, SUM(t.montant) AS recette\n");
        sql.append("    FROM transactions_filtrees t\n");
        sql.append("    WHERE t.transaction_type = 'VENTE'\n");
        sql.append("      AND (t.is_recouvrement IS NULL OR t.is_recouvrement IS FALSE)\n");
        sql.append("    GROUP BY t.facture_id\n");
        sql.append("  ) tx ON tx.facture_id = f.id\n");
        sql.append("  WHERE f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("  GROUP BY\n");
        sql.append("    COALESCE(NULLIF(f.prestataire_id, ''), ''),\n");
        sql.append("    COALESCE(\n");
        sql.append("      NULLIF(TRIM(CONCAT(COALESCE(u.first_name, ''), ' ', COALESCE(u.last_name, ''))), ''),\n");
        sql.append("      'Sans prestataire'\n");
        sql.append("    )\n");
        // The final json_agg applies its own ORDER BY, so this ordering does not decide the output
        // order.
        sql.append("  ORDER BY chiffre_affaire DESC\n");
        sql.append("),\n\n");
    }

    private void appendTotalVentesCTE(StringBuilder sql) {
        sql.append("total_ventes AS (\n");
        // Chiffre d'affaire sums every facture of factures_filtrees, OFFERT and DEGUSTATION
        // included.
        sql.append("  SELECT COALESCE(SUM(f.montant_total), 0) AS chiffre_daffaire\n");
        sql.append("  FROM factures_filtrees f\n");
        sql.append("),\n\n");
    }

    private void appendRemiseTotalCTE(StringBuilder sql) {
        sql.append("remise_total AS (\n");
        // Sum of the facture-level remise column over the filtered factures.
        sql.append("  SELECT COALESCE(SUM(f.remise), 0) AS remise_total\n");
        sql.append("  FROM factures_filtrees f\n");
        sql.append("),\n\n");
    }

    // ── Ristournes par code promo ─────────────────────────────────────────────
    //
    // Calcule pour chaque code promo le nombre d'utilisations et le montant total
    // de ristourne appliqué, à partir de code_promo_usage.
    //
    // Conditions :
    //   - f.facture_status = 'PAYE'               → ristournes définitivement acquises
    //   - u.reversed_at IS NULL                   → non annulées
    private void appendCodePromoRistournesCTE(StringBuilder sql) {
        // The label columns take the snapshot of the most recent usage: array_agg ordered by
        // applied_at DESC, element [1] in PostgreSQL's 1-based arrays. Grouping is on
        // code_promo_client_id only, so a code whose snapshot text changed still yields one row.
        sql.append("code_promo_ristournes AS (\n");
        sql.append("  SELECT\n");
        sql.append("    u.code_promo_client_id AS code_promo_id,\n");
        sql.append("    (array_agg(u.code_promo_snapshot ORDER BY u.applied_at DESC))[1] AS code_promo,\n");
        sql.append("    (array_agg(u.code_promo_type_snapshot ORDER BY u.applied_at DESC))[1] AS type,\n");
        sql.append("    (array_agg(u.nom_promoteur_snapshot ORDER BY u.applied_at DESC))[1] AS nom_promoteur,\n");
        // COUNT(*) counts usage rows, not distinct factures.
        sql.append("    COUNT(*) AS nombre_utilisations,\n");
        sql.append("    COALESCE(SUM(u.montant_ristourne_applique), 0) AS total_ristournes\n");
        sql.append("  FROM factures_filtrees f\n");
        sql.append("  JOIN code_promo_usage u ON u.facture_id = f.id\n");
        sql.append("  WHERE f.facture_status = 'PAYE'\n");
        sql.append("    AND u.reversed_at IS NULL\n");
        sql.append("    AND u.structure_id = :structureId\n");
        sql.append("  GROUP BY u.code_promo_client_id\n");
        sql.append("),\n\n");
    }

    private void appendImpayesTotalCTE(StringBuilder sql) {
        // Impayés : reste à payer de chaque facture, les transactions étant cumulées sur la chaîne racine
        // (les paiements faits sur une facture remplacée comptent pour sa remplaçante).
        sql.append("impayes_total AS (\n");
        sql.append("  SELECT\n");
        // GREATEST(0, …) keeps an overpaid facture from offsetting others: montant 100 with 130
        // paid contributes 0, not −30. Chain example: facture A replaced by B (montant 120,
        // chaine_racine_id A), with 50 paid on A and 30 on B, gives 120 − 80 = 40.
        sql.append("    COALESCE(SUM(GREATEST(0, f.montant_total - COALESCE(t.somme_transactions, 0))), 0) AS impaye_total\n");
        sql.append("  FROM factures_filtrees f\n");
        sql.append("  LEFT JOIN (\n");
        sql.append("    SELECT COALESCE(fx.chaine_racine_id, fx.id) AS racine, SUM(t.montant) AS somme_transactions\n");
        // Payments here are limited neither to the date window nor to non-recouvrement ones, so
        // any non-deleted VENTE payment of the structure on the chain reduces the balance,
        // whatever its date.
        sql.append("    FROM transaction t\n");
        sql.append("    JOIN facture fx ON fx.id = t.facture_id AND fx.delete_at IS NULL\n");
        sql.append("    WHERE t.delete_at IS NULL\n");
        sql.append("      AND t.structure_id = :structureId\n");
        sql.append("      AND t.api_objet_id = :apiObjetId\n");
        sql.append("      AND t.transaction_type = 'VENTE'\n");
        sql.append("    GROUP BY COALESCE(fx.chaine_racine_id, fx.id)\n");
        sql.append("  ) t ON t.racine = COALESCE(f.chaine_racine_id, f.id)\n");
        sql.append("  WHERE f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("),\n\n");
    }

    private void appendTotalTransactionsCTE(StringBuilder sql) {
        // Non-recouvrement VENTE payments of the window. This is also the first term of en_caisse
        // and the initial recette total.
        sql.append("total_transactions AS (\n");
        sql.append("  SELECT COALESCE(SUM(t.montant), 0) AS total_transactions\n");
        sql.append("  FROM transactions_filtrees t\n");
        sql.append("  WHERE t.transaction_type = 'VENTE'\n");
        sql.append("    AND (t.is_recouvrement IS NULL OR t.is_recouvrement IS FALSE)\n");
        sql.append("),\n\n");
    }

    private void appendTotalRapportVenteCTE(StringBuilder sql, FinancialStatsRequest request) {
        // Sums the sales reports of the window: montant_reel_caisse as versement and
        // montant_hors_machine separately. The optional user filter targets rv.user_id.
        sql.append("total_rapport_vente AS (\n");
        sql.append("  SELECT COALESCE(SUM(rv.montant_reel_caisse), 0) AS total_versement,\n");
        sql.append("         COALESCE(SUM(rv.montant_hors_machine), 0) AS total_hors_machine\n");
        sql.append("  FROM rapport_vente rv\n");
        sql.append("  WHERE rv.delete_at IS NULL\n");
        sql.append("    AND rv.api_objet_id = :apiObjetId\n");
        sql.append("    AND rv.structure_id = :structureId\n");
        sql.append(buildRapportVenteUserCondition(request));
        sql.append("    AND rv.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("),\n\n");
    }

    private void appendReglementHorsIntervalCTE(StringBuilder sql) {
        // Payments received in the window for factures created outside it, excluding OFFERT and
        // DEGUSTATION. This complements transactions_filtrees, which only holds payments on
        // factures of the window.
        sql.append("reglement_hors_intervalle AS (\n");
        sql.append("  SELECT COALESCE(SUM(t.montant), 0) AS reglement\n");
        sql.append("  FROM transaction t\n");
        sql.append("  JOIN facture f2 ON f2.id = t.facture_id\n");
        sql.append("  WHERE t.delete_at IS NULL AND f2.delete_at IS NULL\n");
        sql.append("    AND t.api_objet_id = :apiObjetId AND f2.api_objet_id = :apiObjetId\n");
        sql.append("    AND t.structure_id = :structureId AND f2.structure_id = :structureId\n");
        sql.append("    AND t.transaction_type = 'VENTE'\n");
        sql.append("    AND t.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("    AND NOT (f2.create_at BETWEEN :startDate AND :endDate)\n");
        sql.append("    AND f2.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("),\n\n");
    }

    private void appendDepensesTotalCTE(StringBuilder sql, boolean computeDepenseStats, String depenseUserCondition) {
        // Validated dépenses of the window. Rows whose api_objet_id is null or empty are included
        // alongside the requested one. The disabled branch returns one zero row so that en_caisse
        // and marge_observe can still be computed.
        sql.append("depenses_total AS (\n");
        if (computeDepenseStats) {
            sql.append("  SELECT COALESCE(SUM(d.somme_depense), 0) AS depenses\n");
            sql.append("  FROM depense d\n");
            sql.append("  WHERE d.depense_state = 'VALIDE'\n");
            sql.append("    AND d.delete_at IS NULL\n");
            sql.append("    AND d.structure_id = :structureId\n");
            sql.append("    AND (d.api_objet_id = :apiObjetId OR d.api_objet_id IS NULL OR d.api_objet_id = '')\n");
            sql.append("    AND d.create_at BETWEEN :startDate AND :endDate\n");
            sql.append(depenseUserCondition);
        } else {
            sql.append("  SELECT 0::numeric AS depenses\n");
        }
        sql.append("),\n\n");
    }

    private void appendFondsDeCaisseCTE(StringBuilder sql, String fondCaisseUserCondition) {
        // Fonds de caisse total of the window, used both as its own column and inside en_caisse.
        sql.append("fonds_de_caisse AS (\n");
        sql.append("  SELECT COALESCE(SUM(fc.montant_total), 0) AS fond_de_caisse\n");
        sql.append("  FROM fond_caisse fc\n");
        sql.append("  WHERE fc.delete_at IS NULL\n");
        sql.append("    AND fc.api_objet_id = :apiObjetId\n");
        sql.append("    AND fc.structure_id = :structureId\n");
        sql.append("    AND fc.create_at BETWEEN :startDate AND :endDate\n");
        if (!fondCaisseUserCondition.isEmpty()) sql.append(fondCaisseUserCondition);
        sql.append("),\n\n");
    }

    private void appendStockStatsCTE(StringBuilder sql, boolean computeStockStats, String categoryCondition, String departementCondition) {
        // Current stock valuation from equipement quantities, independent of the date window.
        // Example with qte_restante 10, prix 100, marge 20 and structure TVA 18: stock_amount 1
        // 380, merchandise 1 000, margin 10 × (138 / 1.18 − 100) ≈ 169.49. Unlike fe_base, the
        // structure TVA is used even when a product has its own sale TVA.
        sql.append("stock_stats AS (\n");
        if (computeStockStats) {
            sql.append("  SELECT\n");
            sql.append("    COALESCE(SUM(e.qte_restante * COALESCE(e.prix, 0) * (1 + (COALESCE(e.marge_produit, 0) + stv.tva) / 100.0)), 0) AS stock_amount,\n");
            sql.append("    COALESCE(SUM(e.qte_restante * COALESCE(e.prix, 0)), 0) AS stock_merchandise_amount,\n");
            sql.append("    COALESCE(SUM(e.qte_restante * (\n");
            sql.append("      (COALESCE(e.prix, 0) * (1 + (COALESCE(e.marge_produit, 0) + stv.tva) / 100.0)) / NULLIF(1 + stv.tva / 100.0, 0)\n");
            sql.append("      - COALESCE(e.prix, 0)\n");
            sql.append("    )), 0) AS total_margin,\n");
            // Status buckets: positive and above the alert threshold is normal, positive but at or
            // below the threshold is alert, zero or negative is rupture. A null quantity or
            // threshold makes the comparisons NULL, so that product falls in no bucket while still
            // being counted by nbr_designation.
            sql.append("    COALESCE(SUM(CASE WHEN e.qte_restante > e.qte_alert_stock AND e.qte_restante > 0 THEN 1 ELSE 0 END), 0) AS stock_normal,\n");
            sql.append("    COALESCE(SUM(CASE WHEN e.qte_restante <= e.qte_alert_stock AND e.qte_restante > 0 THEN 1 ELSE 0 END), 0) AS alert_stock,\n");
            sql.append("    COALESCE(SUM(CASE WHEN e.qte_restante <= 0 THEN 1 ELSE 0 END), 0) AS rupture_stock,\n");
            // Negative quantities count as zero articles.
            sql.append("    COALESCE(SUM(GREATEST(0, COALESCE(e.qte_restante, 0))), 0) AS qte_articles,\n");
            sql.append("    COALESCE(COUNT(*), 0) AS nbr_designation\n");
            sql.append("  FROM equipement e\n");
            sql.append("  CROSS JOIN structure_tva stv\n");
            sql.append("  WHERE e.delete_at IS NULL\n");
            sql.append("    AND e.api_objet_id = :apiObjetId\n");
            sql.append("    AND e.structure_id = :structureId\n");
            sql.append("    AND e.equipement_type = 'PRODUIT'\n");
            if (!categoryCondition.isEmpty()) sql.append("    ").append(categoryCondition).append("\n");
            if (!departementCondition.isEmpty()) sql.append("    ").append(departementCondition).append("\n");
        } else {
            sql.append("  SELECT 0::numeric AS stock_amount,\n");
            sql.append("         0::numeric AS stock_merchandise_amount,\n");
            sql.append("         0::numeric AS total_margin,\n");
            sql.append("         0::bigint AS stock_normal,\n");
            sql.append("         0::bigint AS alert_stock,\n");
            sql.append("         0::bigint AS rupture_stock,\n");
            sql.append("         0::numeric AS qte_articles,\n");
            sql.append("         0::bigint AS nbr_designation\n");
        }
        sql.append("),\n\n");
    }

    /**
     * Sparkline variant of stock_stats that replays movements up to endDate: AJOUT adds, RETRAIT
     * subtracts, and other types contribute nothing. The unit purchase price is the movement's
     * prix_achat, with 0 or null falling back to equipement.prix. Example: AJOUT 10 then RETRAIT 4
     * at 100 each gives 6 articles worth 600. Margin and status counts are fixed at 0.
     */
    private void appendStockStatsForSparklinesCTE(StringBuilder sql, boolean computeStockStats, String categoryCondition, String departementCondition) {
        sql.append("stock_stats AS (\n");
        if (computeStockStats) {
            String unitPa = "COALESCE(NULLIF(ms.prix_achat, 0), e.prix, 0)";
            // Sale price derived from the purchase price with marge and structure TVA added, or 0
            // when no positive purchase price is known.
            String unitPv = "CASE WHEN (" + unitPa + ") > 0 THEN (" + unitPa + ") * (1 + (COALESCE(e.marge_produit, 0) + stv.tva) / 100.0) ELSE 0 END";

            sql.append("  SELECT\n");
            sql.append("    COALESCE(SUM(CASE\n");
            sql.append("      WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite * (").append(unitPv).append(")\n");
            sql.append("      WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite * (").append(unitPv).append(")\n");
            sql.append("      ELSE 0 END), 0) AS stock_amount,\n");
            sql.append("    COALESCE(SUM(CASE\n");
            sql.append("      WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite * (").append(unitPa).append(")\n");
            sql.append("      WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite * (").append(unitPa).append(")\n");
            sql.append("      ELSE 0 END), 0) AS stock_merchandise_amount,\n");
            sql.append("    0::numeric AS total_margin,\n");
            sql.append("    0::bigint AS stock_normal,\n");
            sql.append("    0::bigint AS alert_stock,\n");
            sql.append("    0::bigint AS rupture_stock,\n");
            sql.append("    COALESCE(SUM(CASE\n");
            sql.append("      WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite\n");
            sql.append("      WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite\n");
            sql.append("      ELSE 0 END), 0) AS qte_articles,\n");
            // Counts products that have at least one matching movement, not every product of the
            // structure.
            sql.append("    COALESCE(COUNT(DISTINCT e.id), 0) AS nbr_designation\n");
            sql.append("  FROM mouvement_stock ms\n");
            sql.append("  JOIN equipement e ON e.id = ms.equipement_id\n");
            sql.append("  CROSS JOIN structure_tva stv\n");
            sql.append("  WHERE ms.delete_at IS NULL\n");
            sql.append("    AND e.delete_at IS NULL\n");
            sql.append("    AND ms.structure_id = :structureId\n");
            sql.append("    AND e.structure_id = :structureId\n");
            sql.append("    AND e.equipement_type = 'PRODUIT'\n");
            // No lower bound: all movements up to the end date rebuild the stock as it stood at
            // that moment.
            sql.append("    AND ms.create_at <= :endDate\n");
            if (!categoryCondition.isEmpty()) sql.append("    ").append(categoryCondition).append("\n");
            if (!departementCondition.isEmpty()) sql.append("    ").append(departementCondition).append("\n");
        } else {
            sql.append("  SELECT 0::numeric AS stock_amount,\n");
            sql.append("         0::numeric AS stock_merchandise_amount,\n");
            sql.append("         0::numeric AS total_margin,\n");
            sql.append("         0::bigint AS stock_normal,\n");
            sql.append("         0::bigint AS alert_stock,\n");
            sql.append("         0::bigint AS rupture_stock,\n");
            sql.append("         0::numeric AS qte_articles,\n");
            sql.append("         0::bigint AS nbr_designation\n");
        }
        sql.append("),\n\n");
    }

    // marge_theorique : marge_unitaire_ht * qte_selectionne, hors offerts et dégustations
    private void appendMargeTheoriqueCTE(StringBuilder sql) {
        // Theoretical margin: the fe_base unit margin times quantity, excluding OFFERT and
        // DEGUSTATION. With the earlier example, 3 units at 16.95 give 50.85.
        sql.append("marge_theorique AS (\n");
        sql.append("  SELECT COALESCE(SUM(fb.marge_unitaire_ht * fb.qte_selectionne), 0) AS marge_theorique\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("  JOIN factures_filtrees f ON f.id = fb.facture_id\n");
        sql.append("  WHERE f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("),\n\n");
    }

    /**
     * Face value of the OFFERT factures of the window, taken from factures_filtrees.
     */
    private void appendOffertTotalCTE(StringBuilder sql) {
        sql.append("offert_total AS (\n");
        sql.append("  SELECT COALESCE(SUM(f.montant_total), 0) AS offert\n");
        sql.append("  FROM factures_filtrees f WHERE f.facture_status = 'OFFERT'\n");
        sql.append("),\n\n");
    }

    /**
     * Face value of the DEGUSTATION factures of the window, taken from factures_filtrees.
     */
    private void appendDegustationTotalCTE(StringBuilder sql) {
        sql.append("degustation_total AS (\n");
        sql.append("  SELECT COALESCE(SUM(f.montant_total), 0) AS degustation\n");
        sql.append("  FROM factures_filtrees f WHERE f.facture_status = 'DEGUSTATION'\n");
        sql.append("),\n\n");
    }

    // modif_prix : écart entre prix modifié et prix théorique, multiplié par qte_selectionne
    private void appendModifPrixTotalCTE(StringBuilder sql) {
        // Without a custom price, the line contributes remise_prix × quantity; with one, the gap
        // to the computed TTC price minus the remise. Example: costum_prix 150, computed 138,
        // remise 2, quantity 3 gives 450 − 414 − 6 = 30. Lines of every fe_base facture count
        // here, OFFERT and DEGUSTATION included.
        sql.append("modif_prix_total AS (\n");
        sql.append("  SELECT\n");
        sql.append("    COALESCE(SUM(\n");
        sql.append("      CASE\n");
        sql.append("        WHEN fb.costum_prix IS NULL OR fb.costum_prix = 0 THEN\n");
        sql.append("          fb.remise_prix * fb.qte_selectionne\n");
        sql.append("        ELSE\n");
        sql.append("          (fb.costum_prix * fb.qte_selectionne)\n");
        sql.append("          - (COALESCE(fb.prix, 0) * (1 + (COALESCE(fb.marge_produit, 0) + fb.tva_effective) / 100.0) * fb.qte_selectionne)\n");
        sql.append("          - (fb.remise_prix * fb.qte_selectionne)\n");
        sql.append("      END\n");
        sql.append("    ), 0) AS modif_prix\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("),\n\n");
    }

    private void appendTotalHtVenteProduitSortieCTE(StringBuilder sql) {
        // HT sales of the sold lines, excluding OFFERT and DEGUSTATION; this feeds marge_observe
        // and total_vente_produit_sortie.
        sql.append("total_ht_vente_produit_sortie AS (\n");
        sql.append("  SELECT COALESCE(SUM(fb.prix_vente_ht * fb.qte_selectionne), 0) AS total_ht_vente_produit_sortie\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("  JOIN factures_filtrees f ON f.id = fb.facture_id\n");
        sql.append("  WHERE f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("),\n\n");
    }

    private void appendTotalAchatProduitSortieCTE(StringBuilder sql) {
        // Purchase cost of the same lines as prix × quantity; this feeds marge_observe.
        sql.append("total_achat_produit_sortie AS (\n");
        sql.append("  SELECT COALESCE(SUM(fb.prix * fb.qte_selectionne), 0) AS total_achat_produit_sortie\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("  JOIN factures_filtrees f ON f.id = fb.facture_id\n");
        sql.append("  WHERE f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("),\n\n");
    }

    // Pré-agrège les quantités retirées par historique_approv une seule fois.
    // MATERIALIZED → calculé une seule fois, réutilisé partout.
    private void appendRetraitsParApprovCTE(StringBuilder sql) {
        // Total RETRAIT quantity per approvisionnement batch, over all dates and without a
        // structure condition; the péremption CTE uses it to know how much of each batch remains.
        sql.append("retraits_par_approv AS MATERIALIZED (\n");
        sql.append("  SELECT\n");
        sql.append("    mm.historique_approv_id,\n");
        sql.append("    SUM(mm.quantite) AS total_retire\n");
        sql.append("  FROM mouvement_stock mm\n");
        sql.append("  WHERE mm.delete_at IS NULL\n");
        sql.append("    AND mm.mouvement_type = 'RETRAIT'\n");
        sql.append("    AND mm.historique_approv_id IS NOT NULL\n");
        sql.append("  GROUP BY mm.historique_approv_id\n");
        sql.append("),\n\n");
    }

    // stats_peremption_per_equipment : répartit le stock restant de chaque produit entre
    // déjà périmé, en cours de péremption et encore bon, à partir des approvisionnements
    // (perime_at comparé en date via (ha.perime_at)::date).
    private void appendStatsPeremptionPerEquipmentCTE(StringBuilder sql, boolean computePeremptionStats, String categoryCondition, String departementCondition) {
        // Splits each product's current stock q (negative treated as 0) into three parts. Stock
        // not covered by undated batches is attributed first to expired batches, then to batches
        // expiring within alert_peremption days, and the rest counts as good. Example: q 50,
        // sum_null 10, sum_exp 15, sum_enc 30 gives 15 déjà périmé, min(25, 30) = 25 en cours, and
        // 50 − 15 − 25 = 10 encore bon.
        sql.append("stats_peremption_per_equipment AS (\n");
        if (computePeremptionStats) {
            sql.append("  SELECT\n");
            sql.append("    s.equipement_id,\n");
            sql.append("    LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp) AS deja_perime,\n");
            sql.append("    LEAST(\n");
            sql.append("      GREATEST(0, GREATEST(0, s.q - s.sum_null) - LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp)),\n");
            sql.append("      s.sum_enc\n");
            sql.append("    ) AS encour_de_permemtion,\n");
            sql.append("    GREATEST(\n");
            sql.append("      0,\n");
            sql.append("      s.q\n");
            sql.append("      - LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp)\n");
            sql.append("      - LEAST(\n");
            sql.append("          GREATEST(0, GREATEST(0, s.q - s.sum_null) - LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp)),\n");
            sql.append("          s.sum_enc\n");
            sql.append("        )\n");
            sql.append("    ) AS encor_bien\n");
            sql.append("  FROM (\n");
            sql.append("    SELECT\n");
            sql.append("      e.id AS equipement_id,\n");
            sql.append("      GREATEST(0, COALESCE(e.qte_restante, 0)) AS q,\n");

            // sum_exp : périmé à date <= auj., stock PHYSIQUE restant (quantité entrée - retirée via approv)
            sql.append("      COALESCE(SUM(\n");
            sql.append("        CASE\n");
            sql.append("          WHEN ha.perime_at IS NOT NULL AND (ha.perime_at)::date <= CURRENT_DATE\n");
            // Each batch contributes its entered quantity minus what has been withdrawn from it,
            // floored at zero: 20 entered and 5 withdrawn leaves 15.
            sql.append("          THEN GREATEST(0, GREATEST(0, COALESCE(ha.quantity_modifier, 0)) - COALESCE(rpa_exp.total_retire, 0))\n");
            sql.append("          ELSE 0\n");
            sql.append("        END\n");
            sql.append("      ), 0) AS sum_exp,\n");

            // sum_enc : périmé à date > auj. ET <= auj. + alert_peremption — même logique
            sql.append("      COALESCE(SUM(\n");
            sql.append("        CASE\n");
            sql.append("          WHEN ha.perime_at IS NOT NULL\n");
            sql.append("            AND (ha.perime_at)::date > CURRENT_DATE\n");
            // The window is (today, today + alert_peremption]. A null alert_peremption makes it
            // empty, so no batch of that product is counted as en cours.
            sql.append("            AND (ha.perime_at)::date <= CURRENT_DATE + COALESCE(e.alert_peremption, 0)\n");
            sql.append("          THEN GREATEST(0, GREATEST(0, COALESCE(ha.quantity_modifier, 0)) - COALESCE(rpa_enc.total_retire, 0))\n");
            sql.append("          ELSE 0\n");
            sql.append("        END\n");
            sql.append("      ), 0) AS sum_enc,\n");

            // sum_null : perime_at IS NULL — même logique
            sql.append("      COALESCE(SUM(\n");
            sql.append("        CASE\n");
            sql.append("          WHEN ha.perime_at IS NULL\n");
            sql.append("          THEN GREATEST(0, GREATEST(0, COALESCE(ha.quantity_modifier, 0)) - COALESCE(rpa_null.total_retire, 0))\n");
            sql.append("          ELSE 0\n");
            sql.append("        END\n");
            sql.append("      ), 0) AS sum_null\n");

            sql.append("    FROM equipement e\n");
            sql.append("    LEFT JOIN historique_approv ha\n");
            sql.append("      ON ha.equipement_id = e.id\n");
            sql.append("      AND ha.structure_id = e.structure_id\n");
            // LEFT JOIN, so a product without batches still appears, with all sums at 0, which
            // places its whole stock in encor_bien.
            sql.append("      AND ha.api_objet_id = :apiObjetId\n");
            sql.append("      AND ha.delete_at IS NULL\n");
            // 3 LEFT JOINs vers le CTE pré-agrégé retraits_par_approv
            sql.append("    LEFT JOIN retraits_par_approv rpa_exp  ON rpa_exp.historique_approv_id  = ha.id\n");
            sql.append("    LEFT JOIN retraits_par_approv rpa_enc  ON rpa_enc.historique_approv_id  = ha.id\n");
            sql.append("    LEFT JOIN retraits_par_approv rpa_null ON rpa_null.historique_approv_id = ha.id\n");
            sql.append("    WHERE e.delete_at IS NULL\n");
            sql.append("      AND e.api_objet_id = :apiObjetId\n");
            sql.append("      AND e.structure_id = :structureId\n");
            sql.append("      AND e.equipement_type = 'PRODUIT'\n");
            if (!categoryCondition.isEmpty()) sql.append("      ").append(categoryCondition).append("\n");
            if (!departementCondition.isEmpty()) sql.append("      ").append(departementCondition).append("\n");
            // Grouping also by qte_restante and alert_peremption lets these columns be read
            // outside aggregates.
            sql.append("    GROUP BY e.id, e.qte_restante, e.alert_peremption\n");
            sql.append("  ) s\n");
        } else {
            // Disabled shape: no rows, and in that case stats_peremption emits constants instead
            // of reading it.
            sql.append("  SELECT 0::numeric AS equipement_id, 0::numeric AS deja_perime,\n");
            sql.append("         0::numeric AS encour_de_permemtion, 0::numeric AS encor_bien\n");
            sql.append("  WHERE FALSE\n");
        }
        sql.append("),\n\n");
    }

    /**
     * Totals the per-product split. The disabled branch returns one zero row, so the three final
     * columns read 0 rather than NULL.
     */
    private void appendStatsPeremptionCTE(StringBuilder sql, boolean computePeremptionStats) {
        sql.append("stats_peremption AS (\n");
        if (computePeremptionStats) {
            sql.append("  SELECT\n");
            sql.append("    COALESCE(SUM(deja_perime), 0) AS deja_perime,\n");
            sql.append("    COALESCE(SUM(encour_de_permemtion), 0) AS encour_de_permemtion,\n");
            sql.append("    COALESCE(SUM(encor_bien), 0) AS encor_bien\n");
            sql.append("  FROM stats_peremption_per_equipment\n");
        } else {
            sql.append("  SELECT 0::numeric AS deja_perime,\n");
            sql.append("         0::numeric AS encour_de_permemtion,\n");
            sql.append("         0::numeric AS encor_bien\n");
        }
        sql.append("),\n\n");
    }

    /**
     * The five most recent sales reports created in the window, exposed as JSON objects in
     * derniers_rapports.
     */
    private void appendDernierRapportVenteCTE(StringBuilder sql) {
        sql.append("dernier_rapport_vente AS (\n");
        sql.append("  SELECT rv.id, rv.date_ouverture_caisse, rv.date_fermeture_caisse,\n");
        sql.append("         rv.montant_reel_caisse, rv.montant_caisse, rv.file_url\n");
        sql.append("  FROM rapport_vente rv\n");
        sql.append("  WHERE rv.delete_at IS NULL\n");
        sql.append("    AND rv.api_objet_id = :apiObjetId\n");
        sql.append("    AND rv.structure_id = :structureId\n");
        sql.append("    AND rv.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("  ORDER BY rv.create_at DESC\n");
        sql.append("  LIMIT 5\n");
        sql.append("),\n\n");
    }

    // ── Agrégation « Quantité » : pour une BOISSON dont l'équipement a un volume en litres,
    //    on compte des bouteilles : qte_selectionne * volume du shot dont le prix correspond
    //    au costum_prix de la ligne (sinon volume bouteille), divisé par le volume bouteille.
    //    Sinon on garde fe_base.qte_selectionne tel quel. ──
    private String stockQuantitySum() {
        // Bottle-equivalent quantity. Example: a 0.75 L bottle, a shot entry with prix 2000 and
        // volumeLitres 0.05, a line with costum_prix 2000 and quantity 6 gives 6 × 0.05 / 0.75 =
        // 0.4 bottle. Prices within 0.009 count as equal. When no shot matches, or costum_prix is
        // null (compared as −1), the bottle volume is used and the ratio is 1. Only non-negative
        // decimals are cast, and text not shaped like [...] is read as an empty array.
        return "SUM(CASE\n"
                + "  WHEN COALESCE(e.equipement_type, fb.equipement_type) = 'BOISSON'\n"
                + "       AND COALESCE(e.boisson_volume_litres, 0) > 0\n"
                + "  THEN fb.qte_selectionne * COALESCE((\n"
                + "    SELECT CASE\n"
                + "      WHEN (s->>'volumeLitres') ~ '^[0-9]+([.][0-9]+)?$' THEN (s->>'volumeLitres')::numeric\n"
                + "      ELSE NULL END\n"
                + "    FROM jsonb_array_elements(\n"
                + "      CASE WHEN e.boisson_shots_json IS NOT NULL AND btrim(e.boisson_shots_json) LIKE '[%]'\n"
                + "      THEN e.boisson_shots_json::jsonb ELSE '[]'::jsonb END\n"
                + "    ) s\n"
                + "    WHERE (s->>'prix') ~ '^[0-9]+([.][0-9]+)?$'\n"
                + "      AND ABS((s->>'prix')::numeric - COALESCE(fb.costum_prix, -1)) < 0.009\n"
                + "    LIMIT 1\n"
                + "  ), e.boisson_volume_litres) / NULLIF(e.boisson_volume_litres, 0)\n"
                + "  ELSE fb.qte_selectionne\n"
                + "END)";
    }

    // ── Nom d'article avec déclinaison ────────────────────────────────────────
    // Nom parent + suffixe de déclinaison (equipement_declinaison d), dont le
    // séparateur " · " est remplacé par "-".
    private String nomAvecDeclinaison(String ligne) {
        // Deux sources possibles du suffixe :
        //  1) d.libelle (catalogue) — préféré.
        //  2) sinon, si le nom de la ligne commence par le nom parent, on en extrait le suffixe.
        // On convertit toujours " · " → "-". Fallback sur le parent.
        return ("CASE\n"
                + "  WHEN NULLIF(btrim(d.libelle), '') IS NOT NULL THEN\n"
                + "    TRIM(CONCAT(\n"
                + "      COALESCE(NULLIF(btrim(e.name), ''), ''),\n"
                + "      ' ',\n"
                + "      REPLACE(REPLACE(btrim(d.libelle), ' \u00b7 ', '-'), '\u00b7', '-')\n"
                + "    ))\n"
                + "  WHEN NULLIF(btrim(e.name), '') IS NOT NULL\n"
                + "       AND length(btrim(%1$s.name)) > length(btrim(e.name))\n"
                + "       AND btrim(%1$s.name) ILIKE btrim(e.name) || '%%' THEN\n"
                + "    TRIM(CONCAT(\n"
                + "      btrim(e.name),\n"
                + "      ' ',\n"
                + "      REPLACE(\n"
                + "        regexp_replace(\n"
                + "          substring(btrim(%1$s.name) from length(btrim(e.name)) + 1),\n"
                + "          '^[[:space:]\u00b7-]+',\n"
                + "          ''\n"
                + "        ),\n"
                + "        ' \u00b7 ',\n"
                + "        '-'\n"
                + "      )\n"
                + "    ))\n"
                + "  ELSE COALESCE(e.name, %1$s.name)\n"
                + "END").formatted(ligne);
    }

    // LEFT JOIN sur la déclinaison d'une ligne, filtrée delete_at.
    // NULL si pas de déclinaison → tombe sur le nom parent.
    private String joinDeclinaison(String ligne) {
        // Declinaison labels come from equipement_declinaison, joined on the line's
        // declinaison_id. A deleted or missing declinaison leaves the d columns NULL, and the
        // naming CASE then moves on to its other branches.
        return "  LEFT JOIN equipement_declinaison d ON d.id = " + ligne + ".declinaison_id AND d.delete_at IS NULL\n";
    }

    /**
     * Shared SELECT for the top-five CTEs: one row per equipement and declinaison taken from
     * fe_base, with TTC and HT totals, margin, realised unit price and average custom price.
     * addOrderByQuantite or addOrderByMarge adds the matching ORDER BY with LIMIT 5; with neither,
     * all rows are ordered by category.
     */
    private String buildProduitSelectFromFeBase(boolean addOrderByQuantite, boolean addOrderByMarge) {
        StringBuilder s = new StringBuilder();
        s.append("  SELECT\n");
        s.append("    fb.equipement_id AS equipement_id,\n");
        // Constant empty facture_id and facture_ref give every product row the keys that
        // parseJsonToProduitStatsList reads.
        s.append("    '' AS facture_id,\n");
        s.append("    COALESCE(e.code_bar, fb.code_bar) AS reference_produit,\n");
        s.append("    ").append(nomAvecDeclinaison("fb")).append(" AS nom,\n");
        s.append("    COALESCE(e.category, fb.category) AS categorie,\n");
        s.append("    COALESCE(e.fourniseur_id, fb.fourniseur_id) AS fourniseur,\n");
        s.append("    COUNT(DISTINCT fb.facture_id) AS nbr_vente,\n");
        // Quantité (bouteilles pour une boisson à volume ; unités sinon) — voir stockQuantitySum.
        s.append("    ").append(stockQuantitySum()).append(" AS nbre_article_vendu,\n");
        // Both columns hold the same bottle-equivalent sum; quantite is the one used for ordering.
        s.append("    ").append(stockQuantitySum()).append(" AS quantite,\n");
        s.append("    SUM(fb.prix_vente_ttc * fb.qte_selectionne) AS prix_total,\n");
        s.append("    SUM(fb.prix_vente_ht  * fb.qte_selectionne) AS prix_total_ht,\n");
        // MAX picks one rate when the lines of the group were sold with different TVA rates.
        s.append("    COALESCE(MAX(fb.tva_effective), 0) AS tva_vente,\n");
        s.append("    SUM(fb.marge_unitaire_ht * fb.qte_selectionne) AS marge_total,\n");
        // Weighted realised price: 3 units at 138 and 1 at 150 give (414 + 150) / 4 = 141. NULLIF
        // returns NULL instead of dividing by a zero quantity.
        s.append("    SUM(fb.prix_vente_ttc * fb.qte_selectionne) / NULLIF(SUM(fb.qte_selectionne), 0) AS prix_u_reel,\n");
        // AVG skips NULLs, so lines without a custom price do not pull the average down.
        s.append("    AVG(fb.costum_prix) AS prix_u_theorique,\n");
        s.append("    COALESCE(e.equipement_type, fb.equipement_type) AS equipement_type,\n");
        // nombre livré (offerts) ; la dégustation n'est pas calculée ici.
        s.append("    SUM(COALESCE(fb.nombre_livree, 0)) AS nbr_offert,\n");
        s.append("    0.0 AS nbr_degustation,\n");
        s.append("    '' AS facture_ref\n");
        s.append("  FROM fe_base fb\n");
        // LEFT JOIN, so a missing or deleted equipement falls back to the line's own snapshot
        // fields through the COALESCEs.
        s.append("  LEFT JOIN equipement e ON e.id = fb.equipement_id AND e.delete_at IS NULL\n");
        s.append(joinDeclinaison("fb"));
        s.append("  GROUP BY\n");
        s.append("    fb.equipement_id,\n");
        // déclinaison : même parent + déclinaisons différentes = lignes séparées.
        s.append("    fb.declinaison_id,\n");
        s.append("    d.libelle,\n");
        s.append("    e.code_bar, fb.code_bar,\n");
        s.append("    e.name, fb.name,\n");
        s.append("    e.category, fb.category,\n");
        s.append("    e.fourniseur_id, fb.fourniseur_id,\n");
        s.append("    e.equipement_type, fb.equipement_type\n");
        if (addOrderByQuantite) {
            s.append("  ORDER BY quantite DESC\n");
            s.append("  LIMIT 5\n");
        } else if (addOrderByMarge) {
            s.append("  ORDER BY marge_total DESC\n");
            s.append("  LIMIT 5\n");
        } else {
            s.append("  ORDER BY COALESCE(e.category, fb.category)\n");
        }
        return s.toString();
    }

    /**
     * Typed zero-row SELECT with the product columns. withTvaVente keeps tva_vente for the
     * top-five CTEs and omits it for produit_stats, matching each CTE's enabled shape.
     */
    private String buildEmptyProduitSelect(boolean withTvaVente) {
        StringBuilder s = new StringBuilder();
        s.append("  SELECT NULL::text AS equipement_id, NULL::text AS facture_id, NULL::text AS reference_produit,\n");
        s.append("         NULL::text AS nom, NULL::text AS categorie, NULL::text AS fourniseur, 0::bigint AS nbr_vente,\n");
        s.append("         0::numeric AS nbre_article_vendu, 0::numeric AS quantite, 0::numeric AS prix_total,\n");
        s.append("         0::numeric AS prix_total_ht,");
        if (withTvaVente) s.append(" 0::numeric AS tva_vente,");
        s.append(" 0::numeric AS marge_total,\n");
        s.append("         0::numeric AS prix_u_reel, 0::numeric AS prix_u_theorique, NULL::text AS equipement_type,\n");
        s.append("         0::numeric AS nbr_offert, 0::numeric AS nbr_degustation, ''::text AS facture_ref WHERE FALSE\n");
        return s.toString();
    }

    /**
     * Top five products by bottle-equivalent quantity, or no rows when product stats are off.
     */
    private void appendProduitsPlusVendusCTE(StringBuilder sql, boolean computeProductStats) {
        sql.append("produits_plus_vendus AS (\n");
        if (computeProductStats) sql.append(buildProduitSelectFromFeBase(true, false));
        else sql.append(buildEmptyProduitSelect(true));
        sql.append("),\n\n");
    }

    /**
     * Top five products by total HT margin, or no rows when product stats are off.
     */
    private void appendProduitsPlusRentablesCTE(StringBuilder sql, boolean computeProductStats) {
        sql.append("produits_plus_rentables AS (\n");
        if (computeProductStats) sql.append(buildProduitSelectFromFeBase(false, true));
        else sql.append(buildEmptyProduitSelect(true));
        sql.append("),\n\n");
    }

    /**
     * Full product list. Unlike the top-five select it also groups by prix_vente_ttc, so the same
     * product sold at two prices yields two rows, and it has no tva_vente column. The mapping
     * keeps this list only when includeFactureEquipements is TRUE.
     */
    private void appendProduitStatsCTE(StringBuilder sql, boolean computeProductStats) {
        sql.append("produit_stats AS (\n");
        if (computeProductStats) {
            sql.append("  SELECT\n");
            sql.append("    fb.equipement_id AS equipement_id,\n");
            sql.append("    '' AS facture_id,\n");
            sql.append("    COALESCE(e.code_bar, fb.code_bar) AS reference_produit,\n");
            sql.append("    ").append(nomAvecDeclinaison("fb")).append(" AS nom,\n");
            sql.append("    COALESCE(e.category, fb.category) AS categorie,\n");
            sql.append("    COALESCE(e.fourniseur_id, fb.fourniseur_id) AS fourniseur,\n");
            sql.append("    COUNT(DISTINCT fb.facture_id) AS nbr_vente,\n");
            // Quantité (bouteilles pour une boisson à volume ; unités sinon) — voir stockQuantitySum.
            sql.append("    ").append(stockQuantitySum()).append(" AS nbre_article_vendu,\n");
            sql.append("    ").append(stockQuantitySum()).append(" AS quantite,\n");
            sql.append("    SUM(fb.prix_vente_ttc * fb.qte_selectionne) AS prix_total,\n");
            sql.append("    SUM(fb.prix_vente_ht  * fb.qte_selectionne) AS prix_total_ht,\n");
            sql.append("    SUM(fb.marge_unitaire_ht * fb.qte_selectionne) AS marge_total,\n");
            sql.append("    SUM(fb.prix_vente_ttc * fb.qte_selectionne) / NULLIF(SUM(fb.qte_selectionne), 0) AS prix_u_reel,\n");
            sql.append("    AVG(fb.costum_prix) AS prix_u_theorique,\n");
            sql.append("    COALESCE(e.equipement_type, fb.equipement_type) AS equipement_type,\n");
            // nombre livré (offerts) ; la dégustation n'est pas calculée ici.
            sql.append("    SUM(COALESCE(fb.nombre_livree, 0)) AS nbr_offert,\n");
            sql.append("    0.0 AS nbr_degustation,\n");
            sql.append("    '' AS facture_ref\n");
            sql.append("  FROM fe_base fb\n");
            sql.append("  LEFT JOIN equipement e ON e.id = fb.equipement_id AND e.delete_at IS NULL\n");
            sql.append(joinDeclinaison("fb"));
            sql.append("  GROUP BY\n");
            sql.append("    fb.equipement_id,\n");
            // déclinaison : même parent + déclinaisons différentes = lignes séparées.
            sql.append("    fb.declinaison_id,\n");
            sql.append("    d.libelle,\n");
            sql.append("    e.code_bar, fb.code_bar,\n");
            sql.append("    e.name, fb.name,\n");
            sql.append("    e.category, fb.category,\n");
            sql.append("    e.fourniseur_id, fb.fourniseur_id,\n");
            sql.append("    e.equipement_type, fb.equipement_type,\n");
            sql.append("    fb.prix_vente_ttc\n");
            sql.append("  ORDER BY COALESCE(e.category, fb.category)\n");
        } else {
            sql.append(buildEmptyProduitSelect(false));
        }
        sql.append("),\n\n");
    }

    // =========================================================================
    // SPARKLINES
    // =========================================================================

    private void addSparklineAndChangesCTEs(StringBuilder sql, FinancialStatsRequest request, String depenseUserCondition) {
        // params holds the window, the structure and the granularity: a date difference of at most
        // 1 day gives 'hour', at most 7 'day', at most 60 'week', at most 730 'month', and
        // anything longer 'year'. A 30-day range is therefore 'week'. Both bounds are cast to
        // timestamptz for the sparkline and change comparisons.
        boolean computeSparklineStats = isEnabled(request.getComputeSparklineStats());
        boolean computeChangesStats = isEnabled(request.getComputeChangesStats());

        sql.append("params AS (\n");
        sql.append("  SELECT\n");
        sql.append("    CAST(:startDate AS TIMESTAMPTZ) AS start_date,\n");
        sql.append("    CAST(:endDate   AS TIMESTAMPTZ) AS end_date,\n");
        sql.append("    :structureId AS structure_id,\n");
        sql.append("    CASE\n");
        // The difference is counted in whole days after casting both bounds to date, so a range
        // within a single day gives 0 and therefore 'hour'.
        sql.append("      WHEN (CAST(:endDate AS date) - CAST(:startDate AS date)) <= 1   THEN 'hour'\n");
        sql.append("      WHEN (CAST(:endDate AS date) - CAST(:startDate AS date)) <= 7   THEN 'day'\n");
        sql.append("      WHEN (CAST(:endDate AS date) - CAST(:startDate AS date)) <= 60  THEN 'week'\n");
        sql.append("      WHEN (CAST(:endDate AS date) - CAST(:startDate AS date)) <= 730 THEN 'month'\n");
        sql.append("      ELSE 'year'\n");
        sql.append("    END AS period_type\n");
        sql.append("),\n\n");

        // generate_series includes both ends, so hour gives 24 indexes (0–23), day 7, week 8,
        // month 12 and year 5; expected_points reports this count.
        sql.append("periods AS (\n");
        sql.append("  SELECT generate_series(\n");
        sql.append("    0,\n");
        sql.append("    CASE\n");
        sql.append("      WHEN (SELECT period_type FROM params) = 'hour'  THEN 23\n");
        sql.append("      WHEN (SELECT period_type FROM params) = 'day'   THEN 6\n");
        sql.append("      WHEN (SELECT period_type FROM params) = 'week'  THEN 7\n");
        sql.append("      WHEN (SELECT period_type FROM params) = 'month' THEN 11\n");
        sql.append("      ELSE 4\n");
        sql.append("    END\n");
        sql.append("  )::INTEGER AS period_index\n");
        sql.append("),\n\n");

        // factures_grouped is emitted even when sparklines are off; only the enabled recette
        // sparkline reads it.
        appendFacturesGroupedCTE(sql);

        if (computeSparklineStats) {
            appendSparklineCTEs(sql, depenseUserCondition);
        } else {
            appendDisabledSparklineCTEs(sql);
        }

        if (computeChangesStats) {
            addChangesCTEs(sql, depenseUserCondition);
        } else {
            appendDisabledChangesCTE(sql);
        }
    }

    /**
     * Recette per period: sums montant_total of non-deleted, non-replaced factures read straight
     * from facture, so request filters such as client, search or status do not narrow it, and
     * OFFERT or DEGUSTATION amounts are included.
     */
    private void appendFacturesGroupedCTE(StringBuilder sql) {
        sql.append("factures_grouped AS (\n");
        sql.append("  SELECT\n");
        sql.append("    ").append(periodKeyExpr("f.create_at")).append(" AS period_key,\n");
        sql.append("    SUM(f.montant_total)          AS total_recettes,\n");
        sql.append("    COUNT(*)                      AS nombre_ventes,\n");
        // COUNT(DISTINCT client_id) ignores factures without a client.
        sql.append("    COUNT(DISTINCT f.client_id)   AS nombre_clients\n");
        sql.append("  FROM facture f\n");
        sql.append("  WHERE f.delete_at IS NULL\n");
        sql.append("    AND f.remplacee_par_facture_id IS NULL\n");
        sql.append("    AND f.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("    AND f.api_objet_id = :apiObjetId\n");
        sql.append("    AND f.create_at BETWEEN (SELECT start_date FROM params) AND (SELECT end_date FROM params)\n");
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");
    }

    /**
     * Keys must fall into the period_index range 0..N to show up on a sparkline, because the
     * normalized CTEs LEFT JOIN on equality. Hours give 0–23, month gives 0–11, and year gives the
     * offset from the start year. For day, the key is the number of days since the start date,
     * and for week the number of whole weeks since the start date.
     */
    private String periodKeyExpr(String col) {
        // Example for 'week': a record 20 days after the start date falls in 20 / 7 = 2, since the
        // day difference is an integer and the division truncates. For 'month' the key is the
        // calendar month, so March gives 2 whatever the start month is.
        return "CASE\n"
                + "      WHEN (SELECT period_type FROM params) = 'hour'  THEN EXTRACT(HOUR  FROM " + col + ")::INTEGER\n"
                + "      WHEN (SELECT period_type FROM params) = 'day'   THEN (CAST(" + col + " AS date) - CAST((SELECT start_date FROM params) AS date))::INTEGER\n"
                + "      WHEN (SELECT period_type FROM params) = 'week'  THEN ((CAST(" + col + " AS date) - CAST((SELECT start_date FROM params) AS date)) / 7)::INTEGER\n"
                + "      WHEN (SELECT period_type FROM params) = 'month' THEN (EXTRACT(MONTH FROM " + col + ") - 1)::INTEGER\n"
                + "      ELSE (EXTRACT(YEAR FROM " + col + ") - EXTRACT(YEAR FROM (SELECT start_date FROM params)))::INTEGER\n"
                + "    END";
    }

    /**
     * Grouped series read by appendNormalized: stock additions excluding the 'rectificative'
     * reason, non-deleted dépenses of the structure in any state, sold-line margin, and
     * per-facture unpaid balance. Each is keyed by periodKeyExpr.
     */
    private void appendSparklineCTEs(StringBuilder sql, String depenseUserCondition) {
        // stock AJOUT uniquement
        sql.append("stock_sparkline_grouped AS (\n");
        sql.append("  SELECT ").append(periodKeyExpr("ms.create_at")).append(" AS period_key,\n");
        sql.append("         SUM(ms.quantite) AS total_qte_ajoute\n");
        sql.append("  FROM mouvement_stock ms\n");
        sql.append("  WHERE ms.delete_at IS NULL\n");
        sql.append("    AND ms.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("    AND ms.create_at BETWEEN (SELECT start_date FROM params) AND (SELECT end_date FROM params)\n");
        sql.append("    AND ms.mouvement_type = 'AJOUT'\n");
        // COALESCE lets movements without a reason type pass, since a NULL compared with <>
        // 'rectificative' would otherwise be NULL and exclude them.
        sql.append("    AND COALESCE(ms.mouvement_raison_type, '') <> 'rectificative'\n");
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");

        sql.append("depense_sparkline_grouped AS (\n");
        sql.append("  SELECT ").append(periodKeyExpr("d.create_at")).append(" AS period_key,\n");
        sql.append("         SUM(d.somme_depense) AS total_depense\n");
        sql.append("  FROM depense d\n");
        sql.append("  WHERE d.delete_at IS NULL\n");
        sql.append("    AND d.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("    AND d.create_at BETWEEN (SELECT start_date FROM params) AND (SELECT end_date FROM params)\n");
        // Same user filter as depenses_total: either a needed_by_account_id IN (:depenseUserIds)
        // clause or nothing.
        sql.append(depenseUserCondition);
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");

        // Marge sparkline — utilise marge_unitaire_ht * qte_selectionne
        sql.append("marge_sparkline_grouped AS (\n");
        sql.append("  SELECT ").append(periodKeyExpr("f.create_at")).append(" AS period_key,\n");
        sql.append("         SUM(fb.marge_unitaire_ht * fb.qte_selectionne) AS total_marge\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("  JOIN factures_filtrees f ON f.id = fb.facture_id\n");
        sql.append("  WHERE f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("    AND f.create_at BETWEEN (SELECT start_date FROM params) AND (SELECT end_date FROM params)\n");
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");

        sql.append("impaye_sparkline_grouped AS (\n");
        sql.append("  SELECT ").append(periodKeyExpr("f.create_at")).append(" AS period_key,\n");
        // Same chain-based unpaid rule as impayes_total, split by the facture's creation period.
        sql.append("         SUM(GREATEST(0, f.montant_total - COALESCE(t.somme_transactions, 0))) AS total_impaye\n");
        sql.append("  FROM factures_filtrees f\n");
        sql.append("  LEFT JOIN (\n");
        sql.append("    SELECT COALESCE(fx.chaine_racine_id, fx.id) AS racine, SUM(t.montant) AS somme_transactions\n");
        sql.append("    FROM transaction t\n");
        sql.append("    JOIN facture fx ON fx.id = t.facture_id AND fx.delete_at IS NULL\n");
        sql.append("    WHERE t.delete_at IS NULL\n");
        sql.append("      AND t.structure_id = :structureId\n");
        sql.append("      AND t.api_objet_id = :apiObjetId\n");
        sql.append("      AND t.transaction_type = 'VENTE'\n");
        sql.append("    GROUP BY COALESCE(fx.chaine_racine_id, fx.id)\n");
        sql.append("  ) t ON t.racine = COALESCE(f.chaine_racine_id, f.id)\n");
        sql.append("  WHERE f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("    AND f.create_at BETWEEN (SELECT start_date FROM params) AND (SELECT end_date FROM params)\n");
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");

        appendNormalizedSparklineCTEs(sql);
    }

    /**
     * Five normalized series, one per card; their CTE names are the ones the final SELECT reads.
     */
    private void appendNormalizedSparklineCTEs(StringBuilder sql) {
        appendNormalized(sql, "sparkline_stock_normalized",   "stock_sparkline_grouped",   "total_qte_ajoute", "ssg");
        appendNormalized(sql, "sparkline_recette_normalized", "factures_grouped",          "total_recettes",   "fg");
        appendNormalized(sql, "sparkline_depense_normalized", "depense_sparkline_grouped", "total_depense",    "dsg");
        appendNormalized(sql, "sparkline_marge_normalized",   "marge_sparkline_grouped",   "total_marge",      "msg");
        appendNormalized(sql, "sparkline_impaye_normalized",  "impaye_sparkline_grouped",  "total_impaye",     "isg");
    }

    /**
     * Scales one grouped series to 0–100 against its own maximum: a period value of 100 with a
     * maximum of 400 gives 25. Periods without data join to NULL and count as 0, and if the
     * maximum is not positive every point is 0. Keys outside the period_index range are dropped by
     * the LEFT JOIN from periods but still take part in the maximum.
     */
    private void appendNormalized(StringBuilder sql, String cteName, String sourceCte, String valueCol, String alias) {
        sql.append(cteName).append(" AS (\n");
        sql.append("  SELECT\n");
        sql.append("    p.period_index,\n");
        sql.append("    CASE\n");
        sql.append("      WHEN (SELECT COALESCE(MAX(").append(valueCol).append("), 0) FROM ").append(sourceCte).append(") > 0\n");
        sql.append("      THEN ROUND((COALESCE(").append(alias).append(".").append(valueCol)
                .append(", 0)::numeric / NULLIF((SELECT MAX(").append(valueCol).append(") FROM ").append(sourceCte)
                .append("), 0)) * 100)\n");
        sql.append("      ELSE 0\n");
        sql.append("    END::int AS normalized_value\n");
        sql.append("  FROM periods p\n");
        sql.append("  LEFT JOIN ").append(sourceCte).append(" ").append(alias)
                .append(" ON ").append(alias).append(".period_key = p.period_index\n");
        sql.append("  ORDER BY p.period_index\n");
        sql.append("),\n\n");
    }

    /**
     * Disabled series keep one zero point per period, so the arrays still have expected_points
     * entries.
     */
    private void appendDisabledSparklineCTEs(StringBuilder sql) {
        for (String name : new String[]{
                "sparkline_stock_normalized", "sparkline_recette_normalized",
                "sparkline_depense_normalized", "sparkline_marge_normalized",
                "sparkline_impaye_normalized"
        }) {
            sql.append(name).append(" AS (\n");
            sql.append("  SELECT p.period_index, 0::int AS normalized_value FROM periods p ORDER BY p.period_index\n");
            sql.append("),\n\n");
        }
    }

    /**
     * Single row of zeros, so the final change columns read 0 rather than NULL.
     */
    private void appendDisabledChangesCTE(StringBuilder sql) {
        sql.append("changes_calculated AS (\n");
        sql.append("  SELECT 0::numeric AS change_stock,\n");
        sql.append("         0::numeric AS change_recette,\n");
        sql.append("         0::numeric AS change_depense,\n");
        sql.append("         0::numeric AS change_marge,\n");
        sql.append("         0::numeric AS change_impaye\n");
        sql.append("),\n\n");
    }

    /**
     * Percent change against the preceding window of equal length: previous start = start − (end −
     * start) and previous end = start, so the start instant belongs to both BETWEEN ranges.
     * Current totals reuse the window CTEs, which carry the request filters; previous totals are
     * recomputed from the tables with only the conditions written here.
     */
    private void addChangesCTEs(StringBuilder sql, String depenseUserCondition) {
        sql.append("previous_period_params AS (\n");
        sql.append("  SELECT\n");
        sql.append("    (SELECT start_date FROM params) - ((SELECT end_date FROM params) - (SELECT start_date FROM params)) AS prev_start_date,\n");
        sql.append("    (SELECT start_date FROM params) AS prev_end_date,\n");
        sql.append("    (SELECT structure_id FROM params) AS structure_id\n");
        sql.append("),\n\n");

        sql.append("current_period_totals AS (\n");
        sql.append("  SELECT\n");
        sql.append("    COALESCE((SELECT SUM(ms.quantite) FROM mouvement_stock ms\n");
        sql.append("      WHERE ms.delete_at IS NULL\n");
        sql.append("        AND ms.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("        AND ms.create_at BETWEEN (SELECT start_date FROM params) AND (SELECT end_date FROM params)\n");
        sql.append("        AND ms.mouvement_type = 'AJOUT'\n");
        sql.append("        AND COALESCE(ms.mouvement_raison_type, '') <> 'rectificative'), 0) AS total_stock,\n");
        // Current recette comes from total_ventes, which counts factures of every status in
        // factures_filtrees.
        sql.append("    (SELECT chiffre_daffaire  FROM total_ventes)    AS total_recette,\n");
        sql.append("    (SELECT depenses          FROM depenses_total)   AS total_depense,\n");
        sql.append("    (SELECT marge_theorique   FROM marge_theorique)  AS total_marge,\n");
        sql.append("    (SELECT impaye_total      FROM impayes_total)    AS total_impaye\n");
        sql.append("),\n\n");

        sql.append("previous_period_totals AS (\n");
        sql.append("  SELECT\n");
        sql.append("    COALESCE((SELECT SUM(ms.quantite) FROM mouvement_stock ms\n");
        sql.append("      WHERE ms.delete_at IS NULL\n");
        sql.append("        AND ms.structure_id = (SELECT structure_id FROM previous_period_params)\n");
        sql.append("        AND ms.create_at BETWEEN (SELECT prev_start_date FROM previous_period_params) AND (SELECT prev_end_date FROM previous_period_params)\n");
        sql.append("        AND ms.mouvement_type = 'AJOUT'\n");
        sql.append("        AND COALESCE(ms.mouvement_raison_type, '') <> 'rectificative'), 0) AS total_stock,\n");
        sql.append("    COALESCE((SELECT SUM(f.montant_total) FROM facture f\n");
        sql.append("      WHERE f.delete_at IS NULL\n");
        sql.append("        AND f.remplacee_par_facture_id IS NULL\n");
        sql.append("        AND f.structure_id = (SELECT structure_id FROM previous_period_params)\n");
        sql.append("        AND f.api_objet_id = :apiObjetId\n");
        sql.append("        AND f.create_at BETWEEN (SELECT prev_start_date FROM previous_period_params) AND (SELECT prev_end_date FROM previous_period_params)), 0) AS total_recette,\n");
        sql.append("    COALESCE((SELECT SUM(d.somme_depense) FROM depense d\n");
        sql.append("      WHERE d.delete_at IS NULL\n");
        sql.append("        AND d.structure_id = (SELECT structure_id FROM previous_period_params)\n");
        sql.append("        AND (d.api_objet_id = :apiObjetId OR d.api_objet_id IS NULL OR d.api_objet_id = '')\n");
        sql.append("        AND d.create_at BETWEEN (SELECT prev_start_date FROM previous_period_params) AND (SELECT prev_end_date FROM previous_period_params)\n");
        sql.append(depenseUserCondition);
        sql.append("      ), 0) AS total_depense,\n");
        // marge de la période précédente, recalculée comme marge_unitaire_ht de fe_base
        sql.append("    COALESCE((SELECT SUM(\n");
        // The previous margin repeats fe_base's marge_unitaire_ht formula inline, because fe_base
        // only covers the current window.
        sql.append("      (\n");
        sql.append("        CASE WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix\n");
        sql.append("             ELSE COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + COALESCE(fe.tva_vente, stv_prev.tva)) / 100.0)\n");
        sql.append("        END\n");
        sql.append("        / NULLIF(1 + COALESCE(fe.tva_vente, stv_prev.tva) / 100.0, 0)\n");
        sql.append("        - COALESCE(fe.prix, 0) - COALESCE(fe.remise_prix, 0)\n");
        sql.append("      ) * fe.qte_selectionne\n");
        sql.append("    ) FROM facture_equipement fe\n");
        sql.append("    JOIN facture f ON f.id = fe.facture_id\n");
        sql.append("    CROSS JOIN structure_tva stv_prev\n");
        sql.append("    WHERE fe.delete_at IS NULL\n");
        sql.append("      AND fe.parent_facture_equipement_id IS NULL\n");
        sql.append("      AND f.delete_at IS NULL\n");
        sql.append("      AND f.remplacee_par_facture_id IS NULL\n");
        sql.append("      AND f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("      AND fe.structure_id = (SELECT structure_id FROM previous_period_params)\n");
        sql.append("      AND fe.api_objet_id = :apiObjetId\n");
        sql.append("      AND f.create_at BETWEEN (SELECT prev_start_date FROM previous_period_params) AND (SELECT prev_end_date FROM previous_period_params)), 0) AS total_marge,\n");
        sql.append("    COALESCE((SELECT SUM(GREATEST(0, f.montant_total - COALESCE(t.somme_transactions, 0)))\n");
        sql.append("      FROM facture f\n");
        sql.append("      LEFT JOIN (\n");
        sql.append("        SELECT COALESCE(fx.chaine_racine_id, fx.id) AS racine, SUM(t.montant) AS somme_transactions\n");
        sql.append("        FROM transaction t\n");
        sql.append("        JOIN facture fx ON fx.id = t.facture_id AND fx.delete_at IS NULL\n");
        sql.append("        WHERE t.delete_at IS NULL\n");
        sql.append("          AND t.structure_id = :structureId\n");
        sql.append("          AND t.api_objet_id = :apiObjetId\n");
        sql.append("          AND t.transaction_type = 'VENTE'\n");
        sql.append("        GROUP BY COALESCE(fx.chaine_racine_id, fx.id)\n");
        sql.append("      ) t ON t.racine = COALESCE(f.chaine_racine_id, f.id)\n");
        sql.append("      WHERE f.delete_at IS NULL\n");
        sql.append("        AND f.remplacee_par_facture_id IS NULL\n");
        sql.append("        AND f.structure_id = (SELECT structure_id FROM previous_period_params)\n");
        sql.append("        AND f.api_objet_id = :apiObjetId\n");
        sql.append("        AND f.create_at BETWEEN (SELECT prev_start_date FROM previous_period_params) AND (SELECT prev_end_date FROM previous_period_params)\n");
        sql.append("        AND f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')), 0) AS total_impaye\n");
        sql.append("),\n\n");

        sql.append("changes_calculated AS (\n");
        sql.append("  SELECT\n");
        appendChangeExpr(sql, "change_stock",   "total_stock");
        appendChangeExpr(sql, "change_recette", "total_recette");
        appendChangeExpr(sql, "change_depense", "total_depense");
        appendChangeExpr(sql, "change_marge",   "total_marge");
        appendChangeExprLast(sql, "change_impaye", "total_impaye");
        sql.append("),\n\n");
    }

    /**
     * Percent change, 0 when the previous total is zero, negative or NULL: 200 before and 250 now
     * give (250 − 200) / 200 × 100 = 25.
     */
    private void appendChangeExpr(StringBuilder sql, String alias, String field) {
        sql.append("    CASE WHEN (SELECT ").append(field).append(" FROM previous_period_totals) > 0\n");
        sql.append("         THEN ((SELECT ").append(field).append(" FROM current_period_totals) - (SELECT ").append(field).append(" FROM previous_period_totals))\n");
        sql.append("              / (SELECT ").append(field).append(" FROM previous_period_totals) * 100\n");
        sql.append("         ELSE 0 END AS ").append(alias).append(",\n");
    }

    /**
     * Same expression without the trailing comma, for the last column of changes_calculated.
     */
    private void appendChangeExprLast(StringBuilder sql, String alias, String field) {
        sql.append("    CASE WHEN (SELECT ").append(field).append(" FROM previous_period_totals) > 0\n");
        sql.append("         THEN ((SELECT ").append(field).append(" FROM current_period_totals) - (SELECT ").append(field).append(" FROM previous_period_totals))\n");
        sql.append("              / (SELECT ").append(field).append(" FROM previous_period_totals) * 100\n");
        sql.append("         ELSE 0 END AS ").append(alias).append("\n");
    }

    /**
     * List CTEs share one pattern: rows only when the flag is exactly TRUE, otherwise LIMIT 0
     * keeps the CTE defined but empty, so json_agg returns NULL and the mapping yields an empty
     * list. The inner JOIN to equipement drops lines whose equipement row is missing.
     */
    private void appendFactureEquipementListCTE(StringBuilder sql, FinancialStatsRequest request) {
        boolean include = Boolean.TRUE.equals(request.getIncludeFactureEquipements());
        sql.append("facture_equipement_list AS (\n");
        sql.append("  SELECT fb.*, e.name, e.category, e.fourniseur_id, e.code_bar, e.prix_promotion, e.equipement_type\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("  JOIN equipement e ON e.id = fb.equipement_id\n");
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    /**
     * Factures of the window with all their columns; the mapping splits them by status into
     * regular, offered and tasting lists.
     */
    private void appendFacturesListCTE(StringBuilder sql, FinancialStatsRequest request) {
        boolean include = Boolean.TRUE.equals(request.getIncludeFactures());
        sql.append("factures_list AS (\n");
        sql.append("  SELECT f.* FROM factures_filtrees f\n");
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    /**
     * Same conditions as depenses_total, returning the rows instead of their sum.
     */
    private void appendDepenseListCTE(StringBuilder sql, FinancialStatsRequest request, String depenseUserCondition) {
        boolean include = Boolean.TRUE.equals(request.getIncludeDepenses());
        sql.append("depense_list AS (\n");
        sql.append("  SELECT d.* FROM depense d\n");
        sql.append("  WHERE d.depense_state = 'VALIDE'\n");
        sql.append("    AND d.delete_at IS NULL\n");
        sql.append("    AND d.structure_id = :structureId\n");
        sql.append("    AND (d.api_objet_id = :apiObjetId OR d.api_objet_id IS NULL OR d.api_objet_id = '')\n");
        sql.append("    AND d.create_at BETWEEN :startDate AND :endDate\n");
        sql.append(depenseUserCondition);
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    /**
     * Same conditions as fonds_de_caisse, returning the rows instead of their sum.
     */
    private void appendFondsDeCaisseListCTE(StringBuilder sql, FinancialStatsRequest request, String fondCaisseUserCondition) {
        boolean include = Boolean.TRUE.equals(request.getIncludeFondsCaisse());
        sql.append("fonds_de_caisse_list AS (\n");
        sql.append("  SELECT fc.* FROM fond_caisse fc\n");
        sql.append("  WHERE fc.delete_at IS NULL\n");
        sql.append("    AND fc.api_objet_id = :apiObjetId\n");
        sql.append("    AND fc.structure_id = :structureId\n");
        sql.append("    AND fc.create_at BETWEEN :startDate AND :endDate\n");
        if (!fondCaisseUserCondition.isEmpty()) sql.append(fondCaisseUserCondition);
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    /**
     * Rows of transactions_filtrees, recouvrement ones included, when includeTransactions is TRUE.
     */
    private void appendTransactionsListCTE(StringBuilder sql, FinancialStatsRequest request) {
        boolean include = Boolean.TRUE.equals(request.getIncludeTransactions());
        sql.append("transactions_list AS (\n");
        sql.append("  SELECT t.* FROM transactions_filtrees t\n");
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    /**
     * Bons de commande of the window with status TERMINE, when includeBonCommande is TRUE.
     */
    private void appendBonCommandeListCTE(StringBuilder sql, FinancialStatsRequest request) {
        boolean include = Boolean.TRUE.equals(request.getIncludeBonCommande());
        sql.append("bon_commande_list AS (\n");
        sql.append("  SELECT b.* FROM bon_commande b\n");
        sql.append("  WHERE b.delete_at IS NULL\n");
        sql.append("    AND b.api_objet_id = :apiObjetId\n");
        sql.append("    AND b.commande_status = 'TERMINE'\n");
        sql.append("    AND b.structure_id = :structureId\n");
        sql.append("    AND b.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    /**
     * Bons de paiement of the window, when includeBonPayment is TRUE.
     */
    private void appendBonPaymentListCTE(StringBuilder sql, FinancialStatsRequest request) {
        boolean include = Boolean.TRUE.equals(request.getIncludeBonPayment());
        sql.append("bon_payment_list AS (\n");
        sql.append("  SELECT b.* FROM bon_payment b\n");
        sql.append("  WHERE b.delete_at IS NULL\n");
        sql.append("    AND b.api_objet_id = :apiObjetId\n");
        sql.append("    AND b.structure_id = :structureId\n");
        sql.append("    AND b.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    /**
     * Lines whose custom price differs from the computed TTC price, one row per line: facture_id
     * carries the fe_base line id, facture_ref the facture reference, prix_u_reel the computed
     * price and prix_u_theorique the custom one. Example: computed 138 with costum_prix 150
     * qualifies; a costum_prix of 0 or NULL never does.
     */
    private void appendProduitModifPrixListCTE(StringBuilder sql, FinancialStatsRequest request) {
        boolean include = Boolean.TRUE.equals(request.getIncludeProduitsModifPrix());
        sql.append("produit_modif_prix_list AS (\n");
        sql.append("  SELECT\n");
        sql.append("    fb.equipement_id AS equipement_id,\n");
        sql.append("    fb.id AS facture_id,\n");
        sql.append("    COALESCE(e.code_bar, fb.code_bar) AS reference_produit,\n");
        sql.append("    ").append(nomAvecDeclinaison("fb")).append(" AS nom,\n");
        sql.append("    COALESCE(e.category, fb.category) AS categorie,\n");
        sql.append("    COALESCE(e.fourniseur_id, fb.fourniseur_id) AS fourniseur,\n");
        sql.append("    f.reference AS facture_ref,\n");
        sql.append("    fb.qte_selectionne AS quantite,\n");
        sql.append("    COALESCE(fb.prix, 0) * (1 + (COALESCE(fb.marge_produit, 0) + fb.tva_effective) / 100.0) AS prix_u_reel,\n");
        sql.append("    fb.costum_prix AS prix_u_theorique,\n");
        sql.append("    COALESCE(e.equipement_type, fb.equipement_type) AS equipement_type\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("  LEFT JOIN equipement e ON e.id = fb.equipement_id AND e.delete_at IS NULL\n");
        sql.append(joinDeclinaison("fb"));
        sql.append("  JOIN factures_filtrees f ON f.id = fb.facture_id\n");
        sql.append("  WHERE fb.costum_prix IS NOT NULL\n");
        sql.append("    AND fb.costum_prix != 0\n");
        sql.append("    AND ABS(fb.costum_prix - (COALESCE(fb.prix, 0) * (1 + (COALESCE(fb.marge_produit, 0) + fb.tva_effective) / 100.0))) > 0\n");
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        // A closing parenthesis without a comma ends the WITH list, so this CTE must stay last.
        sql.append(")\n\n");
    }

    /**
     * Single-row SELECT of scalar subqueries over the one-row CTEs and JSON aggregates over the
     * list CTEs. Its columns are consumed by position in mapResultToFinancialStatsDatas, so adding
     * or moving a column means changing both places.
     */
    private void addFinalSelect(StringBuilder sql, FinancialStatsRequest request) {
        sql.append("SELECT\n");
        sql.append("  (SELECT stock_amount             FROM stock_stats)            AS stock_amount,\n");
        sql.append("  (SELECT stock_merchandise_amount FROM stock_stats)            AS stock_merchandise_amount,\n");
        sql.append("  (SELECT total_margin             FROM stock_stats)            AS total_margin,\n");
        sql.append("  (SELECT qte_articles             FROM stock_stats)            AS qte_articles,\n");
        sql.append("  (SELECT nbr_designation          FROM stock_stats)            AS nbr_designation,\n");
        sql.append("  (SELECT stock_normal             FROM stock_stats)            AS stock_normal,\n");
        sql.append("  (SELECT alert_stock              FROM stock_stats)            AS alert_stock,\n");
        sql.append("  (SELECT rupture_stock            FROM stock_stats)            AS rupture_stock,\n");
        sql.append("  (SELECT total_transactions       FROM total_transactions)     AS total_transactions,\n");
        // En caisse = transactions + fonds de caisse + recouvrement caisse − dépenses, for example
        // 1 000 + 200 + 300 − 150 = 1 350.
        sql.append("  ((SELECT total_transactions         FROM total_transactions)\n");
        sql.append("   + (SELECT fond_de_caisse            FROM fonds_de_caisse)\n");
        sql.append("   + (SELECT total_recouvrement_caisse FROM total_recouvrement_caisse)\n");
        sql.append("   - (SELECT depenses                  FROM depenses_total))    AS en_caisse,\n");
        sql.append("  (SELECT chiffre_daffaire         FROM total_ventes)           AS chiffre_daffaire,\n");
        // Tax to deduct, per facture montant_total + remise − montant_total_ht with NULLs as 0:
        // 118 + 2 − 100 = 20.
        sql.append("  (SELECT COALESCE(SUM(COALESCE(f.montant_total,0) + COALESCE(f.remise,0)\n");
        sql.append("                      - COALESCE(f.montant_total_ht,0)),0)\n");
        sql.append("   FROM factures_filtrees f)                                    AS taxe_a_deduire_recette,\n");
        sql.append("  (SELECT reglement                FROM reglement_hors_intervalle) AS reglement,\n");
        sql.append("  (SELECT depenses                 FROM depenses_total)         AS depenses,\n");
        sql.append("  (SELECT fond_de_caisse           FROM fonds_de_caisse)        AS fond_de_caisse,\n");
        sql.append("  (SELECT remise_total             FROM remise_total)           AS remise_total,\n");
        sql.append("  (SELECT impaye_total             FROM impayes_total)          AS impaye_total,\n");
        // Sum over all codes of total_ristournes, 0 when no code was used.
        sql.append("  COALESCE((SELECT SUM(cpr.total_ristournes) FROM code_promo_ristournes cpr), 0) AS total_ristournes,\n");
        sql.append("  COALESCE((SELECT json_agg(json_build_object(\n");
        sql.append("    'code_promo_id',       cpr.code_promo_id,\n");
        sql.append("    'code_promo',          cpr.code_promo,\n");
        sql.append("    'type',                cpr.type,\n");
        sql.append("    'nom_promoteur',       cpr.nom_promoteur,\n");
        sql.append("    'nombre_utilisations', cpr.nombre_utilisations,\n");
        sql.append("    'total_ristournes',    cpr.total_ristournes\n");
        sql.append("  ) ORDER BY cpr.total_ristournes DESC) FROM code_promo_ristournes cpr), '[]'::json) AS ristournes_par_code,\n");
        sql.append("  (SELECT marge_theorique          FROM marge_theorique)        AS marge_theorique,\n");
        // Observed margin = HT sold − purchase cost − dépenses − impayés, for example 1 200 − 900
        // − 100 − 50 = 150.
        sql.append("  ((SELECT total_ht_vente_produit_sortie FROM total_ht_vente_produit_sortie)\n");
        sql.append("   - (SELECT total_achat_produit_sortie  FROM total_achat_produit_sortie)\n");
        sql.append("   - (SELECT depenses              FROM depenses_total)\n");
        sql.append("   - (SELECT impaye_total          FROM impayes_total))         AS marge_observe,\n");
        sql.append("  (SELECT offert                   FROM offert_total)           AS offert,\n");
        sql.append("  (SELECT degustation              FROM degustation_total)      AS degustation,\n");
        sql.append("  (SELECT modif_prix               FROM modif_prix_total)       AS modif_prix,\n");
        sql.append("  (SELECT total_ht_vente_produit_sortie FROM total_ht_vente_produit_sortie) AS total_vente_produit_sortie,\n");
        sql.append("  (SELECT total_versement          FROM total_rapport_vente)    AS total_versement,\n");
        sql.append("  (SELECT total_hors_machine       FROM total_rapport_vente)    AS total_hors_machine,\n");
        sql.append("  (SELECT total_achat_produit_sortie FROM total_achat_produit_sortie)        AS total_achat_produit_sortie,\n");
        sql.append("  (SELECT deja_perime              FROM stats_peremption)       AS deja_perime,\n");
        sql.append("  (SELECT encour_de_permemtion     FROM stats_peremption)       AS encour_de_permemtion,\n");
        sql.append("  (SELECT encor_bien               FROM stats_peremption)       AS encor_bien,\n");
        // Map from payment type to amount. Rows with a NULL type are dropped because
        // json_object_agg rejects a NULL key, and zero rows yield NULL, which the mapping turns
        // into an empty map.
        sql.append("  (SELECT json_object_agg(pts.payement_type, pts.total) FROM payement_type_summary pts WHERE pts.payement_type IS NOT NULL) AS payement_type_stats,\n");
        sql.append("  COALESCE((SELECT json_agg(json_build_object(\n");
        sql.append("    'prestataire_id',   ps.prestataire_id,\n");
        sql.append("    'prestataire_name', ps.prestataire_name,\n");
        sql.append("    'nbr_factures',     ps.nbr_factures,\n");
        sql.append("    'chiffre_affaire',  ps.chiffre_affaire,\n");
        sql.append("    'recette',          ps.recette\n");
        sql.append("  ) ORDER BY ps.chiffre_affaire DESC) FROM prestataire_summary ps), '[]'::json) AS prestataire_summary_list,\n");
        sql.append("  (SELECT json_agg(json_build_object(\n");
        sql.append("    'id', drv.id,\n");
        sql.append("    'date_ouverture_caisse', drv.date_ouverture_caisse,\n");
        sql.append("    'date_fermeture_caisse', drv.date_fermeture_caisse,\n");
        sql.append("    'montant_reel_caisse',   drv.montant_reel_caisse,\n");
        sql.append("    'montant_caisse',        drv.montant_caisse,\n");
        sql.append("    'file_url',              drv.file_url\n");
        sql.append("  )) FROM dernier_rapport_vente drv) AS derniers_rapports,\n");
        // Each json_agg carries its own ORDER BY, with NULL sort values placed last.
        sql.append("  (SELECT json_agg(to_json(ppv) ORDER BY ppv.quantite DESC NULLS LAST) FROM produits_plus_vendus ppv) AS top_produits_vendus,\n");
        sql.append("  (SELECT json_agg(to_json(ppr) ORDER BY ppr.marge_total DESC NULLS LAST) FROM produits_plus_rentables ppr) AS top_produits_rentables,\n");
        sql.append("  (SELECT json_agg(to_json(ps))  FROM produit_stats           ps)  AS produit_stats,\n");
        sql.append("  (SELECT period_type   FROM params)  AS period_type,\n");
        // Number of sparkline points, which is also the length of each sparkline array.
        sql.append("  (SELECT COUNT(*)      FROM periods) AS expected_points,\n");
        sql.append("  COALESCE((SELECT json_agg(ssn.normalized_value ORDER BY ssn.period_index) FROM sparkline_stock_normalized   ssn), '[]'::json) AS sparkline_stock_data,\n");
        sql.append("  COALESCE((SELECT json_agg(srn.normalized_value ORDER BY srn.period_index) FROM sparkline_recette_normalized srn), '[]'::json) AS sparkline_recette_data,\n");
        sql.append("  COALESCE((SELECT json_agg(sdn.normalized_value ORDER BY sdn.period_index) FROM sparkline_depense_normalized sdn), '[]'::json) AS sparkline_depense_data,\n");
        sql.append("  COALESCE((SELECT json_agg(smn.normalized_value ORDER BY smn.period_index) FROM sparkline_marge_normalized   smn), '[]'::json) AS sparkline_marge_data,\n");
        sql.append("  COALESCE((SELECT json_agg(sin.normalized_value ORDER BY sin.period_index) FROM sparkline_impaye_normalized  sin), '[]'::json) AS sparkline_impaye_data,\n");
        sql.append("  (SELECT change_stock   FROM changes_calculated) AS change_stock,\n");
        sql.append("  (SELECT change_recette FROM changes_calculated) AS change_recette,\n");
        sql.append("  (SELECT change_depense FROM changes_calculated) AS change_depense,\n");
        sql.append("  (SELECT change_marge   FROM changes_calculated) AS change_marge,\n");
        sql.append("  (SELECT change_impaye  FROM changes_calculated) AS change_impaye,\n");
        sql.append("  (SELECT total_recouvrement FROM total_recouvrement)           AS total_recouvrement,\n");
        sql.append("  COALESCE((SELECT json_agg(json_build_object(\n");
        sql.append("    'receiver_name',              rl.receiver_name,\n");
        sql.append("    'no_facture',                 rl.no_facture,\n");
        sql.append("    'payement_type',              rl.payement_type,\n");
        sql.append("    'montant_total_recouvrement', rl.montant_total_recouvrement\n");
        sql.append("  )) FROM recouvrement_list rl), '[]'::json)                   AS recouvrement_list,\n");
        // List columns are NULL when their CTE is empty; the mapping turns NULL into an empty
        // list.
        sql.append("  (SELECT json_agg(to_json(fel)) FROM facture_equipement_list fel) AS facture_equipements_list,\n");
        sql.append("  (SELECT json_agg(to_json(fl))  FROM factures_list           fl)  AS factures_list,\n");
        sql.append("  (SELECT json_agg(to_json(dl))  FROM depense_list            dl)  AS depenses_list,\n");
        sql.append("  (SELECT json_agg(to_json(fcl)) FROM fonds_de_caisse_list    fcl) AS fonds_caisse_list,\n");
        sql.append("  (SELECT json_agg(to_json(pmp)) FROM produit_modif_prix_list pmp) AS produits_modif_list,\n");
        appendBonCommandeMontantSelect(sql);
    }

    private void appendBonCommandeMontantSelect(StringBuilder sql) {
        sql.append("  (\n");
        sql.append("    SELECT COALESCE(SUM(\n");
        sql.append("      CASE WHEN b.commande_status = 'ANNULER' THEN -1 ELSE 1 END\n");
        sql.append("      * COALESCE(calc.montant, 0)\n");
        sql.append("    ), 0)\n");
        sql.append("    FROM bon_commande b\n");
        sql.append("    LEFT JOIN LATERAL (\n");
        sql.append("      SELECT SUM(COALESCE(l.qte_selectionne, 0) * COALESCE(l.prix, 0)) AS montant\n");
        sql.append("      FROM bon_commande_equipement l\n");
        sql.append("      WHERE l.bon_commande_id = b.id\n");
        sql.append("        AND l.delete_at IS NULL\n");
        // lignes.montant is NULL when the bon has no line rows, which is the condition for reading
        // the JSON array instead.
        sql.append("    ) lignes ON TRUE\n");
        sql.append("    LEFT JOIN LATERAL (\n");
        sql.append("      SELECT SUM(\n");
        // Quantity is read from qteSelectionne, or from qte_selectionne when the camelCase key is
        // absent or empty; non-numeric values count as 0.
        sql.append("        CASE WHEN COALESCE(NULLIF(elem->>'qteSelectionne', ''), elem->>'qte_selectionne')\n");
        sql.append("                  ~ '^-?[0-9]+([.][0-9]+)?$'\n");
        sql.append("             THEN COALESCE(NULLIF(elem->>'qteSelectionne', ''), elem->>'qte_selectionne')::numeric\n");
        sql.append("             ELSE 0 END\n");
        sql.append("        * CASE WHEN COALESCE(NULLIF(elem->>'prix', ''), elem->>'prix')\n");
        sql.append("                    ~ '^-?[0-9]+([.][0-9]+)?$'\n");
        sql.append("             THEN COALESCE(NULLIF(elem->>'prix', ''), elem->>'prix')::numeric\n");
        sql.append("             ELSE 0 END\n");
        sql.append("      ) AS montant\n");
        sql.append("      FROM jsonb_array_elements(\n");
        // jsonb_typeof turns a NULL or non-array equipements column into an empty array before
        // expansion.
        sql.append("        CASE WHEN jsonb_typeof(b.equipements) = 'array'\n");
        sql.append("             THEN b.equipements ELSE '[]'::jsonb END\n");
        sql.append("      ) elem\n");
        sql.append("    ) json_lignes ON lignes.montant IS NULL\n");
        sql.append("    CROSS JOIN LATERAL (\n");
        // Table lines take precedence, then JSON lines, then 0.
        sql.append("      SELECT COALESCE(lignes.montant, json_lignes.montant, 0) AS montant\n");
        sql.append("    ) calc\n");
        sql.append("    WHERE b.delete_at IS NULL\n");
        sql.append("      AND b.api_objet_id = :apiObjetId\n");
        sql.append("      AND b.structure_id = :structureId\n");
        sql.append("      AND b.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("      AND b.commande_status IN ('LIVRE', 'TERMINE', 'ANNULER')\n");
        sql.append("  ) AS bon_commande_montant\n");
    }

    // =========================================================================
    // RESULT MAPPING
    // =========================================================================

    private FinancialStatsDatas mapResultToFinancialStatsDatas(Object[] row, FinancialStatsRequest request) {
        // Reads the row strictly by position with a running index, in the exact column order of
        // addFinalSelect. NULLs become 0 or empty collections through the helpers, and list
        // sections are kept only when their include flag is exactly TRUE, matching the LIMIT 0
        // rule of the list CTEs.
        FinancialStatsDatas result = new FinancialStatsDatas();
        int i = 0;

        result.setStockAmount(getDoubleValue(row[i++]));
        result.setStockMerchandiseAmount(getDoubleValue(row[i++]));
        result.setTotalMargin(getDoubleValue(row[i++]));
        result.setQteArticles(getDoubleValue(row[i++]));
        result.setNbrDesignation(getIntValue(row[i++]));
        result.setStockNormal(getIntValue(row[i++]));
        result.setAlertStock(getIntValue(row[i++]));
        result.setRuptureStock(getIntValue(row[i++]));
        result.setTotalTransactions(getDoubleValue(row[i++]));
        // Recette total starts equal to total transactions; buildFinancialOverviewStats later adds
        // recouvrement to it.
        result.setRecetteTotal(result.getTotalTransactions());
        result.setEnCaisse(getDoubleValue(row[i++]));
        result.setChiffreDaffaire(getDoubleValue(row[i++]));
        result.setTaxeADeduireRecette(getDoubleValue(row[i++]));
        // Total vente mirrors chiffre d'affaire.
        result.setTotalVente(result.getChiffreDaffaire());
        result.setReglement(getDoubleValue(row[i++]));
        result.setDepenses(getDoubleValue(row[i++]));
        result.setFondDeCaisse(getDoubleValue(row[i++]));
        result.setRemiseTotal(getDoubleValue(row[i++]));
        result.setImpayeTotal(getDoubleValue(row[i++]));
        result.setTotalRistournes(getDoubleValue(row[i++]));
        // Code promo stats arrive as a JSON array that defaults to '[]' in SQL, parsed with the
        // snake_case mapper.
        result.setRistournesParCode(parseJsonToCodePromoRistourneStatsList(row[i++]));
        result.setMargeTheorique(getDoubleValue(row[i++]));
        result.setMargeObserve(getDoubleValue(row[i++]));
        result.setOffert(getDoubleValue(row[i++]));
        result.setDegustation(getDoubleValue(row[i++]));
        result.setModifPrix(getDoubleValue(row[i++]));
        result.setTotalVenteProduitSortie(getDoubleValue(row[i++]));
        result.setTotalVersement(getDoubleValue(row[i++]));
        result.setTotalHorsMachine(getDoubleValue(row[i++]));
        result.setTotalAchatProduitSortie(getDoubleValue(row[i++]));
        result.setDejaPerime(getDoubleValue(row[i++]));
        result.setEncourDePermemtion(getDoubleValue(row[i++]));
        result.setEncorBien(getDoubleValue(row[i++]));

        Object ptStats = row[i++];
        // A NULL from json_object_agg becomes an empty map.
        result.setPayementTypeStats(ptStats != null ? parseJsonToMap(ptStats) : new HashMap<>());

        Object prestataireSummaryObj = row[i++];
        result.setPrestataireSummaryList(prestataireSummaryObj != null
                ? parseJsonToPrestataireSummaryList(prestataireSummaryObj)
                : new java.util.ArrayList<>());

        Object rapports = row[i++];
        result.setDerniersRapports(rapports != null ? parseJsonToRapportVenteList(rapports) : new java.util.ArrayList<>());

        Object topVendus = row[i++];
        result.setProduitLePlusVenduList(topVendus != null ? parseJsonToProduitStatsList(topVendus) : new java.util.ArrayList<>());
        Object topRentables = row[i++];
        result.setProduitLePlusRentableList(topRentables != null ? parseJsonToProduitStatsList(topRentables) : new java.util.ArrayList<>());
        Object prodStats = row[i++];
        // Product stats are gated by includeFactureEquipements rather than computeProductStats, so
        // a request without that flag gets an empty list even when the CTE computed rows.
        result.setProduitStatsList(prodStats != null && Boolean.TRUE.equals(request.getIncludeFactureEquipements())
                ? parseJsonToProduitStatsList(prodStats) : new java.util.ArrayList<>());

        Object pt = row[i++];
        // Defaults to 'month' if the column is NULL.
        result.setPeriodType(pt != null ? pt.toString() : "month");
        // expected_points comes from COUNT(*) over periods.
        result.setExpectedPoints(getIntValue(row[i++]));

        // Sparkline arrays arrive already ordered by period_index; non-numeric entries are
        // dropped.
        result.setSparklineStockData(parseJsonToIntegerList(row[i++]));
        result.setSparklineRecetteData(parseJsonToIntegerList(row[i++]));
        result.setSparklineDepenseData(parseJsonToIntegerList(row[i++]));
        result.setSparklineMargeData(parseJsonToIntegerList(row[i++]));
        result.setSparklineImpayeData(parseJsonToIntegerList(row[i++]));

        result.setChangeStock(getDoubleValue(row[i++]));
        result.setChangeRecette(getDoubleValue(row[i++]));
        result.setChangeDepense(getDoubleValue(row[i++]));
        result.setChangeMarge(getDoubleValue(row[i++]));
        result.setChangeImpaye(getDoubleValue(row[i++]));
        result.setTotalRecouvrement(getDoubleValue(row[i++]));

        Object recouvrementListObj = row[i++];
        result.setRecouvrementList(recouvrementListObj != null && Boolean.TRUE.equals(request.getIncludeRecouvrement())
                ? parseJsonToRecouvrementList(recouvrementListObj) : new java.util.ArrayList<>());

        Object felList = row[i++];
        result.setFactureEquipementsList(felList != null && Boolean.TRUE.equals(request.getIncludeFactureEquipements())
                ? parseJsonToFactureEquipementList(felList) : new java.util.ArrayList<>());

        Object fList = row[i++];
        // Offered and tasting factures are split out of the same JSON list by status name; every
        // other status goes to facturesList.
        if (fList != null && Boolean.TRUE.equals(request.getIncludeFactures())) {
            List<Facture> all = parseJsonToFactureList(fList);
            result.setFacturesList(all.stream().filter(f ->
                    !FactureStatus.OFFERT.name().equals(f.getFactureStatus()) &&
                            !FactureStatus.DEGUSTATION.name().equals(f.getFactureStatus())
            ).collect(Collectors.toList()));
            result.setFacturesOfferList(all.stream().filter(f ->
                    FactureStatus.OFFERT.name().equals(f.getFactureStatus())
            ).collect(Collectors.toList()));
            result.setFacturesDegustationList(all.stream().filter(f ->
                    FactureStatus.DEGUSTATION.name().equals(f.getFactureStatus())
            ).collect(Collectors.toList()));
        } else {
            result.setFacturesList(new java.util.ArrayList<>());
            result.setFacturesOfferList(new java.util.ArrayList<>());
            result.setFacturesDegustationList(new java.util.ArrayList<>());
        }

        Object dList = row[i++];
        result.setDepensesList(dList != null && Boolean.TRUE.equals(request.getIncludeDepenses())
                ? parseJsonToDepenseList(dList) : new java.util.ArrayList<>());

        Object fcList = row[i++];
        result.setFondCaisseList(fcList != null && Boolean.TRUE.equals(request.getIncludeFondsCaisse())
                ? parseJsonToFondCaisseList(fcList) : new java.util.ArrayList<>());

        Object pmpList = row[i++];
        result.setProduitsModifList(pmpList != null && Boolean.TRUE.equals(request.getIncludeProduitsModifPrix())
                ? parseJsonToProduitModifPrixList(pmpList) : new java.util.ArrayList<>());

        // bon_commande_montant, the last column of the row.
        result.setBonCommande(getDoubleValue(row[i++]));
        // Full report mode is on when any one of the four main list sections was requested.
        result.setRapportFullMode(Boolean.TRUE.equals(request.getIncludeFactures())
                || Boolean.TRUE.equals(request.getIncludeFactureEquipements())
                || Boolean.TRUE.equals(request.getIncludeDepenses())
                || Boolean.TRUE.equals(request.getIncludeFondsCaisse()));
        result.setAsFourniseur(false);
        // Computed from the three péremption parts already mapped, each 0 when NULL.
        result.setTotalPeremption(result.getDejaPerime() + result.getEncourDePermemtion() + result.getEncorBien());

        // Sections that the query does not return are set to empty lists so that they are not null
        // for callers.
        result.setTransactionList(new java.util.ArrayList<>());
        result.setBonPaymentList(new java.util.ArrayList<>());
        result.setProduitRemiseStatsList(new java.util.ArrayList<>());
        result.setProduitStatsListFourniseur(new java.util.ArrayList<>());

        return result;
    }

    // =========================================================================
    // QUERY PARAMETERS
    // =========================================================================

    private void setQueryParameters(Query query, FinancialStatsRequest request) {
        // Binds the named parameters with the same tests the SQL builders used, because JPA
        // rejects binding a name the query does not contain, and execution fails when a written
        // placeholder has no value. apiObjetId is bound as an empty string when null.
        query.setParameter("structureId", request.getStructureId());
        query.setParameter("startDate", request.getStartDate());
        query.setParameter("endDate", request.getEndDate());
        query.setParameter("apiObjetId", request.getApiObjetId() != null ? request.getApiObjetId() : "");
        if (hasFactureSearch(request)) {
            // Search text is trimmed, lowercased and wrapped in % for a contains match: '  INV '
            // becomes '%inv%'.
            query.setParameter("factureFilter", "%" + request.getFilter().toLowerCase().trim() + "%");
        }
        if (hasExactCodePromo(request)) {
            // Exact code promo, trimmed and lowercased: ' Promo10 ' is bound as 'promo10'.
            query.setParameter("exactCodePromo", request.getCodePromo().toLowerCase().trim());
        }
        // Column filter and id bindings come last; the order of setParameter calls does not
        // matter, only the names.
        bindFactureColumnFilterParams(query, request);
        bindIdFilterParams(query, request);
    }

    /**
     * Blank filter text counts as no search, both for the SQL and for the binding.
     */
    private boolean hasFactureSearch(FinancialStatsRequest request) {
        return request.getFilter() != null && !request.getFilter().trim().isEmpty();
    }

    /**
     * Recherche globale factures (filtre texte sur liste ventes).
     */
    private String buildFactureSearchCondition(String alias, FinancialStatsRequest request) {
        // Contains match over reference, number, code promo, description, client name, seller full
        // name and amount. The amount is formatted with two decimals, so 1500 reads '1500.00' and
        // a search for '500.0' matches it.
        if (!hasFactureSearch(request)) {
            return "";
        }
        return "    AND ("
                + "LOWER(COALESCE(" + alias + ".reference, '')) LIKE :factureFilter "
                + "OR LOWER(COALESCE(" + alias + ".no_facture, '')) LIKE :factureFilter "
                + "OR LOWER(COALESCE(" + alias + ".code_promo, '')) LIKE :factureFilter "
                + "OR LOWER(COALESCE(" + alias + ".recette_description, '')) LIKE :factureFilter "
                + "OR EXISTS (SELECT 1 FROM client c WHERE c.id = " + alias + ".client_id "
                + "AND LOWER(COALESCE(c.nom_complet, '')) LIKE :factureFilter) "
                + "OR EXISTS (SELECT 1 FROM user_account u WHERE u.id = " + alias + ".vendeur_id "
                + "AND LOWER(CONCAT(COALESCE(u.first_name, ''), ' ', COALESCE(u.last_name, ''))) LIKE :factureFilter) "
                + "OR to_char(" + alias + ".montant_total, 'FM999999999999990.00') LIKE :factureFilter"
                + ")\n";
    }

    private boolean hasExactCodePromo(FinancialStatsRequest request) {
        return request.getCodePromo() != null && !request.getCodePromo().trim().isEmpty();
    }

    /**
     * Exact lowercase match on the facture's code promo, with NULL treated as an empty string.
     */
    private String buildExactCodePromoCondition(String alias, FinancialStatsRequest request) {
        if (!hasExactCodePromo(request)) {
            return "";
        }
        return "    AND LOWER(COALESCE(" + alias + ".code_promo, '')) = :exactCodePromo\n";
    }

    /**
     * Category filter on equipement alias e, used by stock_stats and the péremption CTE; empty
     * when no usable id is selected.
     */
    private String buildCategoryCondition(FinancialStatsRequest request) {
        List<String> ids = sanitizeIds(request.getSelectedCategoryIds());
        if (ids.isEmpty()) return "";
        return "AND e.category_id IN (:selectedCategoryIds)";
    }

    /**
     * Condition catégorie pour fe_base. Même logique que {@link #buildCategoryCondition}, mais
     * utilise le coalesce {@code COALESCE(NULLIF(e.category_id, ''), fe.category_id)} pour ne pas
     * exclure les lignes dont le produit n'a pas de catégorie directe mais dispose d'une snapshot
     * dans {@code facture_equipement.category_id}.
     */
    private String buildFeCategoryCondition(FinancialStatsRequest request) {
        // Needs the equipement LEFT JOIN, which appendFeBaseCTE adds whenever this string is
        // non-empty.
        List<String> ids = sanitizeIds(request.getSelectedCategoryIds());
        if (ids.isEmpty()) return "";
        return "AND COALESCE(NULLIF(e.category_id, ''), fe.category_id) IN (:selectedCategoryIds)";
    }

    /**
     * Matches a product whose departement_list array shares at least one element with the
     * selection.
     */
    private String buildDepartementCondition(FinancialStatsRequest request) {
        List<String> ids = sanitizeIds(request.getSelectedDepartementIds());
        if (ids.isEmpty()) return "";
        return "AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dep WHERE dep IN (:selectedDepartementIds))";
    }

    /**
     * Même logique que {@link #buildDepartementCondition} mais applicable à {@code fe} (alias
     * facture_equipement) : repli sur {@code facture_equipement.departement_list} quand la liste
     * de l'équipement est absente ou vide.
     */
    private String buildFeDepartementCondition(FinancialStatsRequest request) {
        // NULLIF turns an empty array into NULL so the snapshot list is used instead; a missing
        // equipement row also gives NULL here.
        List<String> ids = sanitizeIds(request.getSelectedDepartementIds());
        if (ids.isEmpty()) return "";
        return "AND EXISTS (SELECT 1 FROM unnest(COALESCE(NULLIF(e.departement_list, ARRAY[]::text[]), fe.departement_list)) AS dep"
                + " WHERE dep IN (:selectedDepartementIds))";
    }

    /**
     * Restreint {@code factures_filtrees} aux factures qui contiennent au moins une ligne de panier
     * ({@code facture_equipement}) dont le produit correspond aux catégories et/ou départements
     * sélectionnés. Les deux listes utilisent le coalesce entre {@code equipement} (cas normal) et
     * le snapshot {@code facture_equipement} (cas où le produit a été soft-deleted ou "orphan").
     */
    private String buildFactureCategoryDepartementExistsCondition(FinancialStatsRequest request) {
        // Lines with a parent_facture_equipement_id are ignored, as in fe_base; when both lists
        // are selected, a single line must satisfy both conditions.
        List<String> categoryIds = sanitizeIds(request.getSelectedCategoryIds());
        List<String> departementIds = sanitizeIds(request.getSelectedDepartementIds());
        if (categoryIds.isEmpty() && departementIds.isEmpty()) return "";

        StringBuilder condition = new StringBuilder();
        condition.append("    AND EXISTS (\n");
        condition.append("      SELECT 1 FROM facture_equipement fe\n");
        condition.append("      LEFT JOIN equipement e ON e.id = fe.equipement_id AND e.delete_at IS NULL\n");
        condition.append("      WHERE fe.facture_id = f.id\n");
        condition.append("        AND fe.delete_at IS NULL\n");
        condition.append("        AND fe.parent_facture_equipement_id IS NULL\n");
        if (!categoryIds.isEmpty()) {
            condition.append("        AND COALESCE(NULLIF(e.category_id, ''), fe.category_id) IN (:selectedCategoryIds)\n");
        }
        if (!departementIds.isEmpty()) {
            condition.append("        AND EXISTS (SELECT 1 FROM unnest(COALESCE(NULLIF(e.departement_list, ARRAY[]::text[]), fe.departement_list)) AS dep")
                    .append(" WHERE dep IN (:selectedDepartementIds))\n");
        }
        condition.append("    )\n");
        return condition.toString();
    }

    /**
     * Drops null and empty ids, and a null or empty input returns an immutable empty list. The id
     * filters use it for every check that decides whether a placeholder is written or bound.
     */
    private List<String> sanitizeIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return List.of();
        return ids.stream().filter(id -> id != null && !id.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Like sanitizeIds but also drops whitespace-only ids; it drives both the dépense user
     * condition and its binding.
     */
    private List<String> depenseUserIds(FinancialStatsRequest request) {
        if (request.getSelectedUserIds() == null || request.getSelectedUserIds().isEmpty()) return List.of();
        return request.getSelectedUserIds().stream()
                .filter(id -> id != null && !id.isBlank()).collect(Collectors.toList());
    }

    /**
     * Ids of the options marked selected, with null ids removed; an option whose selected flag is
     * null counts as unselected.
     */
    private List<String> selectedTypeFilterIds(TypeFilterOptionDTO typeFilter) {
        return typeFilter.getOptions().stream()
                .filter(opt -> Boolean.TRUE.equals(opt.getSelected()))
                .map(FilterOptionDTO::getId).filter(id -> id != null).collect(Collectors.toList());
    }

    /**
     * Chooses the column from a substring of the filter id: FactureStatus, DeliveryStatus,
     * PayementType (facture tables only, matched against any element of payement_types) or
     * DemandeDepenseState (depense tables only). Returns null when nothing is selected, the id is
     * null or no rule applies, and callers then skip the filter.
     */
    private String buildTypeFilterCondition(String tableAlias, String tableType, TypeFilterOptionDTO typeFilter, String paramName) {
        List<String> selectedIds = selectedTypeFilterIds(typeFilter);
        if (selectedIds.isEmpty() || typeFilter.getId() == null) return null;
        String fid = typeFilter.getId();
        if (fid.contains("FactureStatus")) {
            return "AND " + tableAlias + ".facture_status IN (:" + paramName + ")";
        } else if (fid.contains("DeliveryStatus")) {
            return "AND " + tableAlias + ".delivery_status IN (:" + paramName + ")";
        } else if (fid.contains("PayementType") && "facture".equals(tableType)) {
            return "AND EXISTS (SELECT 1 FROM unnest(" + tableAlias + ".payement_types) AS pt WHERE pt IN (:" + paramName + "))";
        } else if (fid.contains("DemandeDepenseState") && "depense".equals(tableType)) {
            return "AND " + tableAlias + ".demande_depense_state IN (:" + paramName + ")";
        }
        return null;
    }

    /**
     * An empty list is not bound, matching the builders, which write no IN clause for an empty
     * selection.
     */
    private void bindIds(Query query, String name, List<String> ids) {
        if (!ids.isEmpty()) query.setParameter(name, ids);
    }

    /**
     * Binds each id list under the same non-empty test its SQL builder used. Type filters rebuild
     * their conditions with alias f, table type facture and the same running index, so typeFilterN
     * here is the name written by buildAdvancedFilterConditions. The index advances even for
     * skipped filters, which keeps both sides aligned.
     */
    private void bindIdFilterParams(Query query, FinancialStatsRequest request) {
        bindIds(query, "selectedClientIds", sanitizeIds(request.getSelectedClientIds()));
        bindIds(query, "selectedUserIds", sanitizeIds(request.getSelectedUserIds()));
        bindIds(query, "selectedFournisseurIds", sanitizeIds(request.getSelectedFournisseurIds()));
        bindIds(query, "selectedCategoryIds", sanitizeIds(request.getSelectedCategoryIds()));
        bindIds(query, "selectedDepartementIds", sanitizeIds(request.getSelectedDepartementIds()));
        bindIds(query, "prestataireIds", sanitizeIds(request.getPrestataireIds()));
        bindIds(query, "equipementIds", sanitizeIds(request.getEquipementIds()));
        // depenseUserIds is bound only when dépense stats are on, since the dépense condition is
        // otherwise empty.
        if (isEnabled(request.getComputeDepenseStats())) {
            bindIds(query, "depenseUserIds", depenseUserIds(request));
        }
        if (request.getTypeFilterOptions() != null && !request.getTypeFilterOptions().isEmpty()) {
            int index = 0;
            for (TypeFilterOptionDTO typeFilter : request.getTypeFilterOptions()) {
                String paramName = "typeFilter" + index;
                if (buildTypeFilterCondition("f", "facture", typeFilter, paramName) != null) {
                    query.setParameter(paramName, selectedTypeFilterIds(typeFilter));
                }
                index++;
            }
        }
    }

    /** Rapports de ventes (caisse) : filtre par utilisateur sélectionné. */
    private String buildRapportVenteUserCondition(FinancialStatsRequest request) {
        // Sales reports are filtered on rv.user_id with the shared selectedUserIds placeholder.
        List<String> ids = sanitizeIds(request.getSelectedUserIds());
        if (ids.isEmpty()) return "";
        return "    AND rv.user_id IN (:selectedUserIds)\n";
    }

    /** Fonds de caisse : filtre par vendeur, même sélection que les rapports de ventes. */
    private String buildFondCaisseUserCondition(FinancialStatsRequest request) {
        // Fonds de caisse reuse the selectedUserIds placeholder on fc.vendeur_id.
        if (sanitizeIds(request.getSelectedUserIds()).isEmpty()) return "";
        return "    AND fc.vendeur_id IN (:selectedUserIds)\n";
    }

    /**
     * The dépense user filter uses needed_by_account_id and its own id list and placeholder.
     */
    private String buildDepenseUserCondition(FinancialStatsRequest request, String tableAlias) {
        if (depenseUserIds(request).isEmpty()) return "";
        return "    AND " + tableAlias + ".needed_by_account_id IN (:depenseUserIds)\n";
    }

    /**
     * AND clauses joined by spaces: client, user (vendeur_id for factures, needed_by_account_id
     * for dépenses), fournisseur and type filters. The type placeholder is numbered by position in
     * the request list, so the third entry becomes typeFilter2 even if the first two produced
     * nothing.
     */
    private String buildAdvancedFilterConditions(String tableAlias, String tableType, FinancialStatsRequest request) {
        List<String> conditions = new java.util.ArrayList<>();

        if (!sanitizeIds(request.getSelectedClientIds()).isEmpty()) {
            conditions.add("AND " + tableAlias + ".client_id IN (:selectedClientIds)");
        }

        if (!sanitizeIds(request.getSelectedUserIds()).isEmpty()) {
            String col = "depense".equals(tableType) ? "needed_by_account_id" : "vendeur_id";
            conditions.add("AND " + tableAlias + "." + col + " IN (:selectedUserIds)");
        }

        if (!sanitizeIds(request.getSelectedFournisseurIds()).isEmpty()) {
            conditions.add("AND " + tableAlias + ".fourniseur_id IN (:selectedFournisseurIds)");
        }

        if (request.getTypeFilterOptions() != null && !request.getTypeFilterOptions().isEmpty()) {
            int index = 0;
            for (TypeFilterOptionDTO typeFilter : request.getTypeFilterOptions()) {
                String condition = buildTypeFilterCondition(tableAlias, tableType, typeFilter, "typeFilter" + index);
                if (condition != null) {
                    conditions.add(condition);
                }
                index++;
            }
        }

        return String.join(" ", conditions);
    }

    /**
     * Prestataire filter on the facture alias; empty when no usable id is selected.
     */
    private String buildPrestataireCondition(String alias, FinancialStatsRequest request) {
        List<String> ids = sanitizeIds(request.getPrestataireIds());
        if (ids.isEmpty()) return "";
        return "    AND " + alias + ".prestataire_id IN (:prestataireIds)\n";
    }

    /** Au moins une ligne facture_equipement avec un des équipements sélectionnés. */
    private String buildEquipementExistsCondition(String alias, FinancialStatsRequest request) {
        // Unlike fe_base and the category EXISTS, this check does not require the matching line to
        // be a top-level line.
        List<String> ids = sanitizeIds(request.getEquipementIds());
        if (ids.isEmpty()) return "";
        return "    AND EXISTS (\n"
                + "      SELECT 1 FROM facture_equipement fe\n"
                + "      WHERE fe.facture_id = " + alias + ".id\n"
                + "        AND fe.delete_at IS NULL\n"
                + "        AND fe.equipement_id IN (:equipementIds)\n"
                + "    )\n";
    }

    /**
     * Translates column filters into SQL with placeholders fsCf0, fsCf1 and so on. Skipped entries
     * (null, or blank column or value) and unknown columns do not advance the index, and
     * bindFactureColumnFilterParams applies identical skip and recognition rules, so a new column
     * key has to be added to both switches under the same name.
     */
    private String buildFactureColumnFilterConditions(String alias, FinancialStatsRequest request) {
        List<ColumnFilterDTO> columnFilters = request.getColumnFilters();
        if (columnFilters == null || columnFilters.isEmpty()) return "";
        StringBuilder sql = new StringBuilder();
        int index = 0;
        for (ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null
                    || columnFilter.getColumn() == null
                    || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null
                    || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = columnFilter.getColumn().trim();
            String operator = columnFilter.getOperator();
            String paramName = "fsCf" + index;
            boolean applied = true;
            switch (column) {
                case "reference" -> appendFactureNativeTextFilter(sql, alias + ".reference", paramName, operator);
                case "createAt" -> {
                    sql.append("    ");
                    // Date comparisons are delegated to ColumnFilterUtils; the bound value is
                    // prepared by bindDateParamValue from the same operator.
                    ColumnFilterUtils.appendNativeDateFilter(sql, alias + ".create_at", paramName, operator);
                    sql.append("\n");
                }
                case "clientId", "client" -> appendClientExistsFilter(sql, alias, paramName, operator);
                case "montantTotal" -> appendFactureNativeNumberFilter(sql, alias + ".montant_total", paramName, operator);
                case "resteApayer" -> appendFactureNativeNumberFilter(sql, alias + ".reste_apayer", paramName, operator);
                case "factureStatus" -> {
                    // A value naming a FactureStatus, in any case, becomes an exact match, and
                    // anything else a partial text match: 'paye' gives facture_status = 'PAYE',
                    // while 'pay' gives a LIKE on '%pay%'.
                    String raw = columnFilter.getValue().trim();
                    try {
                        FactureStatus.valueOf(raw.toUpperCase());
                        sql.append("    AND ").append(alias).append(".facture_status = :").append(paramName).append("\n");
                    } catch (IllegalArgumentException e) {
                        sql.append("    AND LOWER(CAST(").append(alias).append(".facture_status AS text)) LIKE LOWER(CONCAT('%', :")
                                .append(paramName).append(", '%'))\n");
                    }
                }
                // Payment types are flattened to a comma-separated string for a contains match.
                case "payementTypes" -> sql.append("    AND LOWER(array_to_string(").append(alias)
                        .append(".payement_types, ',')) LIKE LOWER(CONCAT('%', :").append(paramName).append(", '%'))\n");
                case "vendeurId" -> appendVendeurExistsFilter(sql, alias, paramName, operator);
                // These three keys all search both the deletion motif and the recette description.
                case "recetteDescription", "motif", "deleteMotifDescription" ->
                        appendFactureTextOrFilter(sql, alias, paramName, operator, "delete_motif_description", "recette_description");
                case "deleteAt" -> {
                    sql.append("    ");
                    ColumnFilterUtils.appendNativeDateFilter(sql, alias + ".delete_at", paramName, operator);
                    sql.append("\n");
                }
                case "updateAt" -> {
                    sql.append("    ");
                    ColumnFilterUtils.appendNativeDateFilter(sql, alias + ".update_at", paramName, operator);
                    sql.append("\n");
                }
                default -> applied = false;
            }
            if (applied) {
                index++;
            }
        }
        return sql.toString();
    }

    /**
     * Exact operators compare the whole lowercased text; every other operator is a contains match.
     */
    private void appendFactureNativeTextFilter(StringBuilder sql, String columnExpr, String paramName, String operator) {
        if (ColumnFilterUtils.isExactText(operator)) {
            sql.append("    AND LOWER(COALESCE(").append(columnExpr).append(", '')) = LOWER(:").append(paramName).append(")\n");
        } else {
            sql.append("    AND LOWER(COALESCE(").append(columnExpr).append(", '')) LIKE LOWER(CONCAT('%', :")
                    .append(paramName).append(", '%'))\n");
        }
    }

    /**
     * The contains operator compares against the amount formatted with two decimals. Other
     * operators are mapped by ColumnFilterUtils to a SQL comparison against a numeric parameter,
     * with NULL treated as 0.
     */
    private void appendFactureNativeNumberFilter(StringBuilder sql, String columnExpr, String paramName, String operator) {
        String normalized = ColumnFilterUtils.normalizeOperator(operator);
        if ("contains".equals(normalized)) {
            sql.append("    AND LOWER(TO_CHAR(COALESCE(").append(columnExpr).append(", 0), 'FM999999999999990.00')) LIKE LOWER(CONCAT('%', :")
                    .append(paramName).append(", '%'))\n");
            return;
        }
        sql.append("    AND COALESCE(").append(columnExpr).append(", 0) ")
                .append(ColumnFilterUtils.sqlNumberOperator(operator))
                .append(" :").append(paramName).append("\n");
    }

    /**
     * Client filters match on the client's full name, not on its id.
     */
    private void appendClientExistsFilter(StringBuilder sql, String alias, String paramName, String operator) {
        if (ColumnFilterUtils.isExactText(operator)) {
            sql.append("    AND EXISTS (SELECT 1 FROM client c WHERE c.id = ").append(alias).append(".client_id ")
                    .append("AND LOWER(COALESCE(c.nom_complet, '')) = LOWER(:").append(paramName).append("))\n");
        } else {
            sql.append("    AND EXISTS (SELECT 1 FROM client c WHERE c.id = ").append(alias).append(".client_id ")
                    .append("AND LOWER(COALESCE(c.nom_complet, '')) LIKE LOWER(CONCAT('%', :").append(paramName).append(", '%')))\n");
        }
    }

    /**
     * The seller filter matches on first name, last name or the 'first last' combination.
     */
    private void appendVendeurExistsFilter(StringBuilder sql, String alias, String paramName, String operator) {
        if (ColumnFilterUtils.isExactText(operator)) {
            sql.append("    AND EXISTS (SELECT 1 FROM user_account u WHERE u.id = ").append(alias).append(".vendeur_id ")
                    .append("AND (")
                    .append("LOWER(COALESCE(u.first_name, '')) = LOWER(:").append(paramName).append(") ")
                    .append("OR LOWER(COALESCE(u.last_name, '')) = LOWER(:").append(paramName).append(") ")
                    .append("OR LOWER(CONCAT(COALESCE(u.first_name, ''), ' ', COALESCE(u.last_name, ''))) = LOWER(:").append(paramName).append("))")
                    .append(")\n");
        } else {
            sql.append("    AND EXISTS (SELECT 1 FROM user_account u WHERE u.id = ").append(alias).append(".vendeur_id ")
                    .append("AND (")
                    .append("LOWER(COALESCE(u.first_name, '')) LIKE LOWER(CONCAT('%', :").append(paramName).append(", '%')) ")
                    .append("OR LOWER(COALESCE(u.last_name, '')) LIKE LOWER(CONCAT('%', :").append(paramName).append(", '%')) ")
                    .append("OR LOWER(CONCAT(COALESCE(u.first_name, ''), ' ', COALESCE(u.last_name, ''))) LIKE LOWER(CONCAT('%', :")
                    .append(paramName).append(", '%')))")
                    .append(")\n");
        }
    }

    private void appendFactureTextOrFilter(StringBuilder sql, String alias, String paramName, String operator,
                                           String firstColumn, String secondColumn) {
        if (ColumnFilterUtils.isExactText(operator)) {
            sql.append("    AND (LOWER(COALESCE(").append(alias).append(".").append(firstColumn).append(", '')) = LOWER(:")
                    .append(paramName).append(") ")
                    .append("OR LOWER(COALESCE(").append(alias).append(".").append(secondColumn).append(", '')) = LOWER(:")
                    .append(paramName).append("))\n");
        } else {
            sql.append("    AND (LOWER(COALESCE(").append(alias).append(".").append(firstColumn).append(", '')) LIKE LOWER(CONCAT('%', :")
                    .append(paramName).append(", '%')) ")
                    .append("OR LOWER(COALESCE(").append(alias).append(".").append(secondColumn).append(", '')) LIKE LOWER(CONCAT('%', :")
                    .append(paramName).append(", '%')))\n");
        }
    }

    /**
     * Mirrors buildFactureColumnFilterConditions: the same entries are skipped and the same keys
     * advance the index, so the fsCfN names line up. Values are trimmed before binding.
     */
    private void bindFactureColumnFilterParams(Query query, FinancialStatsRequest request) {
        List<ColumnFilterDTO> columnFilters = request.getColumnFilters();
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int index = 0;
        for (ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null
                    || columnFilter.getColumn() == null
                    || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null
                    || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();
            String paramName = "fsCf" + index;
            boolean applied = true;
            switch (column) {
                case "reference", "recetteDescription", "motif", "deleteMotifDescription",
                        "clientId", "client", "vendeurId", "payementTypes" ->
                        query.setParameter(paramName, value);
                case "factureStatus" -> {
                    try {
                        // A recognised status binds its canonical enum name; otherwise the raw
                        // text feeds the LIKE pattern.
                        query.setParameter(paramName, FactureStatus.valueOf(value.toUpperCase()).name());
                    } catch (IllegalArgumentException e) {
                        query.setParameter(paramName, value);
                    }
                }
                case "montantTotal", "resteApayer" -> {
                    String op = ColumnFilterUtils.normalizeOperator(operator);
                    if ("contains".equals(op)) {
                        query.setParameter(paramName, value);
                    } else {
                        // Number filters other than contains need a number; an unparsable value
                        // binds 0.0.
                        Double number = ColumnFilterUtils.parseNumber(value);
                        query.setParameter(paramName, number != null ? number : 0.0);
                    }
                }
                case "createAt", "deleteAt", "updateAt" ->
                        query.setParameter(paramName, ColumnFilterUtils.bindDateParamValue(value, operator));
                default -> applied = false;
            }
            if (applied) {
                index++;
            }
        }
    }

    // =========================================================================
    // REQUEST CLONING & JSON PARSE HELPERS
    // =========================================================================

    private FinancialStatsRequest cloneRequest(FinancialStatsRequest source) {
        // Copies the request field by field so that the scoped builders can change flags without
        // touching the caller's object. A null source becomes a new empty request.
        if (source == null) {
            return new FinancialStatsRequest();
        }
        FinancialStatsRequest clone = new FinancialStatsRequest();
        clone.setStructureId(source.getStructureId());
        clone.setApiObjetId(source.getApiObjetId());
        clone.setUserId(source.getUserId());
        clone.setStructureIds(source.getStructureIds());
        clone.setRoleKey(source.getRoleKey());
        clone.setStartDate(source.getStartDate());
        clone.setEndDate(source.getEndDate());
        clone.setIncludeFactureEquipements(source.getIncludeFactureEquipements());
        clone.setIncludeFactures(source.getIncludeFactures());
        clone.setIncludeDepenses(source.getIncludeDepenses());
        clone.setIncludeFondsCaisse(source.getIncludeFondsCaisse());
        clone.setIncludeProduitsModifPrix(source.getIncludeProduitsModifPrix());
        clone.setIncludeTransactions(source.getIncludeTransactions());
        clone.setIncludeBonCommande(source.getIncludeBonCommande());
        clone.setIncludeBonPayment(source.getIncludeBonPayment());
        clone.setIncludeRecouvrement(source.getIncludeRecouvrement());
        clone.setComputeStockStats(source.getComputeStockStats());
        clone.setComputePeremptionStats(source.getComputePeremptionStats());
        clone.setComputeDepenseStats(source.getComputeDepenseStats());
        clone.setComputeProductStats(source.getComputeProductStats());
        clone.setComputeSparklineStats(source.getComputeSparklineStats());
        clone.setComputeChangesStats(source.getComputeChangesStats());
        clone.setSelectedDepartementIds(source.getSelectedDepartementIds());
        clone.setSelectedCategoryIds(source.getSelectedCategoryIds());
        clone.setSelectedUserIds(source.getSelectedUserIds());
        clone.setSelectedClientIds(source.getSelectedClientIds());
        clone.setSelectedFournisseurIds(source.getSelectedFournisseurIds());
        clone.setTypeFilterOptions(source.getTypeFilterOptions());
        clone.setFilter(source.getFilter());
        clone.setCodePromo(source.getCodePromo());
        clone.setPrestataireIds(source.getPrestataireIds());
        clone.setEquipementIds(source.getEquipementIds());
        clone.setColumnFilters(source.getColumnFilters());
        return clone;
    }

    private List<ProduitStats> parseJsonToProduitStatsList(Object jsonObj) {
        try {
            String json = extractJsonString(jsonObj);
            if (json == null || json.isEmpty()) return new java.util.ArrayList<>();
            // Each item is read as a raw map so that numeric fields can be coerced whatever JSON
            // type they arrive as.
            List<Map<String, Object>> raw = objectMapper.readValue(json, List.class);
            List<ProduitStats> result = new java.util.ArrayList<>();
            for (Map<String, Object> item : raw) {
                ProduitStats ps = new ProduitStats();
                ps.setEquipementId(strOrEmpty(item.get("equipement_id")));
                ps.setFactureId(strOrEmpty(item.get("facture_id")));
                ps.setReferenceProduit(strOrEmpty(item.get("reference_produit")));
                ps.setNom(strOrEmpty(item.get("nom")));
                ps.setCategorie(strOrEmpty(item.get("categorie")));
                ps.setFourniseur(strOrEmpty(item.get("fourniseur")));
                ps.setFactureRef(strOrEmpty(item.get("facture_ref")));
                ps.setNbrVente(getIntValue(item.get("nbr_vente")));
                ps.setNbreArticleVendu(getDoubleValue(item.get("nbre_article_vendu")));
                ps.setQuantite(getDoubleValue(item.get("quantite")));
                ps.setPrixTotal(getDoubleValue(item.get("prix_total")));
                ps.setPrixTotalHt(getDoubleValue(item.get("prix_total_ht")));
                ps.setMargeTotal(getDoubleValue(item.get("marge_total")));
                ps.setPrixUReel(getDoubleValue(item.get("prix_u_reel")));
                ps.setPrixUTheorique(getDoubleValue(item.get("prix_u_theorique")));
                // An unknown type name leaves equipementType unset instead of failing the list.
                if (item.get("equipement_type") != null) {
                    try { ps.setEquipementType(EquipementType.valueOf(item.get("equipement_type").toString())); }
                    catch (IllegalArgumentException ignored) {}
                }
                ps.setNbrOffert(getDoubleValue(item.get("nbr_offert")));
                result.add(ps);
            }
            return result;
        } catch (Exception e) {
            // Any failure is logged and yields an empty list, so a malformed product column does
            // not fail the whole result.
            log.error("Erreur parsing ProduitStats", e);
            return new java.util.ArrayList<>();
        }
    }

    /**
     * Normalises each prestataire entry to fixed keys and Java types (String, Integer, Double);
     * '[]' short-circuits to an empty list.
     */
    private List<Map<String, Object>> parseJsonToPrestataireSummaryList(Object jsonObj) {
        try {
            String json = extractJsonString(jsonObj);
            if (json == null || json.isEmpty() || "[]".equals(json)) return new java.util.ArrayList<>();
            List<Map<String, Object>> raw = objectMapper.readValue(json, List.class);
            List<Map<String, Object>> result = new java.util.ArrayList<>();
            for (Map<String, Object> item : raw) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("prestataire_id", strOrEmpty(item.get("prestataire_id")));
                entry.put("prestataire_name", strOrEmpty(item.get("prestataire_name")));
                entry.put("nbr_factures", getIntValue(item.get("nbr_factures")));
                entry.put("chiffre_affaire", getDoubleValue(item.get("chiffre_affaire")));
                entry.put("recette", getDoubleValue(item.get("recette")));
                result.add(entry);
            }
            return result;
        } catch (Exception e) {
            log.error("Erreur parsing prestataireSummaryList", e);
            return new java.util.ArrayList<>();
        }
    }

    /**
     * Normalises each recouvrement entry to fixed keys, with text defaulting to '' and the amount
     * to 0.0.
     */
    private List<Map<String, Object>> parseJsonToRecouvrementList(Object jsonObj) {
        try {
            String json = extractJsonString(jsonObj);
            if (json == null || json.isEmpty() || "[]".equals(json)) return new java.util.ArrayList<>();
            List<Map<String, Object>> raw = objectMapper.readValue(json, List.class);
            List<Map<String, Object>> result = new java.util.ArrayList<>();
            for (Map<String, Object> item : raw) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("receiver_name", strOrEmpty(item.get("receiver_name")));
                entry.put("no_facture", strOrEmpty(item.get("no_facture")));
                entry.put("payement_type", strOrEmpty(item.get("payement_type")));
                entry.put("montant_total_recouvrement", getDoubleValue(item.get("montant_total_recouvrement")));
                result.add(entry);
            }
            return result;
        } catch (Exception e) {
            log.error("Erreur parsing recouvrementList", e);
            return new java.util.ArrayList<>();
        }
    }

    private List<FactureEquipement> parseJsonToFactureEquipementList(Object jsonObj) {
        return parseJsonToList(jsonObj, FactureEquipement.class, "FactureEquipement");
    }

    private List<Facture> parseJsonToFactureList(Object jsonObj) {
        return parseJsonToList(jsonObj, Facture.class, "Facture");
    }

    private List<Depense> parseJsonToDepenseList(Object jsonObj) {
        return parseJsonToList(jsonObj, Depense.class, "Depense");
    }

    private List<FondCaisse> parseJsonToFondCaisseList(Object jsonObj) {
        return parseJsonToList(jsonObj, FondCaisse.class, "FondCaisse");
    }

    private List<RapportVente> parseJsonToRapportVenteList(Object jsonObj) {
        return parseJsonToList(jsonObj, RapportVente.class, "RapportVente");
    }

    private List<ProduitStats> parseJsonToProduitModifPrixList(Object jsonObj) {
        return parseJsonToList(jsonObj, ProduitStats.class, "ProduitModifPrix");
    }

    private List<CodePromoRistourneStats> parseJsonToCodePromoRistourneStatsList(Object jsonObj) {
        return parseJsonToList(jsonObj, CodePromoRistourneStats.class, "CodePromoRistourneStats");
    }

    /**
     * Generic typed parse through the snake_case mapper. A failure is logged with the label and
     * returns an empty list, so one malformed section does not fail the whole result.
     */
    private <T> List<T> parseJsonToList(Object jsonObj, Class<T> clazz, String label) {
        try {
            String json = extractJsonString(jsonObj);
            if (json == null || json.isEmpty()) return new java.util.ArrayList<>();
            return objectMapper.readValue(json,
                    objectMapper.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (Exception e) {
            log.error("Erreur parsing {}", label, e);
            return new java.util.ArrayList<>();
        }
    }

    /**
     * Keeps only numeric values, as doubles; errors return an empty map without logging.
     */
    private Map<String, Double> parseJsonToMap(Object jsonObj) {
        try {
            String json = extractJsonString(jsonObj);
            if (json == null || json.isEmpty()) return new HashMap<>();
            Map<String, Object> raw = objectMapper.readValue(json, Map.class);
            Map<String, Double> result = new HashMap<>();
            raw.forEach((k, v) -> { if (v instanceof Number) result.put(k, ((Number) v).doubleValue()); });
            return result;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /**
     * Keeps numeric items as ints and drops anything else; errors return an empty list without
     * logging.
     */
    private List<Integer> parseJsonToIntegerList(Object jsonObj) {
        try {
            String json = extractJsonString(jsonObj);
            if (json == null || json.isEmpty() || "[]".equals(json)) return new java.util.ArrayList<>();
            List<Object> raw = objectMapper.readValue(json, List.class);
            return raw.stream()
                    .filter(item -> item instanceof Number)
                    .map(item -> ((Number) item).intValue())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            return new java.util.ArrayList<>();
        }
    }

    /**
     * Strings pass through unchanged. A PostgreSQL PGobject is recognised by class name and read
     * through a reflective getValue call, so the driver class is not needed at compile time. Other
     * objects are serialised by the mapper, with toString as the last resort.
     */
    private String extractJsonString(Object jsonObj) {
        if (jsonObj == null) return null;
        if (jsonObj instanceof String) return (String) jsonObj;
        try {
            if (jsonObj.getClass().getName().equals("org.postgresql.util.PGobject")) {
                java.lang.reflect.Method getValue = jsonObj.getClass().getMethod("getValue");
                return (String) getValue.invoke(jsonObj);
            }
            return objectMapper.writeValueAsString(jsonObj);
        } catch (Exception e) {
            return jsonObj.toString();
        }
    }

    /**
     * A Number becomes a double, BigDecimal from numeric columns included; text is parsed; NULL or
     * unparsable text gives 0.0.
     */
    private Double getDoubleValue(Object value) {
        if (value == null) return 0.0;
        if (value instanceof Number) return ((Number) value).doubleValue();
        try { return Double.parseDouble(value.toString()); }
        catch (NumberFormatException e) { return 0.0; }
    }

    /**
     * A Number becomes an int by truncation and text is parsed as an integer only, so '12.5' gives
     * 0; NULL gives 0.
     */
    private Integer getIntValue(Object value) {
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).intValue();
        try { return Integer.parseInt(value.toString()); }
        catch (NumberFormatException e) { return 0; }
    }

    private String strOrEmpty(Object value) {
        return value != null ? value.toString() : "";
    }

    /**
     * Null means enabled, so compute flags default to on.
     */
    private boolean isEnabled(Boolean value) {
        return value == null || value;
    }

    /**
     * All-zero result for the no-row case. periodType 'month' with 12 expected points matches the
     * month granularity, while the sparkline arrays stay empty.
     */
    private FinancialStatsDatas createEmptyFinancialStatsDatas(FinancialStatsRequest request) {
        FinancialStatsDatas result = new FinancialStatsDatas();
        result.setRapportFullMode(Boolean.TRUE.equals(request.getIncludeFactures())
                || Boolean.TRUE.equals(request.getIncludeFactureEquipements())
                || Boolean.TRUE.equals(request.getIncludeDepenses())
                || Boolean.TRUE.equals(request.getIncludeFondsCaisse()));
        result.setAsFourniseur(false);
        result.setPeriodType("month");
        result.setExpectedPoints(12);
        result.setChiffreDaffaire(0.0); result.setTotalVente(0.0); result.setRemiseTotal(0.0);
        result.setImpayeTotal(0.0); result.setTotalRistournes(0.0);
        result.setRistournesParCode(new java.util.ArrayList<>());
        result.setOffert(0.0); result.setDegustation(0.0); result.setMargeTheorique(0.0);
        result.setDepenses(0.0); result.setReglement(0.0); result.setRecetteTotal(0.0);
        result.setTaxeADeduireRecette(0.0);
        result.setEnCaisse(0.0); result.setTotalTransactions(0.0); result.setPayementTypeStats(new HashMap<>());
        result.setFondDeCaisse(0.0); result.setTotalVersement(0.0); result.setTotalHorsMachine(0.0);
        result.setStockAmount(0.0); result.setStockMerchandiseAmount(0.0); result.setTotalMargin(0.0);
        result.setQteArticles(0.0); result.setNbrDesignation(0); result.setStockNormal(0);
        result.setAlertStock(0); result.setRuptureStock(0);
        result.setTotalVenteProduitSortie(0.0); result.setTotalAchatProduitSortie(0.0);
        result.setDejaPerime(0.0); result.setEncourDePermemtion(0.0); result.setEncorBien(0.0);
        result.setTotalPeremption(0.0); result.setBonCommande(0.0); result.setModifPrix(0.0);
        result.setMargeObserve(0.0); result.setChangeStock(0.0); result.setChangeRecette(0.0);
        result.setChangeDepense(0.0); result.setChangeMarge(0.0); result.setChangeImpaye(0.0);
        result.setTotalRecouvrement(0.0);
        result.setRecouvrementList(new java.util.ArrayList<>());
        result.setFacturesList(new java.util.ArrayList<>());
        result.setFacturesOfferList(new java.util.ArrayList<>());
        result.setFacturesDegustationList(new java.util.ArrayList<>());
        result.setDepensesList(new java.util.ArrayList<>());
        result.setFondCaisseList(new java.util.ArrayList<>());
        result.setTransactionList(new java.util.ArrayList<>());
        result.setBonPaymentList(new java.util.ArrayList<>());
        result.setProduitStatsList(new java.util.ArrayList<>());
        result.setProduitRemiseStatsList(new java.util.ArrayList<>());
        result.setProduitLePlusVenduList(new java.util.ArrayList<>());
        result.setProduitLePlusRentableList(new java.util.ArrayList<>());
        result.setProduitStatsListFourniseur(new java.util.ArrayList<>());
        result.setProduitsModifList(new java.util.ArrayList<>());
        result.setFactureEquipementsList(new java.util.ArrayList<>());
        result.setSparklineStockData(new java.util.ArrayList<>());
        result.setSparklineRecetteData(new java.util.ArrayList<>());
        result.setSparklineDepenseData(new java.util.ArrayList<>());
        result.setSparklineMargeData(new java.util.ArrayList<>());
        result.setSparklineImpayeData(new java.util.ArrayList<>());
        result.setDerniersRapports(new java.util.ArrayList<>());
        return result;
    }

    /**
     * Adds channel statistics only when the optional service is present, and returns the same
     * object either way.
     */
    private FinancialStatsDatas enrichChannelStats(FinancialStatsDatas result, FinancialStatsRequest request) {
        if (channelStatsService != null) {
            channelStatsService.enrich(result, request);
        }
        return result;
    }
}
