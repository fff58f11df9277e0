package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds category criteria always scoped by structure and API object, with soft-deleted rows left
 * out.
 */
public class CategorySpecification {
    
    /**
     * No type constraint here: categories of every type are returned.
     */
    public static Specification<Category> findByStructureWithFilters(String structureId, String apiObjetId, String filter, List<ColumnFilterDTO> columnFilters) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            
            // Conditions de base : correspond à l'ID de structure et l'ID de l'objet API
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.equal(root.get("apiObjetId"), apiObjetId));
            
            // Condition pour exclure les éléments supprimés (softDelete)
            predicates.add(cb.isNull(root.get("deleteAt")));
            
            // Ajout de la condition de filtre s'il existe
            if (filter != null && !filter.trim().isEmpty()) {
                String filterPattern = "%" + filter.trim().toLowerCase() + "%";
                
                // Prédicat pour la recherche
                Predicate titrePredicate = cb.like(cb.lower(root.get("titre")), filterPattern);
                Predicate descriptionPredicate = cb.like(cb.lower(root.get("description")), filterPattern);
                
                // Combiner avec OR
                predicates.add(cb.or(titrePredicate, descriptionPredicate));
            }
            
            addColumnFilterPredicates(root, cb, predicates, columnFilters);

            // Combiner tous les prédicats avec AND
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
    
    /**
     * Same criteria as findByStructureWithFilters, plus an exact match on a single categoryType.
     */
    public static Specification<Category> findByStructureAndTypeWithFilters(
        CategoryType categoryType, String structureId, String apiObjetId, String filter,
        List<ColumnFilterDTO> columnFilters) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            
            // Conditions de base : correspond à l'ID de structure et l'ID de l'objet API
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.equal(root.get("apiObjetId"), apiObjetId));
            // The enum parameter is compared directly with the mapped attribute.
            predicates.add(cb.equal(root.get("categoryType"), categoryType));
            
            // Condition pour exclure les éléments supprimés (softDelete)
            predicates.add(cb.isNull(root.get("deleteAt")));
            
            // Ajout de la condition de filtre s'il existe
            if (filter != null && !filter.trim().isEmpty()) {
                String filterPattern = "%" + filter.trim().toLowerCase() + "%";
                
                // Prédicat pour la recherche
                Predicate titrePredicate = cb.like(cb.lower(root.get("titre")), filterPattern);
                Predicate descriptionPredicate = cb.like(cb.lower(root.get("description")), filterPattern);
                
                // Combiner avec OR
                predicates.add(cb.or(titrePredicate, descriptionPredicate));
            }
            
            addColumnFilterPredicates(root, cb, predicates, columnFilters);

            // Combiner tous les prédicats avec AND
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
    
    /**
     * Accepts several types through IN. The list is not checked here, so a null or empty list goes
     * straight into the IN clause.
     */
    public static Specification<Category> findByStructureAndTypesWithFilters(List<CategoryType> categoryTypes,
        String structureId, String apiObjetId, String filter,
        List<ColumnFilterDTO> columnFilters) {
     // Apart from the IN on types, the predicates are the same as in the other two factories.
     return (root, query, cb) -> {
         List<Predicate> predicates = new ArrayList<>();
         
         // Conditions de base : correspond à l'ID de structure et l'ID de l'objet API
         predicates.add(cb.equal(root.get("structureId"), structureId));
         predicates.add(cb.equal(root.get("apiObjetId"), apiObjetId));
         
         // Récupérer les types pour plusieurs types de catégories
         predicates.add(root.get("categoryType").in(categoryTypes));
         
         // Condition pour exclure les éléments supprimés (softDelete)
         predicates.add(cb.isNull(root.get("deleteAt")));
         
         // Ajout de la condition de filtre s'il existe
         if (filter != null && !filter.trim().isEmpty()) {
             String filterPattern = "%" + filter.trim().toLowerCase() + "%";
             
             // Prédicat pour la recherche
             Predicate titrePredicate = cb.like(cb.lower(root.get("titre")), filterPattern);
             Predicate descriptionPredicate = cb.like(cb.lower(root.get("description")), filterPattern);
             
             // Combiner avec OR
             predicates.add(cb.or(titrePredicate, descriptionPredicate));
         }
         
         // Column filters can narrow the results further, for example a categoryType filter on top
         // of the IN list.
         addColumnFilterPredicates(root, cb, predicates, columnFilters);

         // Combiner tous les prédicats avec AND
         return cb.and(predicates.toArray(new Predicate[0]));
     };
    }

    public static void addColumnFilterPredicates(Root<Category> root,
            CriteriaBuilder cb,
            List<Predicate> predicates,
            List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        for (ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null ||
                columnFilter.getColumn() == null ||
                columnFilter.getColumn().trim().isEmpty() ||
                columnFilter.getValue() == null ||
                columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();

            switch (column) {
                case "titre" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("titre"), value, operator));
                case "description" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("description"), value, operator));
                // The enum is cast to String so that text operators can be applied to it.
                case "categoryType" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("categoryType").as(String.class), value, operator));
                case "updateAt" -> predicates.add(
                        ColumnFilterUtils.datePredicate(cb, root.get("updateAt"), value, operator));
                case "createAt" -> predicates.add(
                        ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
                default -> {
                    // Colonne non supportée : on ignore pour ne pas casser la requête.
                }
            }
        }
    }
}
