/*
 * Builds a Specification for UserAccount from column filters only, with no soft-delete or
 * structure scoping. The lambda collects predicates through addColumnFilterPredicates and ANDs
 * them. Recognised text columns each map to a ColumnFilterUtils text predicate. nom_complet ORs
 * the firstName and lastName checks. enabled is turned into a boolean equality by parseEnabled,
 * and when the value is not recognised it falls back to a lowercase LIKE on the field cast to a
 * string.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public class UserAccountSpecification {

    public static Specification<UserAccount> withColumnFilters(List<ColumnFilterDTO> columnFilters) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            addColumnFilterPredicates(root, cb, predicates, columnFilters);
            // Returns an always-true conjunction when the filters are null, empty or all skipped,
            // so every account matches.
            if (predicates.isEmpty()) {
                return cb.conjunction();
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    public static void addColumnFilterPredicates(Root<UserAccount> root, CriteriaBuilder cb,
            List<Predicate> predicates, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        for (ColumnFilterDTO columnFilter : columnFilters) {
            // Skips null entries and entries whose column or value is null or blank, the same
            // rules the report specifications use.
            if (columnFilter == null || columnFilter.getColumn() == null
                    || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null
                    || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();
            // This pattern is used only by the enabled fallback below; for example, a value of
            // "Maybe" gives "%maybe%".
            String filterPattern = "%" + value.toLowerCase() + "%";

            // Unknown column names, including differences in case, match no case and add no
            // predicate.
            switch (column) {
                case "firstName":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("firstName"), value, operator));
                    break;
                case "lastName":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("lastName"), value, operator));
                    break;
                // The whole value is tested against firstName and lastName separately and the two
                // results are ORed; the fields are not joined into a single name before matching.
                case "nom_complet":
                    predicates.add(cb.or(
                            ColumnFilterUtils.textPredicate(cb, root.get("firstName"), value, operator),
                            ColumnFilterUtils.textPredicate(cb, root.get("lastName"), value, operator)
                    ));
                    break;
                case "matricule":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("matricule"), value, operator));
                    break;
                case "phone":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("phone"), value, operator));
                    break;
                case "role":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("role"), value, operator));
                    break;
                case "enabled":
                    // A recognised word gives an exact boolean match; when parseEnabled returns
                    // null, the textual fallback is used instead.
                    Boolean enabled = parseEnabled(value);
                    if (enabled != null) {
                        predicates.add(cb.equal(root.get("enabled"), enabled));
                    } else {
                        // Valeur non reconnue : recherche textuelle sur la valeur convertie en chaîne
                        predicates.add(cb.like(cb.lower(root.get("enabled").as(String.class)), filterPattern));
                    }
                    break;
            }
        }
    }

    /**
     * Trims and lowercases the value, then checks it against six true words and six false words.
     * For example, " OUI " gives true, "0" gives false and "maybe" gives null. The only caller
     * passes a value that is already trimmed and non-blank, so value is never null here.
     */
    private static Boolean parseEnabled(String value) {
        String normalized = value.trim().toLowerCase();
        if (normalized.equals("true") || normalized.equals("1") || normalized.equals("actif")
                || normalized.equals("active") || normalized.equals("oui") || normalized.equals("yes")) {
            return true;
        }
        if (normalized.equals("false") || normalized.equals("0") || normalized.equals("inactif")
                || normalized.equals("inactive") || normalized.equals("non") || normalized.equals("no")) {
            return false;
        }
        return null;
    }
}
