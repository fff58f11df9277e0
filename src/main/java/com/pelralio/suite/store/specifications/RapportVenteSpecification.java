package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * Utilitaire Specification pour les rapports de ventes
 */
public final class RapportVenteSpecification {

    private RapportVenteSpecification() {
        // Utility class
    }

    /**
     * Crée une Specification pour filtrer les rapports de ventes d'une structure
     * 
     * @param structureId ID de la structure
     * @param hasOffMachineSales Non utilisé dans le filtrage
     * @param filter Filtre de recherche (sur faitPar)
     * @param startDate Date de début
     * @param endDate Date de fin
     * @param columnFilters Filtres par colonne
     * @return Specification combinée
     */
    public static Specification<RapportVente> findByStructureWithFilters(
            String structureId, Boolean hasOffMachineSales, String filter, OffsetDateTime startDate, OffsetDateTime endDate,
            List<ColumnFilterDTO> columnFilters) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Filtre obligatoire : structureId
            predicates.add(cb.equal(root.get("structureId"), structureId));
            // As for expense reports, soft-deleted rows are excluded by requiring deleteAt to be
            // null.
            predicates.add(cb.isNull(root.get("deleteAt")));

            // Filtre par date de début
            if (startDate != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("createAt"), startDate));
            }

            // Filtre par date de fin
            if (endDate != null) {
                // Both date bounds apply to createAt and are inclusive; a null bound leaves that
                // side open.
                predicates.add(cb.lessThanOrEqualTo(root.get("createAt"), endDate));
            }

            // Filtre texte sur faitPar
            if (filter != null && !filter.trim().isEmpty()) {
                // Trimmed and lowercased against a lowered column, so the match ignores case; %
                // and _ in the input act as wildcards.
                String filterLower = "%" + filter.trim().toLowerCase() + "%";
                predicates.add(cb.like(cb.lower(root.get("faitPar")), filterLower));
            }
            // hasOffMachineSales adds no predicate; only the structure, dates, text filter and
            // column filters restrict the query.
            addColumnFilterPredicates(root, cb, predicates, columnFilters);

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Entries with a null or blank column or value are skipped, and unrecognised column names are
     * ignored. The date columns are dateOuvertureCaisse and dateFermetureCaisse, not the expense
     * report's dateDebut and dateFin.
     */
    public static void addColumnFilterPredicates(Root<RapportVente> root, CriteriaBuilder cb,
                                                List<Predicate> predicates, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        for (ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null || columnFilter.getColumn() == null
                    || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null
                    || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();

            switch (column) {
                case "faitPar":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("faitPar"), value, operator));
                    break;
                case "createAt":
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
                    break;
                case "dateOuvertureCaisse":
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("dateOuvertureCaisse"), value, operator));
                    break;
                case "dateFermetureCaisse":
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("dateFermetureCaisse"), value, operator));
                    break;
            }
        }
    }
}
