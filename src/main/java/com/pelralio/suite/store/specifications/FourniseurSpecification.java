/*
 * Builds JPA Specifications that list one structure's live suppliers (Fourniseur), optionally
 * within a createAt range, with a free-text search over nom, phone and adresse plus per-column
 * filters. Both factories collect predicates and AND them, and the public
 * addColumnFilterPredicates maps column filters through ColumnFilterUtils.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Fourniseur;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public class FourniseurSpecification {

	public static Specification<Fourniseur> findByStructureIdWithFilters(
			String structureId,
			String filter,
			List<ColumnFilterDTO> columnFilters) {
		// structureId and a null deleteAt are always required. The text filter is trimmed and
		// lowercased into a contains pattern, so ' Ab ' becomes '%ab%', and a supplier matches
		// when any of the three fields contains it.
		return (root, query, cb) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(cb.equal(root.get("structureId"), structureId));
			predicates.add(cb.isNull(root.get("deleteAt")));

			// Text filter
			if (filter != null && !filter.trim().isEmpty()) {
				String filterPattern = "%" + filter.trim().toLowerCase() + "%";
				predicates.add(cb.or(
						cb.like(cb.lower(root.get("nom")), filterPattern),
						cb.like(cb.lower(root.get("phone")), filterPattern),
						cb.like(cb.lower(root.get("adresse")), filterPattern)
				));
			}

			// Column filters
			addColumnFilterPredicates(root, cb, predicates, columnFilters);

			return cb.and(predicates.toArray(new Predicate[0]));
		};
	}

	public static Specification<Fourniseur> findByStructureIdAndCreateDateBetweenWithFilters(
			String structureId,
			OffsetDateTime startDate,
			OffsetDateTime endDate,
			String filter,
			List<ColumnFilterDTO> columnFilters) {
		// Same as findByStructureIdWithFilters, plus a createAt between startDate and endDate that
		// includes both bounds.
		return (root, query, cb) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(cb.equal(root.get("structureId"), structureId));
			predicates.add(cb.isNull(root.get("deleteAt")));
			predicates.add(cb.between(root.get("createAt"), startDate, endDate));

			// Text filter
			if (filter != null && !filter.trim().isEmpty()) {
				String filterPattern = "%" + filter.trim().toLowerCase() + "%";
				predicates.add(cb.or(
						cb.like(cb.lower(root.get("nom")), filterPattern),
						cb.like(cb.lower(root.get("phone")), filterPattern),
						cb.like(cb.lower(root.get("adresse")), filterPattern)
				));
			}

			// Column filters
			addColumnFilterPredicates(root, cb, predicates, columnFilters);

			return cb.and(predicates.toArray(new Predicate[0]));
		};
	}

	/**
	 * Public, and works on whatever predicate list it is given: it appends one predicate per
	 * usable filter and returns nothing. A null list, null entries, or a blank column or value add
	 * nothing, and unknown column names reach default and are ignored.
	 */
	public static void addColumnFilterPredicates(
			jakarta.persistence.criteria.Root<Fourniseur> root,
			jakarta.persistence.criteria.CriteriaBuilder cb,
			List<Predicate> predicates,
			List<ColumnFilterDTO> columnFilters) {
		if (columnFilters == null || columnFilters.isEmpty()) return;

		for (ColumnFilterDTO columnFilter : columnFilters) {
			if (columnFilter == null
					|| columnFilter.getColumn() == null
					|| columnFilter.getColumn().trim().isEmpty()
					|| columnFilter.getValue() == null
					|| columnFilter.getValue().trim().isEmpty()) {
				continue;
			}

			String column = columnFilter.getColumn().trim();
			String value = columnFilter.getValue().trim();
			String operator = columnFilter.getOperator();

			// Text columns go to textPredicate and date columns to datePredicate, each with the
			// caller's operator as given.
			switch (column) {
				case "nom":
					predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("nom"), value, operator));
					break;
				case "phone":
					predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("phone"), value, operator));
					break;
				case "adresse":
					predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("adresse"), value, operator));
					break;
				case "updateAt":
					predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("updateAt"), value, operator));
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
