/*
 * Builds a JPA Criteria Specification that selects the expense reports of one structure. The
 * lambda gathers predicates in a list and ANDs them. It always adds the structure equality and a
 * null deleteAt, then the optional createAt bounds, a case-insensitive substring match on faitPar,
 * and the column filters. addColumnFilterPredicates appends to the caller's list instead of
 * returning predicates, so it must run inside the lambda before the final cb.and.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.RapportDepense;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * Utilitaire Specification pour les rapports de dépenses
 */
public final class RapportDepenseSpecification {

    private RapportDepenseSpecification() {
        // Utility class
    }

    /**
     * Crée une Specification pour filtrer les rapports de dépenses d'une structure
     * 
     * @param structureId ID de la structure
     * @param filter Filtre de recherche (sur faitPar)
     * @param startDate Date de début
     * @param endDate Date de fin
     * @param columnFilters Filtres par colonne
     * @return Specification combinée
     */
    public static Specification<RapportDepense> findByStructureWithFilters(
            String structureId, String filter, OffsetDateTime startDate, OffsetDateTime endDate,
            List<ColumnFilterDTO> columnFilters) {
        // Spring Data calls this lambda when it builds each query, and the captured arguments are
        // read at that point.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Filtre obligatoire : structureId
            predicates.add(cb.equal(root.get("structureId"), structureId));
            // Rows with a deleteAt value are excluded, so soft-deleted reports never appear
            // whatever other filters are given.
            predicates.add(cb.isNull(root.get("deleteAt")));

            // Filtre par date de début
            if (startDate != null) {
                // Both bounds are inclusive, so a report created exactly at startDate or at
                // endDate is kept.
                predicates.add(cb.greaterThanOrEqualTo(root.get("createAt"), startDate));
            }

            // Filtre par date de fin
            if (endDate != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("createAt"), endDate));
            }

            // Filtre texte sur faitPar
            if (filter != null && !filter.trim().isEmpty()) {
                // The filter is trimmed, lowercased and wrapped in wildcards, so "  ABC " becomes
                // "%abc%". It is then matched against lower(faitPar), which makes the search
                // ignore case.
                String filterLower = "%" + filter.trim().toLowerCase() + "%";
                predicates.add(cb.like(cb.lower(root.get("faitPar")), filterLower));
            }
            // Column filters come after the fixed predicates and are ANDed with them, so each one
            // narrows the result further.
            addColumnFilterPredicates(root, cb, predicates, columnFilters);

            // The list always holds at least the structure and deleteAt predicates, so this AND is
            // never empty.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Adds nothing and returns at once when columnFilters is null or empty. Otherwise each usable
     * entry appends one predicate to the given list.
     */
    public static void addColumnFilterPredicates(Root<RapportDepense> root, CriteriaBuilder cb,
                                                 List<Predicate> predicates, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        for (ColumnFilterDTO columnFilter : columnFilters) {
            // Entries that are null, or that have a null or blank column or value, are skipped
            // without error.
            if (columnFilter == null || columnFilter.getColumn() == null 
                || columnFilter.getColumn().trim().isEmpty()
                || columnFilter.getValue() == null 
                || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }
            
            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            // The operator is passed to ColumnFilterUtils untrimmed and possibly null, while
            // column and value are trimmed.
            String operator = columnFilter.getOperator();
            
            // Column names must match exactly and case-sensitively after trimming: "createAt"
            // matches, but "createat" falls through the switch and adds nothing.
            switch (column) {
                case "faitPar":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("faitPar"), value, operator));
                    break;
                case "createAt":
                    // Date columns pass the raw value string to datePredicate, which does the
                    // parsing for the given operator.
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
                    break;
                case "dateDebut":
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("dateDebut"), value, operator));
                    break;
                case "dateFin":
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("dateFin"), value, operator));
                    break;
            }
        }
    }
}
