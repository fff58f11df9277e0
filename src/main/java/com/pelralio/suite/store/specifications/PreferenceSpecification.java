/*
 * Builds a JPA Criteria filter that selects the Preference rows of one structure whose deleteAt is
 * null. The rows can be narrowed further by a free-text search over nom and description and by
 * per-column filters. findByStructureIdWithFilters returns a lambda that collects predicates into
 * a list, passes the list to addColumnFilterPredicates to extend it, and ANDs the whole list.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Preference;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public class PreferenceSpecification {

    /**
     * Nothing is evaluated here; the returned lambda reads these captured arguments each time a
     * query is built.
     */
    public static Specification<Preference> findByStructureIdWithFilters(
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
                // The search is case-insensitive and matches anywhere in the text: " Dark "
                // becomes "%dark%" and is compared against lowercased columns using the default
                // locale.
                String filterPattern = "%" + filter.trim().toLowerCase() + "%";

                // A row passes if nom or description contains the text; a null column cannot match
                // on its side.
                Predicate filterPredicate = cb.or(
                        cb.like(cb.lower(root.get("nom")), filterPattern),
                        cb.like(cb.lower(root.get("description")), filterPattern));

                predicates.add(filterPredicate);
            }

            // Filtres par colonne
            addColumnFilterPredicates(root, cb, predicates, columnFilters);

            // When there is no search and there are no column filters, only the structure and
            // deleteAt conditions apply.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Appends to the caller's list in place; a null or empty list of filters adds nothing.
     */
    public static void addColumnFilterPredicates(
            Root<Preference> root,
            CriteriaBuilder cb,
            List<Predicate> predicates,
            List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        for (ColumnFilterDTO columnFilter : columnFilters) {
            // Incomplete entries are skipped one at a time instead of aborting the loop.
            if (columnFilter == null || columnFilter.getColumn() == null ||
                    columnFilter.getColumn().trim().isEmpty() ||
                    columnFilter.getValue() == null ||
                    columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();

            // "nom", "titre" and "name" are aliases that all filter the nom field. priority is
            // compared numerically, and the two timestamps use datePredicate. Matching is exact
            // and case-sensitive, and unknown names are ignored.
            switch (column) {
                case "nom":
                case "titre":
                case "name":
                    predicates.add(ColumnFilterUtils.textPredicate(
                            cb, root.get("nom"), value, operator));
                    break;

                case "description":
                    predicates.add(ColumnFilterUtils.textPredicate(
                            cb, root.get("description"), value, operator));
                    break;

                case "priority":
                    predicates.add(ColumnFilterUtils.numberPredicate(
                            cb, root.get("priority"), value, operator));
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
