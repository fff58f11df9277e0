/*
 * Builds a Spring Data JPA Specification that selects Allergie rows of one structure whose
 * deleteAt is null, optionally narrowed by a free-text search and by per-column filters. The
 * returned lambda runs only when the repository executes the query. It collects conditions in a
 * list, passes that list to addColumnFilterPredicates to append one predicate per usable column
 * filter, and joins everything with AND.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Allergie;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public class AllergieSpecification {
    
    /**
     * The arguments are captured by the lambda, so structureId, filter and columnFilters are read
     * each time the specification is turned into a query, not when this method is called.
     */
    public static Specification<Allergie> findByStructureIdWithFilters(String structureId, String filter, List<ColumnFilterDTO> columnFilters) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            
            // Condition de base : correspond à l'ID de structure
            predicates.add(cb.equal(root.get("structureId"), structureId));
            
            // Condition pour exclure les éléments supprimés (softDelete)
            predicates.add(cb.isNull(root.get("deleteAt")));
            
            // Ajout de la condition de filtre s'il existe
            if (filter != null && !filter.trim().isEmpty()) {
                // Example: a filter of "  Lait " becomes the pattern "%lait%", compared with the
                // lower-cased nom and description, so the search ignores case and finds the text
                // anywhere in either column.
                String filterPattern = "%" + filter.trim().toLowerCase() + "%";
                
                // Prédicat pour la recherche
                Predicate namePredicate = cb.like(cb.lower(root.get("nom")), filterPattern);
                Predicate descriptionPredicate = cb.like(cb.lower(root.get("description")), filterPattern);
                
                // Combiner avec OR
                predicates.add(cb.or(namePredicate, descriptionPredicate));
            }
            
            // Ajout des filtres par colonne configurés via ColumnFilterDTO
            addColumnFilterPredicates(root, cb, predicates, columnFilters);

            // Combiner tous les prédicats avec AND
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Appends to the caller's predicates list rather than returning a new one. A null or empty
     * columnFilters leaves the list unchanged.
     */
    public static void addColumnFilterPredicates(Root<Allergie> root,
            CriteriaBuilder cb,
            List<Predicate> predicates,
            List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        for (ColumnFilterDTO columnFilter : columnFilters) {
            // An entry adds no condition when it is null or when its column or value is null or
            // blank. The operator is not checked here and is handed to ColumnFilterUtils as it is.
            if (columnFilter == null ||
                columnFilter.getColumn() == null ||
                columnFilter.getColumn().trim().isEmpty() ||
                columnFilter.getValue() == null ||
                columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            // Only column and value are trimmed, so a column sent as " nom " still reaches the nom
            // case.
            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();

            switch (column) {
                // Three aliases map to the same nom attribute, so a filter on titre or name
                // restricts nom.
                case "nom", "titre", "name" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("nom"), value, operator));
                case "description" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("description"), value, operator));
                // priority goes to numberPredicate and the two timestamps go to datePredicate, so
                // each attribute uses the ColumnFilterUtils helper that matches its kind.
                case "priority" -> predicates.add(
                        ColumnFilterUtils.numberPredicate(cb, root.get("priority"), value, operator));
                case "createAt" -> predicates.add(
                        ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
                case "updateAt" -> predicates.add(
                        ColumnFilterUtils.datePredicate(cb, root.get("updateAt"), value, operator));
                default -> {
                    // Colonne non supportée : on ignore silencieusement pour ne pas casser la requête.
                }
            }
        }
    }
}
