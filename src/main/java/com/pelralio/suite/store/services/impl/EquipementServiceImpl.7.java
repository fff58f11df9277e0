package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.PeremptionStatusFilter;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class EquipementServiceImpl implements EquipementService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Only the first sort order is used; any further orders are ignored. With no sort,
     * defaultOrder is written as given.
     */
    private void appendNativeOrderBy(
            StringBuilder sql,
            Pageable pageable,
            String structureId,
            boolean prixAsTtc,
            String defaultOrder) {
        Sort sort = pageable.getSort();
        if (sort == null || !sort.isSorted()) {
            sql.append("ORDER BY ").append(defaultOrder).append(" ");
            return;
        }

        Sort.Order order = sort.iterator().next();
        String dir = order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC";
        String prop = order.getProperty() == null ? "" : order.getProperty().trim();
        String expr = switch (prop) {
            case "name" -> "e.name";
            case "codeBar", "code_bar" -> "e.code_bar";
            case "category" -> "e.category";
            case "qteRestante", "qte_restante" -> "e.qte_restante";
            case "perimeAt", "perime_at" -> "e.perime_at";
            case "fourniseurId", "fourniseur_id" -> "e.fourniseur_id";
            // Price sorting uses the same computed sale-price expression as the prix filter, so
            // order and filter agree on the value.
            case "prix" -> salePriceSqlExpression(structureId, prixAsTtc);
            case "createAt", "create_at" -> "e.create_at";
            case "updateAt", "update_at" -> "e.update_at";
            case "deleteAt", "delete_at" -> "e.delete_at";
            case "description" -> "e.description";
            case "equipementType", "equipement_type" -> "e.equipement_type";
            case "availableOnWeb", "available_on_web", "enLigne", "en_ligne" -> "e.available_on_web";
            case "costumPrix", "costum_prix" -> "e.costum_prix";
            // Unknown properties go into the SQL only if they are made of lowercase letters,
            // digits and underscores, prefixed with the e alias. Anything else sorts by name.
            default -> prop.matches("[a-z0-9_]+") ? "e." + prop : "e.name";
        };

        sql.append("ORDER BY ").append(expr).append(" ").append(dir).append(" ");
    }

    /**
     * Adds one AND clause per usable column filter, named cf0, cf1 and so on. Entries with a null
     * or blank column or value are skipped, and unknown columns add nothing. The counter advances
     * only when a clause was written, so bindColumnFilterParams can rebuild the same names.
     */
    private void appendColumnFiltersForNativeQuery(
            StringBuilder sql,
            List<ColumnFilterDTO> columnFilters,
            String structureId,
            boolean prixAsTtc) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int i = 0;
        for (ColumnFilterDTO cf : columnFilters) {
            if (cf == null || cf.getColumn() == null || cf.getColumn().trim().isEmpty()
                    || cf.getValue() == null || cf.getValue().trim().isEmpty()) {
                continue;
            }
            String col = cf.getColumn().trim();
            String operator = cf.getOperator();
            String p = "cf" + i;
            boolean indexed = true;
            switch (col) {
                case "name" -> appendNativeTextFilter(sql, "e.name", p, operator);
                case "codeBar" -> appendNativeTextFilter(sql, "e.code_bar", p, operator);
                case "category" -> appendNativeTextFilter(sql, "e.category", p, operator);
                case "qteRestante" -> appendNativeNumberFilter(sql, "e.qte_restante", p, operator);
                case "prix" -> appendNativeNumberFilter(sql, salePriceSqlExpression(structureId, prixAsTtc), p, operator);
                case "perimeAt" -> ColumnFilterUtils.appendNativeDateFilter(sql, "e.perime_at", p, operator);
                // Supplier filters match on the supplier's name through the fourniseur table, not
                // on the stored id. A missing name is treated as an empty string.
                case "fourniseurId" -> {
                    if (ColumnFilterUtils.isExactText(operator)) {
                        sql.append("AND EXISTS (SELECT 1 FROM fourniseur f WHERE f.id = e.fourniseur_id ")
                                .append("AND LOWER(COALESCE(f.nom, '')) = LOWER(:").append(p).append(")) ");
                    } else {
                        sql.append("AND EXISTS (SELECT 1 FROM fourniseur f WHERE f.id = e.fourniseur_id ")
                                .append("AND LOWER(COALESCE(f.nom, '')) LIKE LOWER(CONCAT('%', :").append(p).append(", '%'))) ");
                    }
                }
                // An unrecognised column writes no SQL, so it must not use up a parameter index
                // either.
                default -> indexed = false;
            }
            if (indexed) {
                i++;
            }
        }
    }

    /**
     * Matching ignores case, and a null column is compared as an empty string. Exact operators use
     * equality; every other operator is a substring LIKE.
     */
    private void appendNativeTextFilter(StringBuilder sql, String columnExpr, String p, String operator) {
        if (ColumnFilterUtils.isExactText(operator)) {
            sql.append("AND LOWER(COALESCE(").append(columnExpr).append(", '')) = LOWER(:").append(p).append(") ");
        } else {
            sql.append("AND LOWER(COALESCE(").append(columnExpr).append(", '')) LIKE LOWER(CONCAT('%', :").append(p).append(", '%')) ");
        }
    }

    /**
     * contains renders the value with two fixed decimals before matching, so 12.5 becomes "12.50"
     * and 0.5 becomes "0.50". A search for "2.5" therefore matches 12.5. The other operators
     * compare numerically, and a null column counts as 0.
     */
    private void appendNativeNumberFilter(StringBuilder sql, String columnExpr, String p, String operator) {
        String op = ColumnFilterUtils.normalizeOperator(operator);
        if ("contains".equals(op)) {
            sql.append("AND LOWER(TO_CHAR(COALESCE(").append(columnExpr).append(", 0), 'FM999999999999990.00')) LIKE LOWER(CONCAT('%', :").append(p).append(", '%')) ");
        } else {
            String sqlOp = ColumnFilterUtils.sqlNumberOperator(operator);
            sql.append("AND COALESCE(").append(columnExpr).append(", 0) ").append(sqlOp).append(" :").append(p).append(" ");
        }
    }

    /**
     * Parameter names here must line up with appendColumnFiltersForNativeQuery: both skip the same
     * blank entries and advance the index only for recognised columns. So with filters [name,
     * unknown, prix] the names are cf0 for name and cf1 for prix. If the two switches drift apart,
     * a placeholder goes unbound or a bind targets a name absent from the SQL.
     */
    private void bindColumnFilterParams(Query query, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int i = 0;
        for (ColumnFilterDTO cf : columnFilters) {
            if (cf == null || cf.getColumn() == null || cf.getColumn().trim().isEmpty()
                    || cf.getValue() == null || cf.getValue().trim().isEmpty()) {
                continue;
            }
            String col = cf.getColumn().trim();
            switch (col) {
                case "name", "codeBar", "category", "fourniseurId" ->
                        query.setParameter("cf" + i++, cf.getValue().trim());
                case "qteRestante", "prix" -> {
                    String op = ColumnFilterUtils.normalizeOperator(cf.getOperator());
                    if ("contains".equals(op)) {
                        // The contains operator compares against the formatted text of the number,
                        // so the raw trimmed string is bound instead of a parsed value.
                        query.setParameter("cf" + i, cf.getValue().trim());
                    } else {
                        // A value that does not parse as a number is bound as 0, so the comparison
                        // still runs rather than failing.
                        Double n = ColumnFilterUtils.parseNumber(cf.getValue());
                        query.setParameter("cf" + i, n != null ? n : 0d);
                    }
                    i++;
                }
                case "perimeAt" -> {
                    query.setParameter("cf" + i, ColumnFilterUtils.bindDateParamValue(cf.getValue(), cf.getOperator()));
                    i++;
                }
                default -> {
                }
            }
        }
    }

    /**
     * Each parameter is bound only when its clause was added to the SQL. Binding a name that the
     * query text does not contain is rejected by JPA.
     */
    private void bindMagasinPeremptionParams(
            Query query,
            String normalizedFilter,
            boolean userHasNoDepartement,
            List<String> effectiveDepartementIds,
            List<String> categoryIds,
            List<String> fourniseurIds) {
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            // Lists are passed as String arrays to match the CAST(... AS text[]) in the SQL.
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        if (!userHasNoDepartement && effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            query.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }
    }

    /**
     * Stock states do not overlap. NORMAL means above the alert level and positive, ALERTE means
     * at or below the alert level but still positive, and RUPTURE means zero or negative. Blank or
     * unknown values add no condition.
     */
    private static void appendStockStatusFilter(StringBuilder sql, String stockStatus) {
        if (stockStatus == null || stockStatus.isBlank()) {
            return;
        }
        switch (stockStatus.trim().toUpperCase()) {
            case "NORMAL" -> sql.append("AND e.qte_restante > e.qte_alert_stock AND e.qte_restante > 0 ");
            case "ALERTE" -> sql.append("AND e.qte_restante <= e.qte_alert_stock AND e.qte_restante > 0 ");
            case "RUPTURE" -> sql.append("AND e.qte_restante <= 0 ");
            default -> {
            }
        }
    }

    /**
     * Any status other than the three named ones keeps rows that are already expired or about to
     * expire.
     */
    private static void appendPeremptionStatusWhere(StringBuilder sql, PeremptionStatusFilter status) {
        switch (status) {
            case PERIME -> sql.append("AND s.deja_perime > 0\n");
            case EN_COURS -> sql.append("AND s.encour_de_permemtion > 0\n");
            case BIEN -> sql.append("AND s.encor_bien > 0\n");
            default -> sql.append("AND (s.deja_perime > 0 OR s.encour_de_permemtion > 0)\n");
        }
    }

    /**
     * Sorting by the expiry counts or by price adds e.name as a tie-breaker, so rows with equal
     * counts keep a stable order across pages. Unknown properties, or no sort, fall back to name
     * ascending.
     */
    private String resolvePeremptionOrderClause(Pageable pageable, String structureId) {
        if (!pageable.getSort().isSorted()) {
            return "e.name ASC";
        }
        Sort.Order order = pageable.getSort().iterator().next();
        String dir = order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC";
        String prop = order.getProperty();
        if ("dejaPerime".equals(prop) || "deja_perime".equals(prop)) {
            return "s.deja_perime " + dir + ", e.name ASC";
        }
        if ("encourDePermemtion".equals(prop) || "encour_de_permemtion".equals(prop)) {
            return "s.encour_de_permemtion " + dir + ", e.name ASC";
        }
        if ("encorBien".equals(prop) || "encor_bien".equals(prop)) {
            return "s.encor_bien " + dir + ", e.name ASC";
        }
        if ("name".equals(prop)) {
            return "e.name " + dir;
        }
        if ("codeBar".equals(prop) || "code_bar".equals(prop)) {
            return "e.code_bar " + dir;
        }
        if ("qteRestante".equals(prop) || "qte_restante".equals(prop)) {
            return "e.qte_restante " + dir;
        }
        if ("prix".equals(prop)) {
            return salePriceTtcSqlExpression(structureId) + " " + dir + ", e.name ASC";
        }
        if ("category".equals(prop)) {
            return "e.category " + dir;
        }
        return "e.name ASC";
    }

    @Override
    public Page<Equipement> findAllForfaits(List<String> departementIds, String structureId, Pageable pageable, String filter) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                      "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                      "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        if (departementIds != null && !departementIds.isEmpty()) {
            sql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " +
                      "WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }

        appendNativeOrderBy(sql, pageable, structureId, false);

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
                .setParameter("equipementType", EquipementType.FORFAITS.name())
                .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        // The count query repeats the WHERE clauses of the page query but has no ORDER BY. Any
        // condition added above must also be added here, or the total will disagree with the rows.
        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        if (normalizedFilter != null) {
            countSql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                          "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                          "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        if (departementIds != null && !departementIds.isEmpty()) {
            countSql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " +
                           "WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }

        Query countQuery = entityManager.createNativeQuery(countSql.toString())
                .setParameter("equipementType", EquipementType.FORFAITS.name())
                .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        // Only bound when the EXISTS clause was appended to both queries.
        if (departementIds != null && !departementIds.isEmpty()) {
            query.setParameter("departementIds", departementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", departementIds.toArray(new String[0]));
        }

        // The offset is narrowed to int, as setFirstResult requires.
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());

        List<Equipement> results = query.getResultList();
        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new PageImpl<>(results, pageable, total);
    }

    @Override
    public Page<Equipement> findAllForfaitsAdvanced(
            String structureId, String userId, Pageable pageable, String filter,
            List<String> categoryIds, List<String> departementIds,
            List<String> fourniseurIds, List<ColumnFilterDTO> columnFilters) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        // A null result means the user has no departement, and only items with no departement are
        // shown. An empty list means nothing is visible, so an empty page is returned without
        // querying.
        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, departementIds);
        boolean userHasNoDepartement = effectiveDepartementIds == null;
        if (!userHasNoDepartement && effectiveDepartementIds.isEmpty()) {
            return new PageImpl<>(
                    Collections.emptyList(), pageable, 0L);
        }

        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                      "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                      "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }

        // Items whose departement_list is null or empty are visible to everyone. array_length
        // returns NULL for an empty array, which is why both checks are present.
        if (userHasNoDepartement) {
            sql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL " +
                       "OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            sql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL " +
                       "OR array_length(e.departement_list, 1) = 0 OR " +
                       "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " +
                       "WHERE dept = ANY(CAST(:departementIds AS text[])))) ");
        }

        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

        // The same column filters go into both queries, so cf indices are identical and
        // bindColumnFilterParams can be applied to each.
        appendColumnFiltersForNativeQuery(sql, columnFilters, structureId, false);
        appendNativeOrderBy(sql, pageable, structureId, false);

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
                .setParameter("equipementType", EquipementType.FORFAITS.name())
                .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        if (normalizedFilter != null) {
            countSql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                          "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                          "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            countSql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }

        if (userHasNoDepartement) {
            countSql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL " +
                            "OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            countSql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL " +
                            "OR array_length(e.departement_list, 1) = 0 OR " +
                            "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " +
                            "WHERE dept = ANY(CAST(:departementIds AS text[])))) ");
        }

        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            countSql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

        // No ORDER BY is added to the count query; ordering has no effect on COUNT(*).
        appendColumnFiltersForNativeQuery(countSql, columnFilters, structureId, false);

        Query countQuery = entityManager.createNativeQuery(countSql.toString())
                .setParameter("equipementType", EquipementType.FORFAITS.name())
                .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
            countQuery.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        // effectiveDepartementIds is non-null and non-empty here: the null case is
        // userHasNoDepartement, and the empty case returned earlier.
        if (!userHasNoDepartement && !effectiveDepartementIds.isEmpty()) {
            query.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
            countQuery.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }

        // Bound separately on each query because each has its own cf placeholders from its own
        // append call.
        bindColumnFilterParams(query, columnFilters);
        bindColumnFilterParams(countQuery, columnFilters);

        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());

        List<Equipement> results = query.getResultList();
        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new PageImpl<>(results, pageable, total);
    }

    @Override
    public Page<Equipement> findAllDeletedEquipementsByCreateDateBetween(
            OffsetDateTime startDate, OffsetDateTime endDate, String structureId, Pageable pageable, String filter) {
        // Delegates with null as the extra argument.
        return findAllDeletedEquipementsByCreateDateBetween(
                startDate, endDate, structureId, pageable, filter, null);
    }

}
