/*
 * Serves one page of rows that merges records of the same kind across several authorized
 * structures, built as SQL from a fixed catalog of resource descriptions. A request names a
 * catalog entry. The service checks access to the requested structures, then builds SQL in one of
 * two shapes. Stacked resources list each row with its structure. Grouped resources merge rows
 * that share a computed key and expose each metric per structure and, where defined, across all of
 * them. Filters and sorting are applied to the output columns, and a second count query gives the
 * total. Rows are then reshaped into identity, metrics and global maps.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.RoleKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AggregateQueryService {

    private final NamedParameterJdbcTemplate jdbc;
    private final ApiAuthorizationService apiAuthorizationService;
    /**
     * Resource name to description, built once in the constructor and only read afterwards;
     * several names point to the same description instance.
     */
    private final Map<String, ResourceSpec> catalog;

    public AggregateQueryService(
            NamedParameterJdbcTemplate jdbc,
            ApiAuthorizationService apiAuthorizationService
    ) {
        this.jdbc = jdbc;
        this.apiAuthorizationService = apiAuthorizationService;
        this.catalog = buildCatalog();
    }

    /**
     * Order is fixed: look up the spec, authorize, normalize paging and sort, build filters (which
     * add bind parameters), run the page and count queries, then reshape rows. An unknown resource
     * name fails with 400 before any authorization or SQL.
     */
    public Map<String, Object> page(AggregateRequest request) {
        ResourceSpec spec = catalog.get(request.resource());
        if (spec == null) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "Ressource d'agrégation inconnue");
        }
        // The structures returned here, not the raw request ids, supply the :ids scope, so rows
        // are limited to what the service authorized.
        List<Structure> structures = apiAuthorizationService.authorizeAtLeastTwo(
                request.userId(), request.abonnementId(), spec.roleKey(), request.structureIds());

        // A negative page becomes 0. A size of 0 or less becomes 20, and anything above 200 is
        // capped, so size 500 gives 200.
        int page = Math.max(request.page(), 0);
        int size = request.size() <= 0 ? 20 : Math.min(request.size(), 200);
        String sortAlias = resolveSort(spec, request.sortBy(), structures);
        // A null or false ascending flag sorts descending. NULLS LAST is appended in both
        // directions, so rows without a value always end the page.
        String direction = Boolean.TRUE.equals(request.ascending()) ? "ASC" : "DESC";

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ids", structures.stream().map(Structure::getId).toList());
        params.addValue("limit", size);
        // The long cast keeps page * size from overflowing int. Page 20,000,000 with size 200
        // gives 4,000,000,000, above the int maximum.
        params.addValue("offset", (long) page * size);

        // Must run before the queries are built, because it adds the :q and :fN parameters that
        // both queries read from the same parameter source.
        String filterSql = filterSql(spec, request, params);
        String sql;
        String countSql;
        // Both shapes end in a WHERE 1=1 so every filter fragment can start with AND. Filters run
        // on the outer query, where the quoted output aliases are visible.
        if (spec.stacked()) {
            sql = stackedSelect(spec) + filterSql + " ORDER BY " + sortAlias + " " + direction
                    + " NULLS LAST LIMIT :limit OFFSET :offset";
            // Counts the same filtered stacked rows without ORDER or LIMIT. The :limit and :offset
            // values stay in the shared parameters but this text does not use them.
            countSql = "SELECT count(*) FROM (" + stackedSelect(spec) + filterSql + ") counted";
        } else {
            String grouped = groupedCte(spec);
            sql = grouped + " SELECT * FROM grouped WHERE 1=1 " + filterSql
                    + " ORDER BY " + sortAlias + " " + direction + " NULLS LAST LIMIT :limit OFFSET :offset";
            // Counts merged keys, not source rows, so two structures sharing one key add 1 to the
            // total.
            countSql = grouped + " SELECT count(*) FROM grouped WHERE 1=1 " + filterSql;
        }

        List<Map<String, Object>> rows = jdbc.queryForList(sql, params);
        Long total = jdbc.queryForObject(countSql, params, Long.class);

        List<Map<String, Object>> content = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            content.add(toRow(spec, row));
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("content", content);
        // A null count result is reported as 0.
        body.put("totalElements", total == null ? 0L : total);
        body.put("number", page);
        body.put("size", size);
        body.put("readOnly", true);
        // Each response also describes the structures in scope and the column metadata, so a
        // client can lay out per-structure columns without a second call.
        body.put("structures", structures.stream().map(this::structureLabel).toList());
        body.put("identityColumns", spec.identity().stream().map(ColumnSpec::label).toList());
        body.put("metricColumns", spec.metrics().stream().map(MetricSpec::toMeta).toList());
        body.put("stacked", spec.stacked());
        // Totals are only computed for stacked resources that name a total column; specs built
        // with a null total column get no totals key.
        if (spec.stacked() && spec.totalColumn() != null) {
            body.put("totals", totals(spec, params));
        }
        return body;
    }

    /**
     * Sums the total column per structure over every non-deleted row in scope. The request filters
     * are not applied, so totals cover all rows, not just the page or the filtered set. The
     * "global" entry adds the per-structure sums. For example, 100.0 and 250.5 give a global of
     * 350.5.
     */
    private Map<String, Object> totals(ResourceSpec spec, MapSqlParameterSource params) {
        // Only a source that starts with the facture table gets the extra condition that keeps
        // rows whose remplacee_par_facture_id is null. This applies to factures and the names that
        // share its spec.
        String courant = spec.fromSql().startsWith("facture ") ? " AND t.remplacee_par_facture_id IS NULL" : "";
        String sql = "SELECT t.structure_id AS structure_id, coalesce(sum(" + spec.totalColumn()
                + "), 0) AS total FROM " + spec.fromSql()
                + " WHERE t.delete_at IS NULL" + courant + " AND " + scopeSql(spec) + " "
                + spec.extraWhere() + " GROUP BY t.structure_id";
        Map<String, Object> totals = new LinkedHashMap<>();
        double global = 0;
        for (Map<String, Object> row : jdbc.queryForList(sql, params)) {
            // A null or non-numeric total counts as 0 and still adds its structure key to the map.
            double value = row.get("total") instanceof Number number ? number.doubleValue() : 0;
            totals.put(String.valueOf(row.get("structure_id")), value);
            global += value;
        }
        totals.put("global", global);
        return totals;
    }

    /**
     * Builds one output row per source row, carrying merge_key, the structure id and the structure
     * name from the join, plus every identity and metric expression under its quoted alias.
     */
    private String stackedSelect(ResourceSpec spec) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(spec.mergeKeySql()).append(" AS merge_key, t.structure_id, s.name AS structure_name");
        for (ColumnSpec column : spec.identity()) {
            sql.append(", ").append(column.sql()).append(" AS \"").append(column.alias()).append('"');
        }
        for (MetricSpec metric : spec.metrics()) {
            sql.append(", ").append(metric.sql()).append(" AS \"").append(metric.alias()).append('"');
        }
        sql.append(" FROM ").append(spec.fromSql());
        sql.append(" JOIN structure s ON s.id = t.structure_id");
        sql.append(" WHERE t.delete_at IS NULL AND ").append(scopeSql(spec)).append(' ').append(spec.extraWhere());
        // The inner select is wrapped so that later filters and ORDER BY can refer to the aliases;
        // a WHERE on the same level could not see them.
        return "SELECT * FROM (" + sql + ") stacked WHERE 1=1 ";
    }

    /**
     * Three steps: base evaluates the expressions per source row; per_struct merges rows with the
     * same key inside one structure (identity by max, each metric by its own agg); grouped merges
     * across structures, building the _global and _by_structure columns. The result ends after the
     * grouped CTE, so callers append their own SELECT.
     */
    private String groupedCte(ResourceSpec spec) {
        StringBuilder base = new StringBuilder("WITH base AS (SELECT ");
        // When the source joins role_id_structure_id, the structure comes from the role row r,
        // which matches the r-based scope used by scopeSql.
        base.append(spec.mergeKeySql()).append(" AS merge_key, ")
                .append(spec.fromSql().contains("role_id_structure_id") ? "r" : "t").append(".structure_id");
        for (ColumnSpec column : spec.identity()) {
            base.append(", ").append(column.sql()).append(" AS \"").append(column.alias()).append('"');
        }
        for (MetricSpec metric : spec.metrics()) {
            base.append(", ").append(metric.sql()).append(" AS \"").append(metric.alias()).append('"');
        }
        base.append(" FROM ").append(spec.fromSql());
        base.append(" WHERE t.delete_at IS NULL AND ").append(scopeSql(spec)).append(' ').append(spec.extraWhere());

        // Duplicates inside one structure collapse here. Two products with the same barcode in one
        // structure give qteRestante as the sum of both when agg is sum, or the larger value when
        // agg is max.
        base.append("), per_struct AS (SELECT merge_key, structure_id");
        for (ColumnSpec column : spec.identity()) {
            base.append(", max(\"").append(column.alias()).append("\") AS \"").append(column.alias()).append('"');
        }
        for (MetricSpec metric : spec.metrics()) {
            base.append(", ").append(metric.agg()).append("(\"").append(metric.alias()).append("\") AS \"")
                    .append(metric.alias()).append('"');
        }
        base.append(" FROM base GROUP BY merge_key, structure_id");

        // Identity values take max across structures, so if names differ one of them is shown
        // rather than all.
        base.append("), grouped AS (SELECT merge_key");
        for (ColumnSpec column : spec.identity()) {
            base.append(", max(\"").append(column.alias()).append("\") AS \"").append(column.alias()).append('"');
        }
        for (MetricSpec metric : spec.metrics()) {
            // Only metrics with sumGlobal or a min/max globalAgg get a _global column. Others
            // exist only per structure, which limits how they can be sorted and filtered.
            if (metric.sumGlobal()) {
                base.append(", sum(\"").append(metric.alias()).append("\") AS \"")
                        .append(metric.alias()).append("_global\"");
            } else if ("min".equals(metric.globalAgg())) {
                base.append(", min(\"").append(metric.alias()).append("\") AS \"")
                        .append(metric.alias()).append("_global\"");
            } else if ("max".equals(metric.globalAgg())) {
                base.append(", max(\"").append(metric.alias()).append("\") AS \"")
                        .append(metric.alias()).append("_global\"");
            }
            // Every metric gets a JSON object keyed by structure id. For example, qteRestante
            // could be {"S1": 4, "S2": 10}, which is what per-structure filters and sorts read.
            base.append(", jsonb_object_agg(structure_id, to_jsonb(\"").append(metric.alias())
                    .append("\")) AS \"").append(metric.alias()).append("_by_structure\"");
        }
        base.append(" FROM per_struct GROUP BY merge_key) ");
        return base.toString();
    }

    /**
     * Returns AND fragments to place after WHERE 1=1 and binds their values into params. Filter
     * names f0, f1, … are numbered only for filters that pass the alias and operator check.
     */
    private String filterSql(ResourceSpec spec, AggregateRequest request, MapSqlParameterSource params) {
        StringBuilder sql = new StringBuilder();
        // The free-text search lowercases and wraps the term, so "Dupont" becomes %dupont%. It is
        // OR-ed over every identity column flagged as text. If the spec has no text columns, :q is
        // bound but no condition is added.
        if (request.filter() != null && !request.filter().isBlank()) {
            params.addValue("q", "%" + request.filter().trim().toLowerCase(Locale.ROOT) + "%");
            List<String> parts = new ArrayList<>();
            for (ColumnSpec column : spec.identity()) {
                if (column.text()) {
                    parts.add("lower(coalesce(\"" + column.alias() + "\"::text, '')) LIKE :q");
                }
            }
            if (!parts.isEmpty()) {
                sql.append(" AND (").append(String.join(" OR ", parts)).append(")");
            }
        }
        int index = 0;
        for (ColumnFilter filter : request.filters()) {
            String alias = filter.column();
            String structureId = null;
            // A column written "alias:structureId" targets one structure. The colon must come
            // after at least one character, so ":x" is read as a plain alias.
            int split = alias.indexOf(':');
            if (split > 0) {
                structureId = alias.substring(split + 1);
                alias = alias.substring(0, split);
            }
            // Unknown aliases and unsupported operators are skipped without error and consume no
            // parameter index.
            if (!knownAlias(spec, alias)
                    || !Set.of("eq", "contains", "gt", "gte", "lt", "lte").contains(filter.operator())) {
                continue;
            }
            String name = "f" + (index++);
            // Per-structure comparison applies only to grouped metrics. On stacked specs the
            // structure suffix is dropped and the alias is filtered as a whole column.
            if (structureId != null && !spec.stacked() && spec.metric(alias) != null) {
                // The structure must be one of the ids the caller asked for, otherwise the filter
                // is ignored. Its name index has already been used, so numbering continues with a
                // gap.
                if (!request.structureIds().contains(structureId)) {
                    continue;
                }
                params.addValue(name + "sid", structureId);
                params.addValue(name, numeric(filter.value()));
                // jsonb_typeof guards the cast. A structure whose value is not a JSON number
                // yields NULL, so the comparison is not true and the row is dropped. For
                // nbrAchat:S1 gt 5, {"S1": 7} passes and {"S1": null} does not.
                sql.append(" AND ((CASE WHEN jsonb_typeof(\"").append(alias).append("_by_structure\" -> :").append(name)
                        .append("sid) = 'number' THEN (\"").append(alias).append("_by_structure\" ->> :").append(name)
                        .append("sid)::numeric END) ").append(sqlOp(filter.operator())).append(" :").append(name).append(")");
                continue;
            }
            // Summed metrics compare the parsed number against the cross-structure _global total,
            // using the operator's SQL symbol.
            if (spec.metric(alias) != null && spec.metric(alias).sumGlobal()) {
                params.addValue(name, numeric(filter.value()));
                sql.append(" AND \"").append(alias).append("_global\" ").append(sqlOp(filter.operator()))
                        .append(" :").append(name);
                continue;
            }
            // The LIKE pattern is bound first. For "eq" the same name is bound again right after,
            // replacing it with the bare lowercase value. Any operator other than "eq" on a text
            // or non-summed column becomes a case-insensitive "contains", so "gt" or "lt" on these
            // columns do not compare order.
            // A grouped metric with no global matches when the value of any structure matches.
            String column = "\"" + alias + "\"";
            String close = "";
            // Grouped metrics with a min/max global compare as text on their _global column.
            // Metrics with no global open an EXISTS over the per-structure JSON, closed after the
            // comparison by the close string.
            if (!spec.stacked() && spec.metric(alias) != null) {
                if (spec.metric(alias).globalAgg() != null) {
                    column = "\"" + alias + "_global\"";
                } else {
                    sql.append(" AND EXISTS (SELECT 1 FROM jsonb_each_text(\"").append(alias)
                            .append("_by_structure\") e WHERE true");
                    column = "e.value";
                    close = ")";
                }
            }
            params.addValue(name, "%" + filter.value().toLowerCase(Locale.ROOT) + "%");
            if ("eq".equals(filter.operator())) {
                params.addValue(name, filter.value().toLowerCase(Locale.ROOT));
                sql.append(" AND lower(coalesce(").append(column).append("::text, '')) = :").append(name).append(close);
            } else {
                sql.append(" AND lower(coalesce(").append(column).append("::text, '')) LIKE :").append(name).append(close);
            }
        }
        return sql.toString();
    }

    /**
     * Accepts identity aliases and metric aliases only, so filters cannot reach merge_key or the
     * structure columns.
     */
    private boolean knownAlias(ResourceSpec spec, String alias) {
        if (spec.identity().stream().anyMatch(column -> column.alias().equals(alias))) {
            return true;
        }
        return spec.metric(alias) != null;
    }

    /**
     * Returns the ORDER BY expression. An identity alias wins first. A metric with a structure
     * suffix sorts by that structure's JSON value. A metric with a global sorts by _global.
     * Anything else falls back to the spec's default sort.
     */
    private String resolveSort(ResourceSpec spec, String sortBy, List<Structure> structures) {
        String rawSort = sortBy == null || sortBy.isBlank() ? spec.defaultSort() : sortBy;
        int split = rawSort.indexOf(':');
        String sortAlias = split > 0 ? rawSort.substring(0, split) : rawSort;
        String sortStructureId = split > 0 ? rawSort.substring(split + 1) : null;
        // An identity alias ignores any structure suffix, so "name:S1" sorts by name.
        if (spec.identity().stream().anyMatch(column -> column.alias().equals(sortAlias))) {
            return "\"" + sortAlias + "\"";
        }
        MetricSpec metric = spec.metric(sortAlias);
        if (metric == null) {
            return quoteSort(spec.defaultSort());
        }
        // The suffix must match an authorized structure id. Single quotes are also stripped before
        // the id is placed into the literal. An example is (qteRestante_by_structure ->>
        // 'S1')::numeric.
        if (sortStructureId != null && structures.stream().anyMatch(structure -> structure.getId().equals(sortStructureId))) {
            return "(\"" + sortAlias + "_by_structure\" ->> '" + sortStructureId.replace("'", "") + "')::numeric";
        }
        // Metrics that exist only per structure, such as clientStatus, cannot be sorted without a
        // structure suffix and use the default sort instead.
        if (!metric.sumGlobal() && metric.globalAgg() == null) {
            return quoteSort(spec.defaultSort());
        }
        return "\"" + sortAlias + "_global\"";
    }

    /**
     * Reshapes one SQL row into key, identity, metrics and global maps, where metrics maps each
     * alias to values by structure id.
     */
    private Map<String, Object> toRow(ResourceSpec spec, Map<String, Object> row) {
        Map<String, Object> identity = new LinkedHashMap<>();
        for (ColumnSpec column : spec.identity()) {
            identity.put(column.alias(), row.get(column.alias()));
        }
        // Stacked rows belong to one structure, so its id and name are added to the identity.
        if (spec.stacked()) {
            identity.put("structureId", row.get("structure_id"));
            identity.put("structureName", row.get("structure_name"));
        }
        Map<String, Object> metrics = new LinkedHashMap<>();
        Map<String, Object> global = new LinkedHashMap<>();
        for (MetricSpec metric : spec.metrics()) {
            Object byStructure = row.get(metric.alias() + "_by_structure");
            // A grouped _by_structure value is kept as-is if the driver returns it as a Map.
            // Otherwise its string form is passed on.
            if (byStructure instanceof Map<?, ?> map) {
                metrics.put(metric.alias(), map);
            } else if (byStructure != null && !spec.stacked()) {
                metrics.put(metric.alias(), byStructure.toString());
            } else if (spec.stacked()) {
                Map<String, Object> one = new LinkedHashMap<>();
                Object structureId = row.get("structure_id");
                if (structureId != null) {
                    one.put(String.valueOf(structureId), row.get(metric.alias()));
                }
                metrics.put(metric.alias(), one);
            }
            // Only metrics given a _global column by the grouped query fill global, so stacked
            // rows leave it empty.
            if (row.containsKey(metric.alias() + "_global")) {
                global.put(metric.alias(), row.get(metric.alias() + "_global"));
            }
        }
        Map<String, Object> mapped = new LinkedHashMap<>();
        mapped.put("key", row.get("merge_key"));
        mapped.put("identity", identity);
        mapped.put("metrics", metrics);
        mapped.put("global", global);
        return mapped;
    }

    /**
     * Sources that join role_id_structure_id are scoped by the role's structure, and all others by
     * the row's own structure_id.
     */
    private String scopeSql(ResourceSpec spec) {
        if (spec.fromSql().contains("role_id_structure_id")) {
            return "r.structure_id IN (:ids)";
        }
        return "t.structure_id IN (:ids)";
    }

    /**
     * Default sorts that are already quoted or contain an expression are used unchanged. A bare
     * alias such as create_at is wrapped in double quotes.
     */
    private String quoteSort(String sort) {
        if (sort.startsWith("\"") || sort.contains("(")) {
            return sort;
        }
        return "\"" + sort + "\"";
    }

    private Map<String, Object> structureLabel(Structure structure) {
        Map<String, Object> label = new LinkedHashMap<>();
        label.put("id", structure.getId());
        label.put("name", structure.getName());
        label.put("currencyCode", structure.getCurrencyCode());
        return label;
    }

    /**
     * Any operator without a mapping compares with "=".
     */
    private static String sqlOp(String operator) {
        return switch (operator) {
            case "gt" -> ">";
            case "gte" -> ">=";
            case "lt" -> "<";
            case "lte" -> "<=";
            default -> "=";
        };
    }

    /**
     * Spaces are removed and a comma becomes the decimal point, so "1 234,5" parses as 1234.5.
     * Unparsable input becomes 0 and is still compared.
     */
    private static double numeric(String value) {
        try {
            return Double.parseDouble(value.replace(" ", "").replace(",", "."));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * The merge key is the phone's digits only, so "+33 6 12" and "33612" give tel:33612. An empty
     * or digitless phone gives row:<id>, which never merges with another row.
     */
    private static String phoneKey(String column) {
        return "CASE WHEN regexp_replace(coalesce(" + column + ", ''), '[^0-9]', '', 'g') = '' THEN 'row:' || t.id "
                + "ELSE 'tel:' || regexp_replace(coalesce(" + column + ", ''), '[^0-9]', '', 'g') END";
    }

    /**
     * The barcode is trimmed but not lowercased, so barcodes differing only in case stay separate;
     * a blank barcode keeps the row on its own.
     */
    private static String barKey() {
        return "CASE WHEN btrim(coalesce(t.code_bar, '')) = '' THEN 'row:' || t.id ELSE 'bar:' || btrim(t.code_bar) END";
    }

    /**
     * Trims and lowercases the column under the given prefix. For example, " Acme " with prefix
     * nom gives nom:acme, and blank values fall back to a per-row key.
     */
    private static String textKey(String column, String prefix) {
        return "CASE WHEN btrim(coalesce(" + column + ", '')) = '' THEN 'row:' || t.id "
                + "ELSE '" + prefix + ":' || lower(btrim(" + column + ")) END";
    }

    /**
     * The keys are the resource names accepted in requests. Aliases added with catalog.get reuse
     * an entry put earlier, so each must come after the entry it copies.
     */
    private static Map<String, ResourceSpec> buildCatalog() {
        Map<String, ResourceSpec> catalog = new LinkedHashMap<>();

        // The three client resources share one spec shape and differ only in the extra WHERE text
        // appended after the scope condition.
        catalog.put("clients", clients(RoleKey.CLIENT_VIEW.getName(), ""));
        catalog.put("prospects", clients(RoleKey.CLIENT_VIEW.getName(), " AND t.client_status = 'PROSPECT' "));
        catalog.put("relances", clients(RoleKey.CLIENT_VIEW.getName(), " AND t.last_follow_up_at IS NOT NULL "));

        catalog.put("equipements", products(RoleKey.DESIGNATION_PRODUIT_VIEW.getName(), "PRODUIT", ""));
        catalog.put("magasin", products(RoleKey.DESIGNATION_PRODUIT_VIEW.getName(), "PRODUIT", ""));
        // Limits perimes to products whose perime_at is set and already in the past at query time.
        catalog.put("perimes", products(RoleKey.DESIGNATION_PRODUIT_PEREMPTION_VIEW.getName(), "PRODUIT",
                " AND t.perime_at IS NOT NULL AND t.perime_at < now() "));
        catalog.put("services", products(RoleKey.SERVICE_VIEW.getName(), "SERVICE", ""));
        catalog.put("forfaits", products(RoleKey.FORFAIT_VIEW.getName(), "FORFAITS", ""));

        catalog.put("inventaires", inventory());
        catalog.put("fournisseurs", fournisseurs());
        // Categories and departments read the same table and split on category_type. The merge key
        // includes the type, so equal titles of different types stay separate.
        catalog.put("categories", categories(RoleKey.CATEGORIE_VIEW.getName(), " AND t.category_type <> 'DEPARTEMENT' "));
        catalog.put("departements", categories(RoleKey.DEPARTEMENT_VIEW.getName(), " AND t.category_type = 'DEPARTEMENT' "));
        catalog.put("garanties", garanties());
        catalog.put("codes-promo", codesPromo());
        catalog.put("collaborateurs", collaborateurs());
        catalog.put("plan-comptable", planComptable());
        catalog.put("balance", balance());
        catalog.put("bilan", bilan());

        // Stacked resources use t.id as merge key, so rows never merge across structures. Each is
        // listed once with its structure, and the total column feeds the per-structure totals.
        catalog.put("factures", stacked(RoleKey.FACTURE_VIEW.getName(),
                "facture t LEFT JOIN client c ON c.id = t.client_id LEFT JOIN user_account u ON u.id = t.vendeur_id",
                "t.id",
                List.of(col("reference", "t.reference", true), col("create_at", "t.create_at", false),
                        col("client", "c.nom_complet", true), col("montant", "t.montant_total", false),
                        col("reste", "t.reste_apayer", false), col("factureStatus", "t.facture_status", true),
                        col("payementTypes", "array_to_string(t.payement_types, ', ')", true),
                        col("vendeur", "concat_ws(' ', u.first_name, u.last_name)", true)),
                List.of(), "montant_total", "create_at"));
        catalog.put("devis", stacked(RoleKey.DEVIS_VIEW.getName(),
                "devis_client t", "t.id",
                List.of(col("reference", "t.reference", true), col("create_at", "t.create_at", false),
                        col("montant", "t.montant_total", false)),
                List.of(), "montant_total", "create_at"));
        catalog.put("depenses", stacked(RoleKey.DEPENSE_VIEW.getName(),
                "depense t", "t.id",
                List.of(col("label", "t.label", true), col("create_at", "t.create_at", false),
                        col("sommeDepense", "t.somme_depense", false)),
                List.of(), "somme_depense", "create_at"));
        catalog.put("paiements-fournisseur", stacked(RoleKey.FOURNISSEUR_VIEW.getName(),
                "payment_fournisseur t", "t.id",
                List.of(col("reference", "t.reference", true), col("create_at", "t.create_at", false),
                        col("montant", "t.montant_payer", false), col("reste", "t.reste_apaye", false)),
                List.of(), "montant_payer", "create_at"));
        // A null total column here means bons-reception returns no totals map.
        catalog.put("bons-reception", stacked(RoleKey.BON_RECEPTION_GERER.getName(),
                "bon_commande t", "t.id",
                List.of(col("create_at", "t.create_at", false)),
                List.of(), null, "create_at"));
        catalog.put("bons-remboursement", stacked(RoleKey.BON_REMBOURSEMENT_VIEW.getName(),
                "bon_payment t", "t.id",
                List.of(col("reference", "t.reference", true), col("create_at", "t.create_at", false),
                        col("montant", "t.montant", false)),
                List.of(), "montant", "create_at"));
        catalog.put("additions", stacked(RoleKey.FACTURE_VIEW.getName(),
                "addition t", "t.id",
                List.of(col("reference", "t.reference", true), col("create_at", "t.create_at", false),
                        col("montant", "t.montant_total", false)),
                List.of(), "montant_total", "create_at"));
        catalog.put("transactions", stacked(RoleKey.FACTURE_VIEW.getName(),
                "transaction t", "t.id",
                List.of(col("payementType", "t.payement_type", true), col("create_at", "t.create_at", false),
                        col("montant", "t.montant", false)),
                List.of(), "montant", "create_at"));
        catalog.put("bons-impression", stacked(RoleKey.REGISTRE_BON_IMPRESSION_VIEW.getName(),
                "resto_bon_commande t", "t.id",
                List.of(col("create_at", "t.create_at", false)),
                List.of(), null, "create_at"));

        // Journal, report and accounting views below reuse the same spec instance as their source
        // resource, with the same role, columns and totals.
        catalog.put("journal-factures", catalog.get("factures"));
        catalog.put("journal-devis", catalog.get("devis"));
        catalog.put("journal-transactions", catalog.get("transactions"));
        catalog.put("journal-stock", stacked(RoleKey.JOURNAL_VIEW.getName(),
                "mouvement_stock t", "t.id",
                List.of(col("create_at", "t.create_at", false), col("motif", "t.motif", true),
                        col("quantite", "t.quantite", false)),
                List.of(), "quantite", "create_at"));
        catalog.put("journal-prix", stacked(RoleKey.JOURNAL_VIEW.getName(),
                "historique_prix t", "t.id",
                List.of(col("equipementName", "t.equipement_name", true), col("create_at", "t.create_at", false),
                        col("prixVente", "t.prix_vente", false)),
                List.of(), null, "create_at"));
        catalog.put("journal-approv", stacked(RoleKey.JOURNAL_VIEW.getName(),
                "historique_approv t", "t.id",
                List.of(col("create_at", "t.create_at", false)),
                List.of(), null, "create_at"));
        catalog.put("journal-recettes", stacked(RoleKey.JOURNAL_VIEW.getName(),
                "fond_caisse t", "t.id",
                List.of(col("titre", "t.titre", true), col("create_at", "t.create_at", false),
                        col("montantFinal", "t.montant_final", false)),
                List.of(), "montant_final", "create_at"));
        catalog.put("journal-equipements", catalog.get("journal-stock"));
        catalog.put("journal-ventes", catalog.get("factures"));

        catalog.put("rapports-vente", stacked(RoleKey.RAPPORT_VENTE_VIEW.getName(),
                "rapport_vente t", "t.id",
                List.of(col("faitPar", "t.fait_par", true), col("create_at", "t.create_at", false)),
                List.of(), null, "create_at"));
        catalog.put("rapports-depense", catalog.get("depenses"));
        catalog.put("rapports-fournisseur", catalog.get("paiements-fournisseur"));
        catalog.put("rapports-code-promo", catalog.get("codes-promo"));
        catalog.put("rapports-approv", catalog.get("journal-approv"));

        catalog.put("compta-journal", stacked(RoleKey.COMPTABILITE_VIEW.getName(),
                "compta_ecriture t", "t.id",
                List.of(col("libele", "t.libele", true), col("numeroCompte", "t.numero_compte", true),
                        col("create_at", "t.create_at", false), col("debit", "t.debit", false),
                        col("credit", "t.credit", false)),
                List.of(), "debit", "create_at"));
        catalog.put("compta-grand-livre", catalog.get("compta-journal"));
        catalog.put("compta-validations", catalog.get("compta-journal"));

        return catalog;
    }

    /**
     * Clients merge across structures by phone digits. Purchase counts and amounts are summed
     * globally, lastFollowUpAt takes the latest date across structures, and status-like values
     * exist only per structure.
     */
    private static ResourceSpec clients(String role, String extra) {
        return new ResourceSpec(role, "client t", phoneKey("t.telephone"), extra, false,
                List.of(col("nomComplet", "t.nom_complet", true), col("telephone", "t.telephone", true),
                        col("email", "t.email", true), col("ville", "t.ville", true),
                        col("pays", "t.pays", true), col("clientType", "t.client_type", true)),
                List.of(metric("nbrAchat", "coalesce(t.nbr_achat, 0)", "sum", true),
                        metric("amountFacture", "coalesce(t.amount_facture, 0)", "sum", true),
                        metric("nonPaye", "coalesce(t.non_paye, 0)", "sum", true),
                        metric("clientStatus", "t.client_status", "max", false),
                        metric("lastFollowUpAt", "t.last_follow_up_at", "max", false, "max"),
                        metric("qualification", "t.prospect_qualification_id", "max", false),
                        metric("isLost", "CASE WHEN t.is_lost THEN 1 ELSE 0 END", "max", false)),
                null, "nomComplet");
    }

    /**
     * The type is embedded as a literal before the extra condition, so perimes gets both the
     * PRODUIT restriction and the expiry test. perimeAt takes the earliest date across structures.
     */
    private static ResourceSpec products(String role, String type, String extra) {
        return new ResourceSpec(role, "equipement t", barKey(),
                " AND t.equipement_type = '" + type + "' " + extra, false,
                List.of(col("name", "t.name", true), col("codeBar", "t.code_bar", true),
                        col("category", "t.category", true), col("unite", "t.unite", true)),
                List.of(metric("prixAchat", "coalesce(t.prix, 0)", "max", false),
                        metric("prixVente", "coalesce(t.costum_prix, t.prix, 0)", "max", false),
                        metric("qteRestante", "coalesce(t.qte_restante, 0)", "sum", true),
                        metric("perimeAt", "t.perime_at", "min", false, "min")),
                null, "name");
    }

    /**
     * Every metric is summed both inside a structure and across structures. The two valuation
     * metrics multiply remaining quantity by purchase or sale price per row before summing.
     */
    private static ResourceSpec inventory() {
        return new ResourceSpec(RoleKey.INVENTAIRE_VIEW.getName(), "equipement t", barKey(),
                " AND t.equipement_type = 'PRODUIT' ", false,
                List.of(col("name", "t.name", true), col("codeBar", "t.code_bar", true)),
                List.of(metric("qteRestante", "coalesce(t.qte_restante, 0)", "sum", true),
                        metric("qteInitial", "coalesce(t.qte_initial, 0)", "sum", true),
                        metric("nbreVente", "coalesce(t.nbre_vente, 0)", "sum", true),
                        metric("nbreArticleVendu", "coalesce(t.nbre_article_vendu, 0)", "sum", true),
                        metric("valeurAchat", "coalesce(t.qte_restante, 0) * coalesce(t.prix, 0)", "sum", true),
                        metric("valeurVente", "coalesce(t.qte_restante, 0) * coalesce(t.costum_prix, t.prix, 0)", "sum", true)),
                null, "name");
    }

    /**
     * Suppliers merge on their lowercased trimmed name. The phone appears both as an identity
     * column and as a per-structure metric with no global.
     */
    private static ResourceSpec fournisseurs() {
        return new ResourceSpec(RoleKey.FOURNISSEUR_VIEW.getName(), "fourniseur t", textKey("t.nom", "nom"), "",
                false,
                List.of(col("nom", "t.nom", true), col("telephone", "t.phone", true), col("adresse", "t.adresse", true)),
                List.of(metric("phone", "t.phone", "max", false)),
                null, "nom");
    }

    /**
     * The present metric counts matching rows. For example, "Boissons" once in each of two
     * structures gives present_global 2 and {A:1, B:1}.
     */
    private static ResourceSpec categories(String role, String extraWhere) {
        return new ResourceSpec(role, "category t",
                "'cat:' || lower(btrim(coalesce(t.titre, ''))) || '|' || coalesce(t.category_type::text, '')",
                extraWhere, false,
                List.of(col("titre", "t.titre", true), col("categoryType", "t.category_type", true)),
                List.of(metric("present", "1", "sum", true)),
                null, "titre");
    }

    /**
     * Guarantees merge on their lowercased title, and duree keeps the largest day count per
     * structure with no global value.
     */
    private static ResourceSpec garanties() {
        return new ResourceSpec(RoleKey.GARANTIE_VIEW.getName(), "garanty t", textKey("t.titre", "gar"), "",
                false,
                List.of(col("titre", "t.titre", true), col("description", "t.description", true)),
                List.of(metric("duree", "coalesce(t.garanty_en_jours, 0)", "max", false)),
                null, "titre");
    }

    /**
     * utilisations counts each code's usages with reversed_at IS NULL through a correlated
     * subquery, then sums them per structure and globally.
     */
    private static ResourceSpec codesPromo() {
        return new ResourceSpec(RoleKey.CODE_PROMO_VIEW.getName(), "code_promo_client t",
                textKey("t.code_promo", "code"), "", false,
                List.of(col("codePromo", "t.code_promo", true)),
                List.of(metric("montantAcquis", "coalesce(t.montant_acquit, 0)", "sum", true),
                        metric("remise", "coalesce(t.remise, 0)", "max", false),
                        metric("utilisations", "(SELECT count(*) FROM code_promo_usage u WHERE u.code_promo_client_id = t.id AND u.reversed_at IS NULL)", "sum", true)),
                null, "codePromo");
    }

    /**
     * The key tries the matricule first, then the phone digits, then first and last name, and
     * finally the row id. The role join repeats users per role, and per_struct keeps one role name
     * per structure with max.
     */
    private static ResourceSpec collaborateurs() {
        return new ResourceSpec(RoleKey.COLLABORATEUR_VIEW.getName(),
                "user_account t JOIN role_id_structure_id r ON r.user_account_id = t.id AND r.delete_at IS NULL",
                "CASE WHEN btrim(coalesce(t.matricule, '')) <> '' THEN 'mat:' || lower(btrim(t.matricule)) "
                        + "WHEN regexp_replace(coalesce(t.phone, ''), '[^0-9]', '', 'g') <> '' THEN 'tel:' || regexp_replace(coalesce(t.phone, ''), '[^0-9]', '', 'g') "
                        + "WHEN btrim(coalesce(t.first_name, '') || coalesce(t.last_name, '')) <> '' THEN 'name:' || lower(btrim(coalesce(t.first_name, ''))) || '|' || lower(btrim(coalesce(t.last_name, ''))) "
                        + "ELSE 'row:' || t.id END", "", false,
                List.of(col("nom", "t.last_name", true), col("prenom", "t.first_name", true),
                        col("matricule", "t.matricule", true), col("telephone", "t.phone", true)),
                List.of(metric("role", "r.role_name", "max", false)),
                null, "nom");
    }

    /**
     * Accounts merge on the trimmed account number, falling back to the row id when it is blank.
     */
    private static ResourceSpec planComptable() {
        return new ResourceSpec(RoleKey.COMPTABILITE_VIEW.getName(), "compta_plan_comptable_ohada t",
                "'cpt:' || coalesce(nullif(btrim(t.numero_compte::text), ''), t.id)", "", false,
                List.of(col("numeroCompte", "t.numero_compte", true), col("intitule", "t.intitule_compte", true)),
                List.of(metric("present", "1", "sum", true)),
                null, "numeroCompte");
    }

    /**
     * balance and bilan read the same table with the same key. bilan also derives net as debit
     * minus credit per row before summing.
     */
    private static ResourceSpec balance() {
        return new ResourceSpec(RoleKey.COMPTABILITE_VIEW.getName(), "compta_balance t",
                "'cpt:' || coalesce(nullif(btrim(t.numero_compte), ''), t.id)", "", false,
                List.of(col("numeroCompte", "t.numero_compte", true), col("intitule", "t.intitule_compte", true)),
                List.of(metric("debit", "coalesce(t.montant_debite, 0)", "sum", true),
                        metric("credit", "coalesce(t.montant_credite, 0)", "sum", true)),
                null, "numeroCompte");
    }

    private static ResourceSpec bilan() {
        return new ResourceSpec(RoleKey.COMPTABILITE_VIEW.getName(), "compta_balance t",
                "'cpt:' || coalesce(nullif(btrim(t.numero_compte), ''), t.id)", "", false,
                List.of(col("numeroCompte", "t.numero_compte", true), col("intitule", "t.intitule_compte", true)),
                List.of(metric("brut", "coalesce(t.montant_debite, 0)", "sum", true),
                        metric("amort", "coalesce(t.montant_credite, 0)", "sum", true),
                        metric("net", "coalesce(t.montant_debite, 0) - coalesce(t.montant_credite, 0)", "sum", true)),
                null, "numeroCompte");
    }

    /**
     * Builds a stacked spec with no extra WHERE text.
     */
    private static ResourceSpec stacked(String role, String from, String key, List<ColumnSpec> identity,
                                        List<MetricSpec> metrics, String totalColumn, String defaultSort) {
        return new ResourceSpec(role, from, key, "", true, identity, metrics, totalColumn, defaultSort);
    }

    private static ColumnSpec col(String alias, String sql, boolean text) {
        return new ColumnSpec(alias, sql, text);
    }

    /**
     * Without an explicit global aggregate, a summed metric gets "sum" as its global and any other
     * metric gets none.
     */
    private static MetricSpec metric(String alias, String sql, String agg, boolean sumGlobal) {
        return new MetricSpec(alias, sql, agg, sumGlobal, sumGlobal ? "sum" : null);
    }

    private static MetricSpec metric(String alias, String sql, String agg, boolean sumGlobal, String globalAgg) {
        return new MetricSpec(alias, sql, agg, sumGlobal, globalAgg);
    }

    /**
     * Paging, sort and filter input for page. sortBy and each filter column accept "alias" or
     * "alias:structureId".
     */
    public record AggregateRequest(
            String resource,
            String userId,
            String abonnementId,
            List<String> structureIds,
            int page,
            int size,
            String sortBy,
            Boolean ascending,
            String filter,
            List<ColumnFilter> filters
    ) {
    }

    /**
     * The operator must be eq, contains, gt, gte, lt or lte, otherwise the filter is skipped.
     */
    public record ColumnFilter(String column, String operator, String value) {
    }

    /**
     * One catalog entry. fromSql must alias its main table as t, and extraWhere is appended after
     * the scope condition, so it must start with AND or be empty.
     */
    private record ResourceSpec(
            String roleKey,
            String fromSql,
            String mergeKeySql,
            String extraWhere,
            boolean stacked,
            List<ColumnSpec> identity,
            List<MetricSpec> metrics,
            String totalColumn,
            String defaultSort
    ) {
        /**
         * Linear lookup by alias that returns the first match, or null if no metric has that
         * alias.
         */
        MetricSpec metric(String alias) {
            for (MetricSpec metric : metrics) {
                if (metric.alias().equals(alias)) {
                    return metric;
                }
            }
            return null;
        }
    }

    /**
     * text marks the columns that the free-text search and case-insensitive matching use.
     */
    private record ColumnSpec(String alias, String sql, boolean text) {
        Map<String, String> label() {
            return Map.of("key", alias, "label", alias);
        }
    }

    /**
     * agg merges rows within one structure, and globalAgg, when not null, names the
     * cross-structure aggregate for min/max. toMeta reports only the sum flag.
     */
    private record MetricSpec(String alias, String sql, String agg, boolean sumGlobal, String globalAgg) {
        Map<String, Object> toMeta() {
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("key", alias);
            meta.put("label", alias);
            meta.put("sum", sumGlobal);
            return meta;
        }
    }
}
