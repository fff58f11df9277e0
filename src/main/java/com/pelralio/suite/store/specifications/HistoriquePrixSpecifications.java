/*
 * Builds a JPA Criteria filter for the HistoriquePrix records of one structure that have not been
 * soft-deleted. Optional filters cover employee ids, a createAt range, a free-text search over the
 * equipment and employee names, and per-column filters. The five-argument byStructureFilters
 * delegates to the six-argument one, and that one returns a lambda. The lambda fills a predicate
 * list, lets the private addColumnFilterPredicates append to it, and then ANDs every entry.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.HistoriquePrix;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.data.jpa.domain.Specification;

public final class HistoriquePrixSpecifications {

        /**
         * The private constructor leaves the static factories as the only entry points.
         */
        private HistoriquePrixSpecifications() {
        }

        public static Specification<HistoriquePrix> byStructureFilters(
                        String structureId,
                        OffsetDateTime startDate,
                        OffsetDateTime endDate,
                        List<String> userIds,
                        String filter) {
                // A null column-filter list makes addColumnFilterPredicates return at once, so
                // this overload behaves like the full one with no column filters.
                return byStructureFilters(structureId, startDate, endDate, userIds, filter, null);
        }

        public static Specification<HistoriquePrix> byStructureFilters(
                        String structureId,
                        OffsetDateTime startDate,
                        OffsetDateTime endDate,
                        List<String> userIds,
                        String filter,
                        List<ColumnFilterDTO> columnFilters) {
                return (root, query, cb) -> {
                        List<Predicate> predicates = new ArrayList<>();
                        predicates.add(cb.equal(root.get("structureId"), structureId));
                        predicates.add(cb.isNull(root.get("deleteAt")));

                        // The IN test keeps rows whose employerId is in the list; a null or empty
                        // list means no employee restriction at all, not a match on nothing.
                        if (userIds != null && !userIds.isEmpty()) {
                                predicates.add(root.get("employerId").in(userIds));
                        }

                        // The range is applied only when both bounds are present, and between
                        // includes both ends; a single bound on its own is ignored.
                        if (startDate != null && endDate != null) {
                                predicates.add(cb.between(root.get("createAt"), startDate, endDate));
                        }

                        if (filter != null && !filter.isBlank()) {
                                // Locale.ROOT keeps lowercasing independent of the server locale;
                                // " Perceuse " becomes "%perceuse%".
                                String pattern = "%" + filter.trim().toLowerCase(Locale.ROOT) + "%";
                                // coalesce turns a null name into "", so the lowered value is a
                                // real string and like yields false rather than null on that side
                                // of the OR.
                                Expression<String> equipementLower = cb
                                                .lower(cb.coalesce(root.get("equipementName"), ""));
                                Expression<String> employeLower = cb.lower(cb.coalesce(root.get("employeName"), ""));
                                predicates.add(cb.or(
                                                cb.like(equipementLower, pattern),
                                                cb.like(employeLower, pattern)));
                        }

                        addColumnFilterPredicates(root, cb, predicates, columnFilters);

                        // Every collected predicate must hold; the array constructor reference
                        // only sizes the array.
                        return cb.and(predicates.toArray(Predicate[]::new));
                };
        }

        /**
         * Reachable only through byStructureFilters. It appends to the list it is given and
         * returns without change for a null or empty filter list.
         */
        private static void addColumnFilterPredicates(
                        Root<HistoriquePrix> root,
                        CriteriaBuilder cb,
                        List<Predicate> predicates,
                        List<ColumnFilterDTO> columnFilters) {
                if (columnFilters == null || columnFilters.isEmpty()) {
                        return;
                }

                for (ColumnFilterDTO columnFilter : columnFilters) {
                        // Null entries and entries with a blank column or value are skipped
                        // individually; the others still apply.
                        if (columnFilter == null || columnFilter.getColumn() == null
                                        || columnFilter.getColumn().trim().isEmpty()
                                        || columnFilter.getValue() == null
                                        || columnFilter.getValue().trim().isEmpty()) {
                                continue;
                        }

                        String column = columnFilter.getColumn().trim();
                        String value = columnFilter.getValue().trim();
                        String operator = columnFilter.getOperator();

                        String filterPattern = "%" + value.toLowerCase(Locale.ROOT) + "%";

                        // Names must match exactly after trimming. Both "equipementName" and
                        // "equipementId" filter the equipment name text, and both "employerId" and
                        // "employeName" filter the employee name text, each wrapped in coalesce so
                        // that a null compares as "". The four price fields go to numberPredicate
                        // and createAt goes to datePredicate. Any other name adds nothing.
                        switch (column) {
                                case "equipementName":
                                case "equipementId":
                                        predicates.add(ColumnFilterUtils.textPredicate(
                                                        cb, cb.coalesce(root.get("equipementName"), ""), value,
                                                        operator));
                                        break;

                                case "prixAchat":
                                        predicates.add(ColumnFilterUtils.numberPredicate(
                                                        cb, root.get("prixAchat"), value, operator));
                                        break;

                                case "prixVente":
                                        predicates.add(ColumnFilterUtils.numberPredicate(
                                                        cb, root.get("prixVente"), value, operator));
                                        break;

                                case "prixAchatPrecedent":
                                        predicates.add(ColumnFilterUtils.numberPredicate(
                                                        cb, root.get("prixAchatPrecedent"), value, operator));
                                        break;

                                case "prixVentePrecedent":
                                        predicates.add(ColumnFilterUtils.numberPredicate(
                                                        cb, root.get("prixVentePrecedent"), value, operator));
                                        break;

                                case "createAt":
                                        predicates.add(ColumnFilterUtils.datePredicate(
                                                        cb, root.get("createAt"), value, operator));
                                        break;

                                case "employerId":
                                case "employeName":
                                        predicates.add(ColumnFilterUtils.textPredicate(
                                                        cb, cb.coalesce(root.get("employeName"), ""), value,
                                                        operator));
                                        break;

                                default:
                                        // Colonne non supportée : ignorée silencieusement
                                        break;
                        }
                }
        }

}
