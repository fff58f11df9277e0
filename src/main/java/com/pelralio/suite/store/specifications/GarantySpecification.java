/*
 * Builds a JPA Criteria filter that selects the Garanty rows of one structure whose deleteAt is
 * null. The rows can be narrowed further by a free-text search and by per-column filters.
 * findByStructureIdWithFilters returns a Specification whose lambda collects predicates into a
 * single list. It passes that list to addColumnFilterPredicates, which appends to it, and then
 * joins every entry with AND, so each added condition can only shrink the result.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Garanty;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public class GarantySpecification {

    /**
     * The arguments are captured by the returned lambda, which Spring Data runs each time it
     * builds a query from this Specification, so no predicate is created when this method is
     * called.
     */
    public static Specification<Garanty> findByStructureIdWithFilters(
            String structureId,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Filtre obligatoire : structureId
            predicates.add(cb.equal(root.get("structureId"), structureId));

            // Filtre par défaut : deleteAt IS NULL
            predicates.add(cb.isNull(root.get("deleteAt")));

            // Filtre global
            if (filter != null && !filter.trim().isEmpty()) {
                // Trimming, lowercasing and wrapping in % gives a case-insensitive contains match
                // against the lowercased columns, so "  Clim " becomes "%clim%"; toLowerCase()
                // here uses the JVM default locale.
                String filterPattern = "%" + filter.trim().toLowerCase() + "%";

                // A row passes if either titre or description contains the text; a null column
                // cannot match on its side of the OR.
                Predicate filterPredicate = cb.or(
                        cb.like(cb.lower(root.get("titre")), filterPattern),
                        cb.like(cb.lower(root.get("description")), filterPattern));

                predicates.add(filterPredicate);
            }

            // Filtres par colonne
            addColumnFilterPredicates(root, cb, predicates, columnFilters);

            // With no search and no usable column filters, only the structure and deleteAt
            // conditions remain.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Mutates the caller's list in place; a null or empty filter list leaves it untouched.
     */
    public static void addColumnFilterPredicates(
            Root<Garanty> root,
            CriteriaBuilder cb,
            List<Predicate> predicates,
            List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        for (ColumnFilterDTO columnFilter : columnFilters) {
            // Entries with a null or blank column or value are skipped one by one, so one bad
            // entry does not stop the others from applying.
            if (columnFilter == null || columnFilter.getColumn() == null ||
                    columnFilter.getColumn().trim().isEmpty() ||
                    columnFilter.getValue() == null ||
                    columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();

            // Column names must match exactly and case-sensitively after trimming, so "Titre"
            // falls to default. Each case picks the ColumnFilterUtils helper that fits the field's
            // type: text, number or date. Two entries for the same column both add a predicate, so
            // both must hold.
            switch (column) {
                case "titre":
                    predicates.add(ColumnFilterUtils.textPredicate(
                            cb, root.get("titre"), value, operator));
                    break;

                case "description":
                    predicates.add(ColumnFilterUtils.textPredicate(
                            cb, root.get("description"), value, operator));
                    break;

                case "garantyEnJours":
                    predicates.add(ColumnFilterUtils.numberPredicate(
                            cb, root.get("garantyEnJours"), value, operator));
                    break;

                case "createAt":
                    predicates.add(ColumnFilterUtils.datePredicate(
                            cb, root.get("createAt"), value, operator));
                    break;

                case "updateAt":
                    predicates.add(ColumnFilterUtils.datePredicate(
                            cb, root.get("updateAt"), value, operator));
                    break;

                default:
                    // Colonne non supportée : ignorée silencieusement
                    break;
            }
        }
    }

}
