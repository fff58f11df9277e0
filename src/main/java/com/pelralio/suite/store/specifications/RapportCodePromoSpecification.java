/*
 * Builds a JPA Criteria filter that selects the RapportCodePromo rows of one structure whose
 * deleteAt is null. Optional filters cover createAt bounds, a search on faitPar, and per-column
 * filters. findByStructureWithFilters returns a lambda that fills a predicate list, passes it to
 * addColumnFilterPredicates for extension, and ANDs all entries.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.RapportCodePromo;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public final class RapportCodePromoSpecification {

    /**
     * The private constructor leaves only the static methods usable.
     */
    private RapportCodePromoSpecification() {}

    public static Specification<RapportCodePromo> findByStructureWithFilters(
            String structureId,
            String filter,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            List<ColumnFilterDTO> columnFilters) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Filtre obligatoire : structureId
            predicates.add(cb.equal(root.get("structureId"), structureId));

            // Filtre par défaut : deleteAt IS NULL
            predicates.add(cb.isNull(root.get("deleteAt")));

            // Filtre par date sur createAt
            if (startDate != null) {
                // The bounds are independent: startDate alone keeps rows at or after it, endDate
                // alone keeps rows at or before it, and both together form an inclusive range.
                predicates.add(cb.greaterThanOrEqualTo(root.get("createAt"), startDate));
            }
            if (endDate != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("createAt"), endDate));
            }

            // Filtre par filter (faitPar) - contient uniquement
            if (filter != null && !filter.trim().isEmpty()) {
                // Only faitPar is searched, case-insensitively and anywhere in the text: " Awa "
                // becomes "%awa%", lowercased with the default locale.
                String pattern = "%" + filter.trim().toLowerCase() + "%";
                predicates.add(cb.like(cb.lower(root.get("faitPar")), pattern));
            }

            // Filtres par colonne
            addColumnFilterPredicates(root, cb, predicates, columnFilters);

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Appends to the caller's list; a null or empty filter list returns at once with nothing
     * added.
     */
    public static void addColumnFilterPredicates(
            Root<RapportCodePromo> root,
            CriteriaBuilder cb,
            List<Predicate> predicates,
            List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        for (ColumnFilterDTO columnFilter : columnFilters) {
            // Incomplete entries are skipped individually so that the other entries still apply.
            if (columnFilter == null || columnFilter.getColumn() == null
                    || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null
                    || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();

            // dateDebut and dateFin can be filtered only through this column mechanism, since the
            // date arguments above apply only to createAt. Names are matched exactly, and unknown
            // ones are ignored.
            switch (column) {
                case "faitPar":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("faitPar"), value, operator));
                    break;
                case "createAt":
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
                    break;
                case "dateDebut":
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("dateDebut"), value, operator));
                    break;
                case "dateFin":
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("dateFin"), value, operator));
                    break;
                default:
                    break;
            }
        }
    }
}
