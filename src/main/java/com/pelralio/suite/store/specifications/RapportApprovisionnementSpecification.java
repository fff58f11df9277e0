/*
 * Builds a JPA Criteria filter that selects the RapportApprovisionnement rows of one structure
 * whose deleteAt is null. Optional filters cover createAt bounds, exact supplier and user ids, a
 * free-text search over titre, faitPar and fournisseur, and per-column filters.
 * findByStructureWithFilters returns a lambda that gathers predicates into a list, lets
 * addColumnFilterPredicates append to it, and ANDs every entry.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.RapportApprovisionnement;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public final class RapportApprovisionnementSpecification {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private RapportApprovisionnementSpecification() {}

    public static Specification<RapportApprovisionnement> findByStructureWithFilters(
            String structureId,
            String filter,
            String fournisseurId,
            String filterUserId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            List<ColumnFilterDTO> columnFilters) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Filtre obligatoire : structureId
            predicates.add(cb.equal(root.get("structureId"), structureId));

            // Filtre par défaut : deleteAt IS NULL
            predicates.add(cb.isNull(root.get("deleteAt")));

            // Filtre par date : supporte startDate seul, endDate seul, ou les deux
            if (startDate != null) {
                // Each bound is applied on its own: both bounds together give an inclusive range,
                // and a single bound gives an open-ended one, so passing only endDate keeps
                // everything up to and including it.
                predicates.add(cb.greaterThanOrEqualTo(root.get("createAt"), startDate));
            }
            if (endDate != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("createAt"), endDate));
            }

            // A blank id counts as absent, and the value is trimmed before the exact comparison,
            // so " F12 " is matched as "F12".
            if (fournisseurId != null && !fournisseurId.trim().isEmpty()) {
                predicates.add(cb.equal(root.get("fournisseurId"), fournisseurId.trim()));
            }
            // filterUserId is compared with the entity's userId field and is trimmed the same way.
            if (filterUserId != null && !filterUserId.trim().isEmpty()) {
                predicates.add(cb.equal(root.get("userId"), filterUserId.trim()));
            }

            // Filtre par filter (titre, faitPar, fournisseur)
            if (filter != null && !filter.trim().isEmpty()) {
                // The search is a case-insensitive contains match using the default locale: " Riz
                // " becomes "%riz%".
                String pattern = "%" + filter.trim().toLowerCase() + "%";
                // A row passes if any one of the three lowercased text fields contains the
                // pattern; a null field cannot match on its side.
                predicates.add(cb.or(
                    cb.like(cb.lower(root.get("titre")), pattern),
                    cb.like(cb.lower(root.get("faitPar")), pattern),
                    cb.like(cb.lower(root.get("fournisseur")), pattern)));
            }

            // Filtres par colonne
            addColumnFilterPredicates(root, cb, predicates, columnFilters);

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Appends to the list passed in and changes nothing for a null or empty filter list.
     */
    public static void addColumnFilterPredicates(
            Root<RapportApprovisionnement> root,
            CriteriaBuilder cb,
            List<Predicate> predicates,
            List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        for (ColumnFilterDTO columnFilter : columnFilters) {
            // Null entries and entries with a blank column or value are skipped; the remaining
            // entries still apply.
            if (columnFilter == null || columnFilter.getColumn() == null
                    || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null
                    || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();

            // Only four column names are recognised: the three text fields and createAt. Names
            // such as userId or fournisseurId fall to default and add no predicate here.
            switch (column) {
                case "faitPar":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("faitPar"), value, operator));
                    break;
                case "titre":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("titre"), value, operator));
                    break;
                case "fournisseur":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("fournisseur"), value, operator));
                    break;
                case "createAt":
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
                    break;
                default:
                    break;
            }
        }
    }
}
