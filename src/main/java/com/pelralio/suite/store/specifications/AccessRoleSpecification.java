package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * <h2>Construction des critères dynamiques pour les rôles d'accès</h2>
 * <p>
 * Cette classe centralise la composition des prédicats JPQL pour permettre la recherche et le
 * filtrage des rôles d'accès au niveau SQL.
 * </p>
 */
public class AccessRoleSpecification {

	/**
	 * <h3>Construit une spécification pour les rôles d'une structure avec filtres texte et
	 * colonnes</h3>
	 * 
	 * @param structureId identifiant de la structure ciblée
	 * @param filter filtre texte global
	 * @param columnFilters filtres spécifiques par colonne
	 * @return Specification complète prête à être utilisée par le repository
	 */
	public static Specification<AccessRole> findByStructureIdWithFilters(String structureId,
			String filter, List<ColumnFilterDTO> columnFilters) {
		// The predicates are built inside the lambda, so the filters are read again each time the
		// repository runs the specification.
		return (root, query, cb) -> {
			List<Predicate> predicates = new ArrayList<>();

			predicates.add(cb.equal(root.get("structureId"), structureId));
			predicates.add(cb.isNull(root.get("deleteAt")));

			if (filter != null && !filter.trim().isEmpty()) {
				// The search text is trimmed and lowercased, and the field is lowercased too, so
				// the match ignores case. For example " Admin " becomes "%admin%".
				String filterPattern = "%" + filter.trim().toLowerCase() + "%";
				Predicate namePredicate =
						cb.like(cb.lower(root.get("roleName")), filterPattern);
				Predicate routePredicate =
						cb.like(cb.lower(root.get("initialRoutes")), filterPattern);
				// The search may match either the name or the routes. That OR is then ANDed with
				// the structure and soft-delete conditions.
				predicates.add(cb.or(namePredicate, routePredicate));
			}

			addColumnFilterPredicates(root, cb, predicates, columnFilters);

			return cb.and(predicates.toArray(new Predicate[0]));
		};
	}

	private static void addColumnFilterPredicates(Root<AccessRole> root, CriteriaBuilder cb,
			List<Predicate> predicates, List<ColumnFilterDTO> columnFilters) {
		// A null or empty list adds nothing, so only the structure and text conditions apply.
		if (columnFilters == null || columnFilters.isEmpty()) {
			return;
		}

		for (ColumnFilterDTO columnFilter : columnFilters) {
			// Entries without a column or a value are skipped rather than rejected. The operator
			// is not checked here.
			if (columnFilter == null || columnFilter.getColumn() == null
					|| columnFilter.getColumn().trim().isEmpty()
					|| columnFilter.getValue() == null
					|| columnFilter.getValue().trim().isEmpty()) {
				continue;
			}

			String column = columnFilter.getColumn().trim();
			String value = columnFilter.getValue().trim();
			String operator = columnFilter.getOperator();

			// The column name must match exactly after trimming, and the match is case-sensitive.
			switch (column) {
				case "roleName" -> predicates.add(ColumnFilterUtils.textPredicate(cb,
						root.get("roleName"), value, operator));
				case "initialRoutes" -> predicates.add(ColumnFilterUtils.textPredicate(cb,
						root.get("initialRoutes"), value, operator));
				default -> {
					// Colonne non supportée : on l'ignore sans casser la requête
				}
			}
		}
	}
}
