/*
 * Builds the Specification for BondReception rows of one structure whose deleteAt is null. Each
 * optional input adds its own AND condition only when it is present: a createAt range, a list of
 * supplier ids, an employee account id, a payment supplier id, a free-text search over reference
 * and nomFournisseur, and column filters appended by addColumnFilterPredicates.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.BondReception;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public final class BondReceptionSpecification {

    /**
     * The private constructor of this final class means it only exposes static factories.
     */
    private BondReceptionSpecification() {}

    public static Specification<BondReception> findByStructureWithFilters(String structureId,
            String filter,
            List<String> fournisseurIds,
            String filterUserId,
            String paymentFournisseurId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            List<ColumnFilterDTO> columnFilters) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));

            // The two bounds are independent and inclusive. With only startDate set, every row
            // created at or after it matches. With both set, a row created exactly at endDate is
            // kept.
            if (startDate != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("createAt"), startDate));
            }

            if (endDate != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("createAt"), endDate));
            }

            // A null or empty id list adds no restriction, so every supplier is included.
            if (fournisseurIds != null && !fournisseurIds.isEmpty()) {
                predicates.add(root.get("fourniseurId").in(fournisseurIds));
            }

            // Id filters are trimmed before comparison, so " abc " is compared as "abc". A blank
            // id means no restriction.
            if (filterUserId != null && !filterUserId.trim().isEmpty()) {
                predicates.add(cb.equal(root.get("employeAccountId"), filterUserId.trim()));
            }

            if (paymentFournisseurId != null && !paymentFournisseurId.trim().isEmpty()) {
                predicates.add(cb.equal(root.get("paymentFournisseurId"), paymentFournisseurId.trim()));
            }

            if (filter != null && !filter.trim().isEmpty()) {
                // Example: "Dupont" gives "%dupont%", and a row matches if either its lower-cased
                // reference or its lower-cased nomFournisseur contains it.
                String pattern = "%" + filter.trim().toLowerCase() + "%";
                Predicate referencePredicate = cb.like(cb.lower(root.get("reference")), pattern);
                Predicate nomFournisseurPredicate = cb.like(cb.lower(root.get("nomFournisseur")), pattern);
                predicates.add(cb.or(referencePredicate, nomFournisseurPredicate));
            }

            addColumnFilterPredicates(root, cb, predicates, columnFilters);

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    public static void addColumnFilterPredicates(Root<BondReception> root,
            CriteriaBuilder cb,
            List<Predicate> predicates,
            List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        for (ColumnFilterDTO columnFilter : columnFilters) {
            // A null entry, or one whose column or value is null or blank, is skipped, so partial
            // filters from the client never reach the switch.
            if (columnFilter == null ||
                columnFilter.getColumn() == null ||
                columnFilter.getColumn().trim().isEmpty() ||
                columnFilter.getValue() == null ||
                columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            // Column and value are trimmed but the operator is passed through untouched.
            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();

            switch (column) {
                case "reference" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("reference"), value, operator));
                // Both nomFournisseur and the shorter alias fournisseur target the nomFournisseur
                // attribute.
                case "nomFournisseur", "fournisseur" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("nomFournisseur"), value, operator));
                // A column filter on createAt is ANDed with any startDate/endDate range built
                // above, so a row must satisfy both.
                case "createAt" -> predicates.add(
                        ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
                default -> {
                    // Colonne non supportée : on ignore pour éviter de casser la requête.
                }
            }
        }
    }
}
