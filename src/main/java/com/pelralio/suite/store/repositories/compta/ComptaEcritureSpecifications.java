/*
 * Builds a Specification over ComptaEcriture for use with the repository's
 * JpaSpecificationExecutor. Every result is limited to one structure and one exercice and excludes
 * soft-deleted entries. Each optional argument adds one more condition when present: a non-blank
 * string gives an equality test, a date gives an inclusive bound, and the free-text filter gives a
 * substring match. All conditions are combined with AND.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaEcriture;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.data.jpa.domain.Specification;

public final class ComptaEcritureSpecifications {

    /**
     * The private constructor keeps this holder of static factories from being instantiated.
     */
    private ComptaEcritureSpecifications() {
    }

    public static Specification<ComptaEcriture> ecrituresFiltrees(
            String structureId,
            String exerciceId,
            String statut,
            String typeJournal,
            String typeJournalConfigId,
            String compteId,
            OffsetDateTime dateDebut,
            OffsetDateTime dateFin,
            String filter
    ) {
        // The lambda rebuilds the predicate list each time the Specification is applied to a
        // query.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.equal(root.get("exerciceId"), exerciceId));
            predicates.add(cb.isNull(root.get("deleteAt")));

            // A null or blank string argument adds no condition, so passing "" disables that
            // filter.
            if (statut != null && !statut.isBlank()) {
                predicates.add(cb.equal(root.get("statut"), statut));
            }
            if (typeJournal != null && !typeJournal.isBlank()) {
                predicates.add(cb.equal(root.get("typeJournal"), typeJournal));
            }
            if (typeJournalConfigId != null && !typeJournalConfigId.isBlank()) {
                predicates.add(cb.equal(root.get("typeJournalConfigId"), typeJournalConfigId));
            }
            if (compteId != null && !compteId.isBlank()) {
                predicates.add(cb.equal(root.get("compteId"), compteId));
            }
            // Each date bound is optional and inclusive, so a dateDebut alone gives an open-ended
            // range.
            if (dateDebut != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("dateOperation"), dateDebut));
            }
            if (dateFin != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("dateOperation"), dateFin));
            }
            // The filter is trimmed and lowercased with Locale.ROOT, so "  FAC-12 " becomes
            // "%fac-12%". A row matches when that substring appears in its lowercased libele,
            // reference or numeroPiece.
            if (filter != null && !filter.isBlank()) {
                String pattern = "%" + filter.trim().toLowerCase(Locale.ROOT) + "%";
                // A null column is compared as an empty string.
                Expression<String> lib = cb.lower(cb.coalesce(root.get("libele"), cb.literal("")));
                Expression<String> ref = cb.lower(cb.coalesce(root.get("reference"), cb.literal("")));
                Expression<String> piece = cb.lower(cb.coalesce(root.get("numeroPiece"), cb.literal("")));
                predicates.add(cb.or(
                        cb.like(lib, pattern),
                        cb.like(ref, pattern),
                        cb.like(piece, pattern)
                ));
            }
            // With no optional argument set, only the structure, exercice and deleteAt predicates
            // remain.
            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }
}
