/*
 * Builds a Spring Data JPA Specification that selects Commande rows of one structure whose
 * deleteAt is null, created within a date window, and optionally matching an id text fragment and
 * a list of per-column filters. The returned lambda collects predicates into one list and ANDs
 * them, so each added condition narrows the result. addColumnFilterPredicates appends to that same
 * list and passes comparison building to ColumnFilterUtils with the filter's operator. The
 * supplier-name filter is expressed as a correlated EXISTS subquery on Fourniseur.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Commande;
import com.pelralio.suite.store.models.Fourniseur;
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

public class CommandeSpecification {

    /**
     * Returns a lambda, so nothing is evaluated until Spring Data calls it with the root, query
     * and builder of an actual query; the captured parameters are reused on every call.
     */
    public static Specification<Commande> findByStructureIdAndCreateDateBetweenWithFilters(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Structure et statut non supprimé
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));

            // Filtre par plage de dates
            predicates.add(cb.between(root.get("createAt"), startDate, endDate));

            // Filtre texte global sur l'identifiant de la commande
            if (filter != null && !filter.trim().isEmpty()) {
                // Lowercasing both the id column and the pattern makes the match case-insensitive;
                // for example ' CMD-12 ' becomes '%cmd-12%', which matches any id containing that
                // fragment.
                final String lowerCaseFilter = filter.toLowerCase().trim();
                
                predicates.add(cb.like(
                    cb.lower(root.get("id")),
                    "%" + lowerCaseFilter + "%"
                ));
            }

            // Filtres par colonne
            addColumnFilterPredicates(root, query, cb, predicates, columnFilters);

            // The three base predicates are always present, so the conjunction is never built from
            // an empty array.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Mutates the caller's list instead of returning predicates, so the caller decides how they
     * combine; here every column filter is ANDed with the rest.
     */
    public static void addColumnFilterPredicates(Root<Commande> root, CriteriaQuery<?> query, CriteriaBuilder cb, List<Predicate> predicates, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) return;

        for (ColumnFilterDTO columnFilter : columnFilters) {
            // Entries with a missing or blank column or value are skipped; the operator is not
            // checked and reaches ColumnFilterUtils as given, possibly null.
            if (columnFilter == null || columnFilter.getColumn() == null || 
                columnFilter.getColumn().trim().isEmpty() || 
                columnFilter.getValue() == null || 
                columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            String operator = columnFilter.getOperator();

            // Columns are matched exactly after trimming, and aliases share an attribute:
            // 'montant' and 'montantTotal' both filter montantTotal.
            switch (column) {
                case "id":
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("id"), value, operator));
                    break;

                case "montant":
                case "montantTotal":
                    predicates.add(ColumnFilterUtils.numberPredicate(cb, root.get("montantTotal"), value, operator));
                    break;

                case "status":
                case "commandeStatus":
                    // The status attribute is read as a String so the text comparison can apply to
                    // it.
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("commandeStatus").as(String.class), value, operator));
                    break;

                case "date":
                case "createAt":
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
                    break;

                // Skipped when no CriteriaQuery is supplied, since the subquery can only be
                // created from one.
                case "fournisseur":
                    // Sous-requête pour filtrer sur le nom du fournisseur via son ID
                    if (query == null) break;
                    Subquery<String> fournisseurSubquery = query.subquery(String.class);
                    Root<Fourniseur> fournisseurRoot = fournisseurSubquery.from(Fourniseur.class);
                    
                    Predicate namePredicate = ColumnFilterUtils.textPredicate(
                            cb, 
                            fournisseurRoot.get("nom"), 
                            value, 
                            operator
                    );

                    // Correlating the supplier id with the order's fourniseurAccountId makes
                    // EXISTS true only when that order's own supplier has a matching nom.
                    fournisseurSubquery.select(fournisseurRoot.get("id"))
                         .where(cb.equal(fournisseurRoot.get("id"), root.get("fourniseurAccountId")), namePredicate);
                    
                    predicates.add(cb.exists(fournisseurSubquery));
                    break;

                default:
                    // Champ non supporté, ignorer
                    break;
            }
        }
    }
}
