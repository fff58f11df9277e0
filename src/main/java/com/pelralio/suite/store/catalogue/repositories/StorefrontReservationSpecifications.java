/*
 * Builds the Criteria predicate for filtered reservation lists the same way as the order
 * specification. It adds an exact type condition, and its text search reads libelle instead of a
 * reference.
 */
package com.pelralio.suite.store.catalogue.repositories;

import com.pelralio.suite.store.catalogue.entity.StorefrontReservation;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.data.jpa.domain.Specification;

public final class StorefrontReservationSpecifications {

    private StorefrontReservationSpecifications() {}

    public static Specification<StorefrontReservation> filtrees(
            String structureId,
            String statut,
            String type,
            String filter,
            OffsetDateTime dateDebut,
            OffsetDateTime dateFin) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The structure and not-deleted conditions are always present, even when every other
            // argument is null or blank.
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));

            // Status and type are each exact, case-sensitive matches, and each is skipped when
            // null or blank.
            if (statut != null && !statut.isBlank()) {
                predicates.add(cb.equal(root.get("statut"), statut));
            }
            if (type != null && !type.isBlank()) {
                predicates.add(cb.equal(root.get("type"), type));
            }
            // Both date bounds filter on createAt and are inclusive, and either may be given
            // alone.
            if (dateDebut != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("createAt"), dateDebut));
            }
            if (dateFin != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("createAt"), dateFin));
            }
            if (filter != null && !filter.isBlank()) {
                // The text is trimmed, lowercased with Locale.ROOT and wrapped in wildcards, so a
                // search for VIP matches vip anywhere in a field.
                String pattern = "%" + filter.trim().toLowerCase(Locale.ROOT) + "%";
                // Null columns are read as empty strings, and a row matches when any one of name,
                // phone or libelle contains the text.
                Expression<String> name = cb.lower(cb.coalesce(root.get("clientName"), cb.literal("")));
                Expression<String> phone = cb.lower(cb.coalesce(root.get("clientPhone"), cb.literal("")));
                Expression<String> libelle = cb.lower(cb.coalesce(root.get("libelle"), cb.literal("")));
                predicates.add(cb.or(
                        cb.like(name, pattern),
                        cb.like(phone, pattern),
                        cb.like(libelle, pattern)));
            }

            // All collected conditions must hold together.
            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }
}
