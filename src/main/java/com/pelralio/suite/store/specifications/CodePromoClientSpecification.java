/*
 * Builds Specifications that select CodePromoClient rows of one structure whose deleteAt is null.
 * One factory applies no time limit and the other limits rows to a createAt window. Both follow
 * the same pipeline: base conditions first, then appendTextFilter for the free-text search, then
 * addColumnFilterPredicates for per-column filters. Each helper appends to the same predicate list
 * before everything is joined with AND.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public class CodePromoClientSpecification {

    public static Specification<CodePromoClient> findByStructureIdWithFilters(String structureId,
                                                                              String filter,
                                                                              List<ColumnFilterDTO> columnFilters) {
        // The predicate list is created fresh on each evaluation, so repeated queries with the
        // same specification do not accumulate conditions.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));
            appendTextFilter(root, cb, predicates, filter);
            addColumnFilterPredicates(root, cb, predicates, columnFilters);
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    public static Specification<CodePromoClient> findByStructureIdAndCreateDateBetweenWithFilters(String structureId,
                                                                                                  OffsetDateTime startDate,
                                                                                                  OffsetDateTime endDate,
                                                                                                  String filter,
                                                                                                  List<ColumnFilterDTO> columnFilters) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));
            // between is inclusive at both ends. With startDate 10:00 and endDate 12:00, rows
            // created at exactly 10:00 or 12:00 are returned.
            predicates.add(cb.between(root.get("createAt"), startDate, endDate));
            appendTextFilter(root, cb, predicates, filter);
            addColumnFilterPredicates(root, cb, predicates, columnFilters);
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Appends a single OR over four lower-cased columns, so a row matches when any of codePromo,
     * description, nomDuPromoteur or numeroDuPromoteur contains the text. For example, "Ete"
     * becomes "%ete%". A null or blank filter adds nothing.
     */
    private static void appendTextFilter(Root<CodePromoClient> root,
                                         CriteriaBuilder cb,
                                         List<Predicate> predicates,
                                         String filter) {
        if (filter != null && !filter.trim().isEmpty()) {
            String filterPattern = "%" + filter.trim().toLowerCase() + "%";
            predicates.add(cb.or(
                cb.like(cb.lower(root.get("codePromo")), filterPattern),
                cb.like(cb.lower(root.get("description")), filterPattern),
                cb.like(cb.lower(root.get("nomDuPromoteur")), filterPattern),
                cb.like(cb.lower(root.get("numeroDuPromoteur")), filterPattern)
            ));
        }
    }

    /**
     * Adds at most one predicate per entry, each ANDed with the rest. Two entries on the same
     * column both apply, so a row must satisfy both.
     */
    public static void addColumnFilterPredicates(Root<CodePromoClient> root,
                                                  CriteriaBuilder cb,
                                                  List<Predicate> predicates,
                                                  List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        for (ColumnFilterDTO columnFilter : columnFilters) {
            // Entries that are null or that have a null or blank column or value are skipped
            // before any attribute is resolved.
            if (columnFilter == null
                    || columnFilter.getColumn() == null || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            // Only column and value are trimmed. The operator reaches ColumnFilterUtils exactly as
            // received.
            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();

            switch (column) {
                // description is searched by the free-text filter but has no case in this switch,
                // so a column filter on it falls to default and adds nothing.
                case "codePromo" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("codePromo"), value, operator));
                case "nomDuPromoteur" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("nomDuPromoteur"), value, operator));
                case "numeroDuPromoteur" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("numeroDuPromoteur"), value, operator));
                // remise, restourne, montantAcquit and montantTotal go through numberPredicate,
                // and the three timestamp columns go through datePredicate.
                case "remise" -> predicates.add(
                        ColumnFilterUtils.numberPredicate(cb, root.get("remise"), value, operator));
                case "restourne" -> predicates.add(
                        ColumnFilterUtils.numberPredicate(cb, root.get("restourne"), value, operator));
                case "abonnement" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("abonnement"), value, operator));
                // codePromoType is passed through as(String.class) so the text helper receives a
                // String-typed expression, in the same way as the plain text columns.
                case "codePromoType" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("codePromoType").as(String.class), value, operator));
                case "updateAt" -> predicates.add(
                        ColumnFilterUtils.datePredicate(cb, root.get("updateAt"), value, operator));
                case "createAt" -> predicates.add(
                        ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
                // expireAt is only reachable through a column filter. Neither factory restricts it
                // otherwise.
                case "expireAt" -> predicates.add(
                        ColumnFilterUtils.datePredicate(cb, root.get("expireAt"), value, operator));
                case "montantAcquit" -> predicates.add(
                        ColumnFilterUtils.numberPredicate(cb, root.get("montantAcquit"), value, operator));
                case "montantTotal" -> predicates.add(
                        ColumnFilterUtils.numberPredicate(cb, root.get("montantTotal"), value, operator));
                default -> {
                    // Colonne non supportée : ignorée pour éviter de casser la requête.
                }
            }
        }
    }
}
