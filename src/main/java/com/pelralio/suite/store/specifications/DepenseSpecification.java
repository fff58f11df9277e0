/*
 * Builds the Spring Data JPA Specification that lists Depense rows of one structure whose deleteAt
 * is null, narrowed by an optional creation-date window, a free-text search, per-column filters,
 * and lists of user, category, client and state values. The returned lambda accumulates predicates
 * in one list and ANDs them. The text helper appends a single OR group, and the column helper
 * appends one entry per usable filter. Column filters on the needing user and the client resolve
 * names through correlated EXISTS subqueries on UserAccount and Client.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public class DepenseSpecification {
    /**
     * Each list parameter is optional: null or empty places no restriction on that attribute.
     */
    public static Specification<Depense> findByDateRangeWithFilters(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            String filter,
            List<String> userIds,
            List<String> categoryIds,
            List<String> clientIds,
            List<String> depenseStates,
            List<ColumnFilterDTO> columnFilters) {

        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Structure and not deleted
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));

            // Date range filter
            if (startDate != null && endDate != null) {
                // Reached only when both bounds are non-null; a single bound on its own is ignored
                // rather than used as an open range.
                predicates.add(cb.between(root.get("createAt"), startDate, endDate));
            }

            // Filter by text if provided
            if (filter != null && !filter.trim().isEmpty()) {
                // The text search arrives as one predicate, so its inner OR cannot loosen the
                // surrounding AND conditions.
                addTextFilterPredicates(root, cb, predicates, filter);
            }

            // Adicionar filtros de coluna
            addColumnFilterPredicates(root, query, cb, predicates, columnFilters);

            // Filter by user IDs if provided
            if (userIds != null && !userIds.isEmpty()) {
                // IN limits neededByAccountId to the given ids; for example ['u1','u2'] keeps only
                // expenses needed by those two accounts.
                predicates.add(root.get("neededByAccountId").in(userIds));
            }

            // Filter by category IDs if provided
            if (categoryIds != null && !categoryIds.isEmpty()) {
                predicates.add(root.get("categoryId").in(categoryIds));
            }

            // Filter by client IDs if provided
            if (clientIds != null && !clientIds.isEmpty()) {
                predicates.add(root.get("clientId").in(clientIds));
            }

            // Filter by depense states if provided
            if (depenseStates != null && !depenseStates.isEmpty()) {
                // Names are converted with valueOf, which needs the exact, case-sensitive constant
                // name; names that fail are dropped.
                List<DemandeDepenseState> states = new ArrayList<>();
                for (String state : depenseStates) {
                    try {
                        states.add(DemandeDepenseState.valueOf(state));
                    } catch (IllegalArgumentException e) {
                        // Ignorer les valeurs invalides
                    }
                }
                // If every supplied name was invalid, no state predicate is added, so the state
                // list then has no effect instead of matching nothing.
                if (!states.isEmpty()) {
                    predicates.add(root.get("depenseState").in(states));
                }
            }

            // The structure and deleteAt predicates are always present, so the array passed to
            // cb.and is never empty.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Matches the search fragment case-insensitively against label or commentaire; for example '
     * Taxi ' becomes '%taxi%', so a row passes when either column contains 'taxi'.
     */
    private static void addTextFilterPredicates(
            Root<Depense> root,
            CriteriaBuilder cb,
            List<Predicate> predicates,
            String filter) {

        String filterPattern = "%" + filter.toLowerCase().trim() + "%";

        // Create OR conditions for label and commentaire
        List<Predicate> filterPredicates = new ArrayList<>();
        filterPredicates.add(cb.like(cb.lower(root.get("label")), filterPattern));
        // Under SQL three-valued logic, a null commentaire makes this comparison unknown, which
        // does not block a match found on label.
        filterPredicates.add(cb.like(cb.lower(root.get("commentaire")), filterPattern));

        // Add the OR condition as a single predicate
        predicates.add(cb.or(filterPredicates.toArray(new Predicate[0])));
    }

    /**
     * When query is null, all column filters are skipped, because the subquery cases need it;
     * column names not listed in the switch add nothing.
     */
    private static void addColumnFilterPredicates(Root<Depense> root, CriteriaQuery<?> query, CriteriaBuilder cb,
            List<Predicate> predicates, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) return;
        if (query == null) return;

        for (ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null || columnFilter.getColumn() == null ||
                columnFilter.getColumn().trim().isEmpty() ||
                columnFilter.getValue() == null ||
                columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();
            // filterPattern is used only by the depenseState fallback below.
            String filterPattern = "%" + value.toLowerCase() + "%";

            switch (column) {
                case "label":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("label"), value, operator));
                    break;
                    
                case "commentaire":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("commentaire"), value, operator));
                    break;
                    
                case "sommeDepense":
                    predicates.add(ColumnFilterUtils.numberPredicate(cb, root.get("sommeDepense"), value, operator));
                    break;
                    
                case "depenseState":
                    try {
                        // The value is uppercased and tried as an exact enum name with equality,
                        // ignoring the operator; for example 'abc' is tried as ABC.
                        predicates.add(cb.equal(root.get("depenseState"), DemandeDepenseState.valueOf(value.toUpperCase())));
                    } catch (IllegalArgumentException e) {
                        // When no constant matches, falls back to a case-insensitive substring
                        // match on the state's string form, so a partial name can still select
                        // rows.
                        predicates.add(cb.like(cb.lower(root.get("depenseState").as(String.class)), filterPattern));
                    }
                    break;
                    
                
                case "createAt":
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
                    break;
                
                case "neededByAccountId":
                    // Subquery for user's first/last name
                    Subquery<String> subquery = query.subquery(String.class);
                    Root<UserAccount> userRoot = subquery.from(UserAccount.class);
                    
                    // Null name parts are coalesced to empty strings so the concatenation stays
                    // non-null; firstName 'Ana' with a null lastName gives 'Ana '.
                    Predicate fullName = ColumnFilterUtils.textPredicate(cb, 
                            cb.concat(cb.concat(cb.coalesce(userRoot.get("firstName"), ""), " "),
                            cb.coalesce(userRoot.get("lastName"), "")),
                            value, operator);

                    // Correlated to the current expense by user id, the subquery requires the full
                    // name, the first name or the last name to satisfy the filter.
                    subquery.select(userRoot.get("id"))
                         .where(
                             cb.equal(userRoot.get("id"), root.get("neededByAccountId")),
                             cb.or(
                                 fullName,
                                 ColumnFilterUtils.textPredicate(cb, userRoot.get("firstName"), value, operator),
                                 ColumnFilterUtils.textPredicate(cb, userRoot.get("lastName"), value, operator)
                             )
                         );
                    
                    // The outer OR also accepts a match on the raw account id, so the same column
                    // can be searched either by id or by name.
                    predicates.add(cb.or(
                        ColumnFilterUtils.textPredicate(cb, root.get("neededByAccountId"), value, operator),
                        cb.exists(subquery)
                    ));
                    break;

                case "client":
                    // EXISTS holds only when the expense's own client, found through clientId, has
                    // a nomComplet matching the filter; an expense with no such client row is
                    // excluded.
                    Subquery<String> clientSubquery = query.subquery(String.class);
                    Root<Client> clientRoot = clientSubquery.from(Client.class);
                    
                    clientSubquery.select(clientRoot.get("id"))
                         .where(
                             cb.equal(clientRoot.get("id"), root.get("clientId")),
                             ColumnFilterUtils.textPredicate(cb, clientRoot.get("nomComplet"), value, operator)
                         );
                    
                    predicates.add(cb.exists(clientSubquery));
                    break;
            }
        }
    }
}
