/*
 * Builds a single native PostgreSQL query from chained CTEs that yields five sparkline series
 * (stock added, revenue, expenses, margin, unpaid) for one structure over a date range, runs it
 * through the EntityManager and turns the five JSON arrays into integer lists. The params CTE
 * fixes dates, structure and a granularity, periods generates the point indexes, each grouped CTE
 * sums one metric per key from periodKeyExpr, and the normalized CTEs scale each series to 0–100
 * against its own maximum. Later CTEs reference earlier ones by name, and every appender closes
 * with a comma except the last normalized CTE, so the append order in buildAllSparklines is
 * required.
 */
package com.pelralio.suite.store.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

// ============================================================
// SparklineSqlHelper — Service utilitaire pour construire les CTEs de sparklines
// Factorise tout le SQL partagé entre les 5 métriques de sparklines.
// ============================================================
@Service
public class SparklineSqlHelper {

	/**
	 * Container-injected persistence context; used only to create the native query in
	 * buildAllSparklines.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	// ─────────────────────────────────────────────────────────
	// HELPERS DE CONSTRUCTION SQL
	// ─────────────────────────────────────────────────────────

	public void appendParamsCTE(StringBuilder sql) {
		// The named parameters here are bound in bindParams. period_type comes from the whole-day
		// gap between the dates: a gap of 0 or 1 gives 'hour', 5 gives 'day', 30 gives 'week', 365
		// gives 'month', and anything over 730 gives 'year'.
		sql.append("params AS (\n");
		sql.append("  SELECT\n");
		sql.append("    CAST(:startDate AS TIMESTAMPTZ) AS start_date,\n");
		sql.append("    CAST(:endDate   AS TIMESTAMPTZ) AS end_date,\n");
		sql.append("    :structureId AS structure_id,\n");
		sql.append("    CASE\n");
		sql.append("      WHEN (CAST(:endDate AS date) - CAST(:startDate AS date)) <= 1   THEN 'hour'\n");
		sql.append("      WHEN (CAST(:endDate AS date) - CAST(:startDate AS date)) <= 7   THEN 'day'\n");
		sql.append("      WHEN (CAST(:endDate AS date) - CAST(:startDate AS date)) <= 60  THEN 'week'\n");
		sql.append("      WHEN (CAST(:endDate AS date) - CAST(:startDate AS date)) <= 730 THEN 'month'\n");
		sql.append("      ELSE 'year'\n");
		sql.append("    END AS period_type\n");
		sql.append("),\n\n");
	}

	public void appendPeriodsCTE(StringBuilder sql) {
		// generate_series includes both bounds, so the upper bound N yields N+1 indexes: 24 for
		// hour, 7 for day, 8 for week, 12 for month and 5 for year. Each normalized series has one
		// row per index, so this sets every sparkline's length.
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
	}

	/**
	 * Expression CASE commune pour calculer la clé de période depuis une colonne timestamp.
	 * @param col la colonne à extraire (ex: "f.create_at", "ms.create_at")
	 */
	public String periodKeyExpr(String col) {
		// The keys must fall in the same 0-based range as period_index in periods; keys outside
		// it match no point and are dropped.
		return "CASE\n"
			+ "      WHEN (SELECT period_type FROM params) = 'hour'  THEN EXTRACT(HOUR  FROM " + col + ")::INTEGER\n"
			+ "      WHEN (SELECT period_type FROM params) = 'day'   THEN (CAST(" + col + " AS date) - CAST((SELECT start_date FROM params) AS date))::INTEGER\n"
			+ "      WHEN (SELECT period_type FROM params) = 'week'  THEN ((CAST(" + col + " AS date) - CAST((SELECT start_date FROM params) AS date)) / 7)::INTEGER\n"
			+ "      WHEN (SELECT period_type FROM params) = 'month' THEN (EXTRACT(MONTH FROM " + col + ") - 1)::INTEGER\n"
			+ "      ELSE (EXTRACT(YEAR FROM " + col + ") - EXTRACT(YEAR FROM (SELECT start_date FROM params)))::INTEGER\n"
			+ "    END";
	}

	// ─────────────────────────────────────────────────────────
	// MÉTHODE PRINCIPALE : construit et exécute la requête unique
	// ─────────────────────────────────────────────────────────

	public FinancialStatsDatas buildAllSparklines(FinancialStatsRequest request, String depenseUserCondition) {
		// The query opens with a single WITH, and each appender writes its own CTE name, body and
		// closing.
		StringBuilder sql = new StringBuilder("WITH\n");

		// params and periods must come first because every later CTE selects from them.
		// factures_grouped must precede the margin CTEs, which join it. The normalized CTEs need
		// all grouped CTEs, and the final SELECT must come last.
		appendParamsCTE(sql);
		appendPeriodsCTE(sql);
		appendFacturesGroupedCTE(sql);
		appendStockSparklineCTE(sql);
		// The condition string is inserted as-is between the date filter and GROUP BY. It must
		// therefore be empty or a fragment that continues the WHERE clause.
		appendDepenseSparklineCTE(sql, depenseUserCondition);
		appendMargeSparklineCTE(sql);
		appendImpayeSparklineCTE(sql);
		appendAllNormalizedCTEs(sql);
		appendAllSparklineSelect(sql);

		Query query = entityManager.createNativeQuery(sql.toString());
		bindParams(query, request);

		// The final SELECT has no FROM, so it returns exactly one row. Its five columns are in the
		// order written by appendAllSparklineSelect, which fixes indexes 0 to 4 below.
		Object[] row = (Object[]) query.getSingleResult();

		return FinancialStatsDatas.builder()
				.sparklineStockData(parseJsonToIntegerList(row[0]))
				.sparklineRecetteData(parseJsonToIntegerList(row[1]))
				.sparklineDepenseData(parseJsonToIntegerList(row[2]))
				.sparklineMargeData(parseJsonToIntegerList(row[3]))
				.sparklineImpayeData(parseJsonToIntegerList(row[4]))
				.build();
	}

	// ─────────────────────────────────────────────────────────
	// CTE : FACTURES GROUPÉES (base pour recette et marge)
	// ─────────────────────────────────────────────────────────

	private void appendFacturesGroupedCTE(StringBuilder sql) {
		// Sums revenue per period key. It skips soft-deleted and replaced invoices and is scoped
		// to the structure and apiObjetId. BETWEEN includes both ends of the range. This CTE also
		// feeds the revenue normalization and the margin base.
		sql.append("factures_grouped AS (\n");
		sql.append("  SELECT ").append(periodKeyExpr("f.create_at")).append(" AS period_key,\n");
		sql.append("         SUM(f.montant_total) AS total_recettes\n");
		sql.append("  FROM facture f\n");
		sql.append("  WHERE f.delete_at IS NULL\n");
		sql.append("    AND f.remplacee_par_facture_id IS NULL\n");
		sql.append("    AND f.structure_id = (SELECT structure_id FROM params)\n");
		sql.append("    AND f.api_objet_id = :apiObjetId\n");
		sql.append("    AND f.create_at BETWEEN (SELECT start_date FROM params)\n");
		sql.append("                        AND (SELECT end_date   FROM params)\n");
		sql.append("  GROUP BY period_key\n");
		sql.append("),\n\n");
	}

	// ─────────────────────────────────────────────────────────
	// CTE : STOCK GROUPÉ
	// ─────────────────────────────────────────────────────────

	private void appendStockSparklineCTE(StringBuilder sql) {
		// Only AJOUT movements count. COALESCE makes a NULL reason pass the filter; without it,
		// NULL <> 'rectificative' evaluates to NULL and the row would be dropped. No apiObjetId
		// filter applies here.
		sql.append("stock_sparkline_grouped AS (\n");
		sql.append("  SELECT ").append(periodKeyExpr("ms.create_at")).append(" AS period_key,\n");
		sql.append("         SUM(ms.quantite) AS total_qte_ajoute\n");
		sql.append("  FROM mouvement_stock ms\n");
		sql.append("  WHERE ms.delete_at IS NULL\n");
		sql.append("    AND ms.structure_id = (SELECT structure_id FROM params)\n");
		sql.append("    AND ms.create_at BETWEEN (SELECT start_date FROM params)\n");
		sql.append("                         AND (SELECT end_date   FROM params)\n");
		sql.append("    AND ms.mouvement_type = 'AJOUT'\n");
		sql.append("    AND COALESCE(ms.mouvement_raison_type, '') <> 'rectificative'\n");
		sql.append("  GROUP BY period_key\n");
		sql.append("),\n\n");
	}

	// ─────────────────────────────────────────────────────────
	// CTE : DÉPENSE GROUPÉE
	// ─────────────────────────────────────────────────────────

	private void appendDepenseSparklineCTE(StringBuilder sql, String depenseUserCondition) {
		sql.append("depense_sparkline_grouped AS (\n");
		sql.append("  SELECT ").append(periodKeyExpr("d.create_at")).append(" AS period_key,\n");
		sql.append("         SUM(d.somme_depense) AS total_depense\n");
		sql.append("  FROM depense d\n");
		sql.append("  WHERE d.delete_at IS NULL\n");
		sql.append("    AND d.structure_id = (SELECT structure_id FROM params)\n");
		sql.append("    AND d.create_at BETWEEN (SELECT start_date FROM params)\n");
		sql.append("                        AND (SELECT end_date   FROM params)\n");
		// The caller-supplied filter narrows which expenses are summed.
		sql.append(depenseUserCondition);
		sql.append("  GROUP BY period_key\n");
		sql.append("),\n\n");
	}

	// ─────────────────────────────────────────────────────────
	// CTE : MARGE GROUPÉE
	// ─────────────────────────────────────────────────────────

	private void appendMargeSparklineCTE(StringBuilder sql) {
		// Marge unitaire HT : prix personnalisé TTC ramené en HT, sinon marge produit appliquée au prix
		sql.append("fe_base_sparkline AS (\n");
		// Unit margin excluding tax. With a custom price of 120 and 20% VAT, the price is 120/1.2
		// = 100, minus prix 70 and a discount of 5, giving 25. Without a custom price, prix 70 at
		// 30% margin gives 21. NULLIF avoids dividing by zero when the VAT is -100.
		sql.append("  SELECT fe.facture_id,\n");
		sql.append("         CASE\n");
		sql.append("           WHEN fe.costum_prix IS NOT NULL\n");
		sql.append("           THEN fe.costum_prix / NULLIF(1 + COALESCE(fe.tva_vente, 0) / 100.0, 0)\n");
		sql.append("                - COALESCE(fe.prix, 0) - COALESCE(fe.remise_prix, 0)\n");
		sql.append("           ELSE COALESCE(fe.prix, 0) * COALESCE(fe.marge_produit, 0) / 100.0\n");
		sql.append("         END AS marge_unitaire_ht,\n");
		sql.append("         fe.qte_selectionne\n");
		sql.append("  FROM facture_equipement fe\n");
		sql.append("  JOIN factures_grouped fg ON fg.period_key IS NOT NULL\n");
		sql.append("  WHERE fe.delete_at IS NULL\n");
		// Only top-level invoice lines are kept; child lines have a parent id.
		sql.append("    AND fe.parent_facture_equipement_id IS NULL\n");
		sql.append("    AND fe.structure_id = (SELECT structure_id FROM params)\n");
		sql.append("),\n\n");

		// Joins back to facture to get create_at for the period key, reapplies the same invoice
		// filters, and sums unit margin times selected quantity.
		sql.append("marge_sparkline_grouped AS (\n");
		sql.append("  SELECT ").append(periodKeyExpr("f.create_at")).append(" AS period_key,\n");
		sql.append("         SUM(fb.marge_unitaire_ht * fb.qte_selectionne) AS total_marge\n");
		sql.append("  FROM fe_base_sparkline fb\n");
		sql.append("  JOIN facture f ON f.id = fb.facture_id AND f.delete_at IS NULL AND f.remplacee_par_facture_id IS NULL\n");
		sql.append("  WHERE f.create_at BETWEEN (SELECT start_date FROM params)\n");
		sql.append("                        AND (SELECT end_date   FROM params)\n");
		sql.append("  GROUP BY period_key\n");
		sql.append("),\n\n");
	}

	// ─────────────────────────────────────────────────────────
	// CTE : IMPAYÉ GROUPÉ
	// ─────────────────────────────────────────────────────────

	private void appendImpayeSparklineCTE(StringBuilder sql) {
		// Payments are summed per chain root. COALESCE makes an invoice without a chain root its
		// own root, so payments on any invoice in a chain count toward the whole chain.
		sql.append("transactions_par_facture AS (\n");
		sql.append("  SELECT COALESCE(fx.chaine_racine_id, fx.id) AS racine, SUM(t.montant) AS somme_transactions\n");
		sql.append("  FROM transaction t\n");
		sql.append("  JOIN facture fx ON fx.id = t.facture_id AND fx.delete_at IS NULL\n");
		sql.append("  WHERE t.delete_at IS NULL\n");
		sql.append("    AND t.structure_id = (SELECT structure_id FROM params)\n");
		sql.append("    AND t.api_objet_id = :apiObjetId\n");
		sql.append("    AND t.transaction_type = 'VENTE'\n");
		sql.append("  GROUP BY COALESCE(fx.chaine_racine_id, fx.id)\n");
		sql.append("),\n\n");

		// Unpaid equals the invoice total minus the payments on its root, floored at 0. A total of
		// 100 with 60 paid gives 40, and 120 paid gives 0. The LEFT JOIN keeps invoices with no
		// payment, and COALESCE treats their sum as 0. OFFERT and DEGUSTATION invoices are
		// excluded.
		sql.append("impaye_sparkline_grouped AS (\n");
		sql.append("  SELECT ").append(periodKeyExpr("f.create_at")).append(" AS period_key,\n");
		sql.append("         SUM(GREATEST(0, f.montant_total - COALESCE(t.somme_transactions, 0))) AS total_impaye\n");
		sql.append("  FROM facture f\n");
		sql.append("  LEFT JOIN transactions_par_facture t ON t.racine = COALESCE(f.chaine_racine_id, f.id)\n");
		sql.append("  WHERE f.delete_at IS NULL\n");
		sql.append("    AND f.remplacee_par_facture_id IS NULL\n");
		sql.append("    AND f.structure_id = (SELECT structure_id FROM params)\n");
		sql.append("    AND f.api_objet_id = :apiObjetId\n");
		sql.append("    AND f.create_at BETWEEN (SELECT start_date FROM params)\n");
		sql.append("                        AND (SELECT end_date   FROM params)\n");
		sql.append("    AND f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
		sql.append("  GROUP BY period_key\n");
		sql.append("),\n\n");
	}

	// ─────────────────────────────────────────────────────────
	// CTEs : NORMALISATION (de chaque métrique vers [0-100])
	// ─────────────────────────────────────────────────────────

	private void appendAllNormalizedCTEs(StringBuilder sql) {
		// Each call scales one grouped CTE. Only the last call passes true, so no comma precedes
		// the final SELECT.
		appendNormalized(sql, "sparkline_stock_normalized",    "stock_sparkline_grouped",    "total_qte_ajoute", "ssg", false);
		appendNormalized(sql, "sparkline_recette_normalized",  "factures_grouped",           "total_recettes",   "fg",  false);
		appendNormalized(sql, "sparkline_depense_normalized",  "depense_sparkline_grouped",  "total_depense",    "dsg", false);
		appendNormalized(sql, "sparkline_marge_normalized",    "marge_sparkline_grouped",    "total_marge",      "msg", false);
		appendNormalized(sql, "sparkline_impaye_normalized",   "impaye_sparkline_grouped",   "total_impaye",     "isg", true);
	}

	/**
	 * For each period index, the value is divided by the source CTE's maximum, multiplied by 100
	 * and rounded. With a maximum of 200 and a value of 50, the result is 25. The maximum covers
	 * every source row, including keys with no matching index. Indexes with no data get 0 through
	 * COALESCE. If the maximum is null or not positive, every point is 0.
	 */
	private void appendNormalized(StringBuilder sql, String cteName, String sourceCte,
	                               String valueCol, String alias, boolean last) {
		sql.append(cteName).append(" AS (\n");
		sql.append("  SELECT p.period_index,\n");
		sql.append("    CASE\n");
		sql.append("      WHEN (SELECT COALESCE(MAX(").append(valueCol).append("), 0) FROM ").append(sourceCte).append(") > 0\n");
		sql.append("      THEN ROUND((COALESCE(").append(alias).append(".").append(valueCol).append(", 0)::numeric / NULLIF((SELECT MAX(").append(valueCol).append(") FROM ").append(sourceCte).append("), 0)) * 100)\n");
		sql.append("      ELSE 0\n");
		sql.append("    END::int AS normalized_value\n");
		sql.append("  FROM periods p\n");
		// The LEFT JOIN runs from periods, so every index gets a row even when the metric has
		// none.
		sql.append("  LEFT JOIN ").append(sourceCte).append(" ").append(alias).append(" ON ").append(alias).append(".period_key = p.period_index\n");
		sql.append("  ORDER BY p.period_index\n");
		sql.append(last ? ")\n\n" : "),\n\n");
	}

	// ─────────────────────────────────────────────────────────
	// SELECT FINAL : 5 json_agg en une seule ligne
	// ─────────────────────────────────────────────────────────

	private void appendAllSparklineSelect(StringBuilder sql) {
		// The SELECT has no FROM and consists of five scalar subqueries, producing a single row.
		sql.append("SELECT\n");
		appendJsonAgg(sql, "sparkline_stock_normalized",   "ssn", "sparkline_stock_data",   false);
		appendJsonAgg(sql, "sparkline_recette_normalized", "srn", "sparkline_recette_data", false);
		appendJsonAgg(sql, "sparkline_depense_normalized", "sdn", "sparkline_depense_data", false);
		appendJsonAgg(sql, "sparkline_marge_normalized",   "smn", "sparkline_marge_data",   false);
		appendJsonAgg(sql, "sparkline_impaye_normalized",  "sin", "sparkline_impaye_data",  true);
	}

	private void appendJsonAgg(StringBuilder sql, String cte, String alias, String colName, boolean last) {
		sql.append("  COALESCE(\n");
		// json_agg carries its own ORDER BY, so the array order does not depend on the ORDER BY
		// inside the CTE.
		sql.append("    (SELECT json_agg(").append(alias).append(".normalized_value").append(" ORDER BY ").append(alias).append(".period_index)\n");
		sql.append("     FROM ").append(cte).append(" ").append(alias).append("),\n");
		// json_agg over zero rows returns NULL, so COALESCE substitutes an empty JSON array.
		sql.append("    '[]'::json\n");
		sql.append("  ) AS ").append(colName).append(last ? "\n" : ",\n");
	}

	// ─────────────────────────────────────────────────────────
	// UTILITAIRES
	// ─────────────────────────────────────────────────────────

	public void bindParams(Query query, FinancialStatsRequest request) {
		// Dates are sent as their toString form and cast to TIMESTAMPTZ in SQL, so that text must
		// be parseable by PostgreSQL. A null start or end date throws a NullPointerException here.
		query.setParameter("startDate", request.getStartDate().toString());
		query.setParameter("endDate", request.getEndDate().toString());
		query.setParameter("structureId", request.getStructureId());
		// apiObjetId is used by factures_grouped, transactions_par_facture and
		// impaye_sparkline_grouped.
		query.setParameter("apiObjetId", request.getApiObjetId());
	}

	/**
	 * A null input gives an empty list. Other inputs are read as JSON text, directly or through
	 * toString. Non-numeric elements are dropped, and numbers are truncated by intValue. Any
	 * exception while parsing also yields an empty list instead of propagating.
	 */
	public List<Integer> parseJsonToIntegerList(Object raw) {
		if (raw == null) {
			return new ArrayList<>();
		}
		try {
			String json = raw instanceof String s ? s : raw.toString();
			List<Object> list = new ObjectMapper().readValue(json, List.class);
			return list.stream()
					.filter(v -> v instanceof Number)
					.map(v -> ((Number) v).intValue())
					.collect(Collectors.toList());
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}
}
