/*
 * Builds the Criteria predicate for filtered order lists. Every query is limited to one structure
 * and to rows that are not soft-deleted, and each optional argument adds one more condition joined
 * with AND. A null or blank argument adds nothing.
 */
package com.pelralio.suite.store.catalogue.repositories;

import com.pelralio.suite.store.catalogue.entity.StorefrontOrder;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.data.jpa.domain.Specification;

public final class StorefrontOrderSpecifications {

    private StorefrontOrderSpecifications() {}

    public static Specification<StorefrontOrder> filtrees(
            String structureId,
            String statut,
            String filter,
            OffsetDateTime dateDebut,
            OffsetDateTime dateFin) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));

            // The status must match exactly, case included.
            if (statut != null && !statut.isBlank()) {
                predicates.add(cb.equal(root.get("statut"), statut));
            }
            // Both date bounds on createAt are inclusive, and either may be given alone for an
            // open-ended range.
            if (dateDebut != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("createAt"), dateDebut));
            }
            if (dateFin != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("createAt"), dateFin));
            }
            if (filter != null && !filter.isBlank()) {
                // The text is trimmed and lowercased with Locale.ROOT, so matching does not depend
                // on the server locale. For example, Ab with surrounding spaces becomes %ab%.
                String pattern = "%" + filter.trim().toLowerCase(Locale.ROOT) + "%";
                // Null columns are read as empty strings and lowered, so the search ignores case
                // and a row matches when name, phone or reference contains the text.
                Expression<String> name = cb.lower(cb.coalesce(root.get("clientName"), cb.literal("")));
                Expression<String> phone = cb.lower(cb.coalesce(root.get("clientPhone"), cb.literal("")));
                Expression<String> ref = cb.lower(cb.coalesce(root.get("reference"), cb.literal("")));
                predicates.add(cb.or(
                        cb.like(name, pattern),
                        cb.like(phone, pattern),
                        cb.like(ref, pattern)));
            }

            // With no optional filters, only the structure and not-deleted conditions remain.
            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }
}
