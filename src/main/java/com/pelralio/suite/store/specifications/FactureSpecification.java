/*
 * Builds Spring Data JPA Specifications that select invoices (Facture) for one or more structures
 * and a createAt range, either live ones (deleteAt null) or soft-deleted ones (deleteAt set). Each
 * specification is a lambda that collects Predicates into a list and ANDs them when the query is
 * built, so every optional filter narrows the result. The overloads of findByDateRangeWithFilters
 * fill the parameters they lack with null and call the sixteen-argument version. Both families
 * share addTextFilterPredicates, an OR over invoice, client and seller text, and
 * addColumnFilterPredicates, which turns per-column filters into predicates through
 * ColumnFilterUtils.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.FilterOptionDTO;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public class FactureSpecification {

	/**
	 * Thirteen-argument form: it restricts to the single structureId and adds no structure-list,
	 * prestataire or equipement filter, because those three are passed as null.
	 */
	public static Specification<Facture> findByDateRangeWithFilters(
			Boolean hasOffMachineSales, 
	        String structureId, 
	        OffsetDateTime startDate, 
	        OffsetDateTime endDate, 
	        String filter,
	        String codePromo,
	        List<String> categoryIds,
	        List<String> departementIds,
	        List<String> userIds,
	        List<String> clientIds,
	        List<String> fournisseurIds,
	        List<TypeFilterOptionDTO> typeFilterOptions,
	        List<ColumnFilterDTO> columnFilters) {
	    return findByDateRangeWithFilters(hasOffMachineSales, structureId, startDate, endDate, filter, codePromo, categoryIds,
	            departementIds, userIds, clientIds, fournisseurIds, typeFilterOptions, columnFilters, null, null, null);
	}
	
	/**
	 * Backward-compatible method without equipementIds
	 */
	public static Specification<Facture> findByDateRangeWithFilters(
			Boolean hasOffMachineSales, 
	        String structureId, 
	        OffsetDateTime startDate, 
	        OffsetDateTime endDate, 
	        String filter,
	        String codePromo,
	        List<String> categoryIds,
	        List<String> departementIds, List<String> userIds, List<String> clientIds, List<String> fournisseurIds, List<TypeFilterOptionDTO> typeFilterOptions, List<ColumnFilterDTO> columnFilters,
	        List<String> structureIds, List<String> prestataireIds) {
	    // Passes the given structureIds and prestataireIds through; a null equipementIds means no
	    // line-item equipment filter.
	    return findByDateRangeWithFilters(hasOffMachineSales, structureId, startDate, endDate, filter, codePromo, categoryIds,
	            departementIds, userIds, clientIds, fournisseurIds, typeFilterOptions, columnFilters, structureIds, prestataireIds, null);
	}

	/**
	 * Full form. A null or empty list, a blank string, or a null or false hasOffMachineSales
	 * leaves that filter out. The structure, deleteAt and createAt predicates are always applied,
	 * and the date range includes both bounds because it uses between.
	 */
	public static Specification<Facture> findByDateRangeWithFilters(
			Boolean hasOffMachineSales, 
	        String structureId, 
	        OffsetDateTime startDate, 
	        OffsetDateTime endDate, 
	        String filter,
	        String codePromo,
	        List<String> categoryIds,
	        List<String> departementIds, List<String> userIds, List<String> clientIds, List<String> fournisseurIds, List<TypeFilterOptionDTO> typeFilterOptions, List<ColumnFilterDTO> columnFilters,
	        List<String> structureIds, List<String> prestataireIds, List<String> equipementIds) {
	    return (root, query, cb) -> {
	    	
	        List<Predicate> predicates = new ArrayList<>();
	        
	        // Utiliser structureIds si fourni, sinon utiliser structureId
	        List<String> ids = (structureIds != null && !structureIds.isEmpty()) 
	                ? structureIds 
	                : List.of(structureId);
	        
	        // When structureIds is null or empty the list comes from List.of(structureId), which
	        // rejects null, so structureId must then be set; the IN over a one-element list acts
	        // as an equality test.
	        predicates.add(root.get("structureId").in(ids));
	        // Only live invoices are returned here; soft-deleted ones have deleteAt set and are
	        // selected by findByDateRangeDeleted.
	        predicates.add(cb.isNull(root.get("deleteAt")));
	        predicates.add(cb.between(root.get("createAt"), startDate, endDate));

	        // Text filter
	        if (filter != null && !filter.trim().isEmpty()) {
				// Text that is blank after trimming is skipped; the helper lowercases and trims
				// the text itself.
				addTextFilterPredicates(root, cb, predicates, filter);
	        }
	        
	        // Code promo filter
	        if (codePromo != null && !codePromo.trim().isEmpty()) {
	            // Exact, case-insensitive match on the whole promo code, unlike the substring
	            // match that the text filter also runs on codePromo.
	            predicates.add(cb.equal(cb.lower(root.get("codePromo")), codePromo.trim().toLowerCase()));
	        }
	        
	        // Column filters
	        addColumnFilterPredicates(root, cb, predicates, columnFilters);
	        
	        // Client filter
	        if (clientIds != null && !clientIds.isEmpty()) {
	          predicates.add(root.get("clientId").in(clientIds));
	        }
	        
	        // Hors-machine filter
	        // Si hasOffMachineSales = true: limiter aux factures où recordedBy non null
	        // Si null/false: pas de filtre supplémentaire
	        if (hasOffMachineSales != null && hasOffMachineSales) {
	        	predicates.add(cb.isNotNull(root.get("recordedBy")));
	        }

	        // Direct user filter
	        if (userIds != null && !userIds.isEmpty()) {
	            // userIds are compared with vendeurId, the seller, not with recordedBy.
	            predicates.add(root.get("vendeurId").in(userIds));
	        }

	        // Prestataire filter
	        if (prestataireIds != null && !prestataireIds.isEmpty()) {
	            predicates.add(root.get("prestataireId").in(prestataireIds));
	        }

	        // Category filter
	        if (categoryIds != null && !categoryIds.isEmpty()) {
	            // Correlated EXISTS subquery: an invoice passes if at least one of its
	            // FactureEquipement lines joins to equipment whose categoryId is in the list.
	            // EXISTS, unlike a join, keeps an invoice with several matching lines from
	            // appearing more than once.
	            Subquery<String> subquery = query.subquery(String.class);
	            Root<FactureEquipement> feRoot = subquery.from(FactureEquipement.class);
	            Join<FactureEquipement, Equipement> equipementJoin = feRoot.join("equipement", JoinType.INNER);
	            
	            subquery.select(feRoot.get("factureId"))
	                .where(
	                    cb.equal(feRoot.get("factureId"), root.get("id")),
	                    equipementJoin.get("categoryId").in(categoryIds)
	                );
	            
	            predicates.add(cb.exists(subquery));
	        }
	        if (equipementIds != null && !equipementIds.isEmpty()) {
	            // Same EXISTS pattern, but on the line's own equipementId with no join to
	            // Equipement; lines whose deleteAt is set do not count.
	            Subquery<String> subquery = query.subquery(String.class);
	            Root<FactureEquipement> feRoot = subquery.from(FactureEquipement.class);

	            subquery.select(feRoot.get("factureId"))
	                .where(
	                    cb.equal(feRoot.get("factureId"), root.get("id")),
	                    feRoot.get("equipementId").in(equipementIds),
	                    cb.isNull(feRoot.get("deleteAt"))
	                );

	            predicates.add(cb.exists(subquery));
	        }

	     // Département filter using array_contains on the departement list
	        if (departementIds != null && !departementIds.isEmpty()) {
	            Subquery<String> subquery = query.subquery(String.class);

	            Root<FactureEquipement> feRoot = subquery.from(FactureEquipement.class);
	            Join<FactureEquipement, Equipement> equipementJoin = feRoot.join("equipement", JoinType.INNER);

	            // sous-requête avec array_contains
	            List<Predicate> departementConditions = new ArrayList<>();
	            for (String departementId : departementIds) {
	                // Builds one array_contains call per department id, invoked by name through
	                // cb.function with the equipment's departementList and the id as a literal, so
	                // the database must provide that function. With ids [d1, d2], a line matches
	                // when its list holds d1 or d2.
	                Predicate departementCondition = cb.isTrue(
	                    cb.function(
	                        "array_contains",  // Nom de la fonction
	                        Boolean.class,     // Type de retour
	                        equipementJoin.get("departementList"), // Premier argument : colonne array
	                        cb.literal(departementId)              // Deuxième argument : valeur
	                    )
	                );
	                departementConditions.add(departementCondition);
	            }

	            if (!departementConditions.isEmpty()) {
	                // The OR of the per-id conditions sits inside the single EXISTS, so any listed
	                // department on any line of the invoice is enough.
	                subquery.select(feRoot.get("factureId")).where(
	                    cb.equal(feRoot.get("factureId"), root.get("id")),
	                    cb.or(departementConditions.toArray(new Predicate[0]))
	                );
	                predicates.add(cb.exists(subquery));
	            }
	        }


	        // Fournisseur filter
	        if (fournisseurIds != null && !fournisseurIds.isEmpty()) {
	            // Same EXISTS pattern as the category filter, matched on the equipment's
	            // fourniseurId.
	            Subquery<String> subquery = query.subquery(String.class);
	            Root<FactureEquipement> feRoot = subquery.from(FactureEquipement.class);
	            Join<FactureEquipement, Equipement> equipementJoin = feRoot.join("equipement", JoinType.INNER);
	            
	            subquery.select(feRoot.get("factureId"))
	                .where(
	                    cb.equal(feRoot.get("factureId"), root.get("id")),
	                    equipementJoin.get("fourniseurId").in(fournisseurIds)
	                );
	            
	            predicates.add(cb.exists(subquery));
	        }
	        
	        // Dynamic Type Filters (FactureStatus, DeliveryStatus, PayementType)
	        if (typeFilterOptions != null && !typeFilterOptions.isEmpty()) {
	            for (TypeFilterOptionDTO typeFilter : typeFilterOptions) {
	                // Each type-filter group adds at most one predicate, and that predicate is
	                // ANDed with everything else; a group with no options or no selected option is
	                // skipped.
	                if (typeFilter.getOptions() == null || typeFilter.getOptions().isEmpty()) {
	                    continue;
	                }
	                
	                // An option counts only when getSelected is true, and null counts as not
	                // selected; the option ids must be enum constant names for valueOf below.
	                List<String> selectedOptionIds = typeFilter.getOptions().stream()
	                    .filter(opt -> opt.getSelected() != null && opt.getSelected())
	                    .map(FilterOptionDTO::getId)
	                    .toList();
	                
	                if (selectedOptionIds.isEmpty()) {
	                    continue;
	                }
	                
	                // Handle FactureStatus
	                if (typeFilter.getId() != null && typeFilter.getId().contains("FactureStatus")) {
	                    try {
	                        // valueOf is case-sensitive and throws IllegalArgumentException on the
	                        // first unknown id, so one bad id drops the whole group's filter, not
	                        // just that option; the two branches below behave the same way.
	                        List<FactureStatus> statuses = selectedOptionIds.stream()
	                            .map(FactureStatus::valueOf)
	                            .toList();
	                        predicates.add(root.get("factureStatus").in(statuses));
	                    } catch (IllegalArgumentException e) {
	                        // Invalid enum value, skip
	                    }
	                }
	                // Handle DeliveryStatus
	                else if (typeFilter.getId() != null && typeFilter.getId().contains("DeliveryStatus")) {
	                    try {
	                        List<DeliveryStatus> deliveryStatuses = selectedOptionIds.stream()
	                            .map(DeliveryStatus::valueOf)
	                            .toList();
	                        predicates.add(root.get("deliveryStatus").in(deliveryStatuses));
	                    } catch (IllegalArgumentException e) {
	                        // Invalid enum value, skip
	                    }
	                }
	                // Handle PayementType (array field)
	                else if (typeFilter.getId() != null && typeFilter.getId().contains("PayementType")) {
	                    try {
	                        List<PayementType> paymentTypes = selectedOptionIds.stream()
	                            .map(PayementType::valueOf)
	                            .toList();
	                        
	                        // For array field, we need to check if any of the selected types exist in the array
	                        // Check if payementTypes array contains any of the selected PayementType values
	                        List<Predicate> paymentPredicates = new ArrayList<>();
	                        // payementTypes is an array column, so the database function
	                        // array_to_string flattens it into one comma-separated string, which
	                        // is lowercased and then searched with LIKE.
	                        Expression<String> paymentTypesAsString = cb.lower(
	                            cb.function("array_to_string", String.class, 
	                                root.get("payementTypes"), 
	                                cb.literal(","))
	                        );
	                        
	                        // One LIKE per selected type, ORed together: an invoice matches if any
	                        // selected name occurs in the string. Matching is by substring, so a
	                        // selected name also matches a stored name that contains it.
	                        for (PayementType paymentType : paymentTypes) {
	                            // Check if the array string contains this payment type (case-insensitive)
	                            paymentPredicates.add(
	                                cb.like(paymentTypesAsString, 
	                                    "%" + paymentType.name().toLowerCase() + "%")
	                            );
	                        }
	                        if (!paymentPredicates.isEmpty()) {
	                            predicates.add(cb.or(paymentPredicates.toArray(new Predicate[0])));
	                        }
	                    } catch (IllegalArgumentException e) {
	                        // Invalid enum value, skip
	                    }
	                }
	            }
	        }

	        // The list always holds at least the structure, deleteAt and date predicates, so the
	        // AND is never empty.
	        return cb.and(predicates.toArray(new Predicate[0]));
	    };
	}

	/**
	 * Four-argument form with no column filters.
	 */
	public static Specification<Facture> findByDateRangeDeleted(String structureId, OffsetDateTime startDate,
			OffsetDateTime endDate, String filter) {
		return findByDateRangeDeleted(structureId, startDate, endDate, filter, null);
	}
	
	/**
	 * Selects soft-deleted invoices of exactly one structure by equality, with no structureIds
	 * list; only the text and column filters are optional.
	 */
	public static Specification<Facture> findByDateRangeDeleted(String structureId, OffsetDateTime startDate,
			OffsetDateTime endDate, String filter, List<ColumnFilterDTO> columnFilters) {
		return (root, query, cb) -> {
		    List<Predicate> predicates = new ArrayList<>();

		    // Filtre structureId
		    predicates.add(cb.equal(root.get("structureId"), structureId));
		    
		    // deleteAt is not null (facture supprimée)
		    predicates.add(cb.isNotNull(root.get("deleteAt")));

		    // Filtre de date (par createAt pour la cohérence avec findByDateRangeWithFilters)
		    predicates.add(cb.between(root.get("createAt"), startDate, endDate));

		    // Filtre texte sur plusieurs champs
		    if (filter != null && !filter.trim().isEmpty()) {
		    	addTextFilterPredicates(root, cb, predicates, filter);
			}

			// Filtres par colonne
			addColumnFilterPredicates(root, cb, predicates, columnFilters);

		    // Combine all predicates with AND
		    return cb.and(predicates.toArray(new Predicate[0]));
		};
	}

	/**
	 * Adds a single OR predicate, so the text can match any of the listed fields, and the caller
	 * ANDs it with the rest. The input is lowercased, trimmed and wrapped in % for a contains
	 * match: ' AB12 ' becomes '%ab12%'.
	 */
	private static void addTextFilterPredicates(
			jakarta.persistence.criteria.Root<Facture> root,
			jakarta.persistence.criteria.CriteriaBuilder cb,
			List<Predicate> predicates,
			String filter
	) {
		String filterPattern = "%" + filter.toLowerCase().trim() + "%";
		List<Predicate> filterPredicates = new ArrayList<>();

		// Champs principaux de la facture
		filterPredicates.add(cb.like(cb.lower(root.get("reference")), filterPattern));
		filterPredicates.add(cb.like(cb.lower(root.get("noFacture")), filterPattern));
		filterPredicates.add(cb.like(cb.lower(root.get("codePromo")), filterPattern));
		filterPredicates.add(cb.like(cb.lower(root.get("recetteDescription")), filterPattern));

		// Recherche sur le nom du client via JOIN
		jakarta.persistence.criteria.Join<Object, Object> clientJoin = root.join("client", JoinType.LEFT);
		filterPredicates.add(cb.like(cb.lower(clientJoin.get("nomComplet")), filterPattern));

		// Recherche sur le nom du vendeur via JOIN
		jakarta.persistence.criteria.Join<Object, Object> vendeurJoin = root.join("vendeur", JoinType.LEFT);
		filterPredicates.add(cb.like(cb.lower(vendeurJoin.get("firstName")), filterPattern));
		filterPredicates.add(cb.like(cb.lower(vendeurJoin.get("lastName")), filterPattern));
		// Matches the full name as 'first last', so a search that spans the space between the two
		// names still finds the seller; coalesce keeps a null part from making the whole
		// concatenation null.
		filterPredicates.add(cb.like(
				cb.lower(cb.concat(cb.concat(cb.coalesce(vendeurJoin.get("firstName"), ""), " "),
						cb.coalesce(vendeurJoin.get("lastName"), ""))),
				filterPattern
		));

		// Recherche sur le montant formate (format texte du montant)
		filterPredicates.add(cb.like(
				cb.function("to_char", String.class, root.get("montantTotal"), cb.literal("FM999999999999990.00")),
				filterPattern
		));

		// The amount is matched through the database function to_char with format
		// FM999999999999990.00, which drops padding and keeps two decimals, so 1500 becomes
		// '1500.00' and a search for '500.0' finds it.
		predicates.add(cb.or(filterPredicates.toArray(new Predicate[0])));
	}

	private static void addColumnFilterPredicates(
			jakarta.persistence.criteria.Root<Facture> root,
			jakarta.persistence.criteria.CriteriaBuilder cb,
			List<Predicate> predicates,
			List<ColumnFilterDTO> columnFilters
	) {
		// A null or empty list adds nothing.
		if (columnFilters == null || columnFilters.isEmpty()) {
			return;
		}

		// Each join is created on first use and then shared by every filter on the same relation
		// within this call; these joins are separate from the ones addTextFilterPredicates adds.
		jakarta.persistence.criteria.Join<Facture, Client> clientJoin = null;
		jakarta.persistence.criteria.Join<Facture, UserAccount> vendeurJoin = null;

		for (ColumnFilterDTO columnFilter : columnFilters) {
			// Entries with a null or blank column or value are ignored, not rejected.
			if (columnFilter == null
					|| columnFilter.getColumn() == null
					|| columnFilter.getColumn().trim().isEmpty()
					|| columnFilter.getValue() == null
					|| columnFilter.getValue().trim().isEmpty()) {
				continue;
			}

			String column = columnFilter.getColumn().trim();
			String value = columnFilter.getValue().trim();
			// operator goes to ColumnFilterUtils as given; the factureStatus and payementTypes
			// cases ignore it and use their own matching.
			String operator = columnFilter.getOperator();
			// Used only by the factureStatus fallback and by payementTypes: the value 'Ab' gives
			// '%ab%'.
			String filterPattern = "%" + value.toLowerCase() + "%";

			// Column names are matched exactly after trimming; an unknown name falls to default
			// and adds nothing.
			switch (column) {
				case "reference":
					predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("reference"), value, operator));
					break;
				case "createAt":
					predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
					break;
				case "clientId":
				case "client":
					if (clientJoin == null) clientJoin = root.join("client", JoinType.LEFT);
					predicates.add(ColumnFilterUtils.textPredicate(cb, clientJoin.get("nomComplet"), value, operator));
					break;
				case "montantTotal":
					predicates.add(ColumnFilterUtils.numberPredicate(cb, root.get("montantTotal"), value, operator));
					break;
				case "resteApayer":
					predicates.add(ColumnFilterUtils.numberPredicate(cb, root.get("resteApayer"), value, operator));
					break;
				case "factureStatus":
					try {
						// A value that names a FactureStatus constant in any letter case gives an
						// exact match; otherwise valueOf throws, and the status, read as text and
						// lowercased, is matched by substring.
						predicates.add(cb.equal(root.get("factureStatus"), FactureStatus.valueOf(value.toUpperCase())));
					} catch (IllegalArgumentException e) {
						predicates.add(cb.like(cb.lower(root.get("factureStatus").as(String.class)), filterPattern));
					}
					break;
				case "payementTypes":
					// Builds the same comma-joined, lowercased array text as the type filter and
					// searches it for the value as a substring.
					jakarta.persistence.criteria.Expression<String> paymentTypesAsString = cb.lower(cb.function(
							"array_to_string",
							String.class,
							root.get("payementTypes"),
							cb.literal(",")
					));
					predicates.add(cb.like(paymentTypesAsString, filterPattern));
					break;
				case "vendeurId":
					if (vendeurJoin == null) vendeurJoin = root.join("vendeur", JoinType.LEFT);
					// Three ORed tests on the seller (first name, last name, or 'first last'),
					// each using the requested operator.
					predicates.add(cb.or(
							ColumnFilterUtils.textPredicate(cb, vendeurJoin.get("firstName"), value, operator),
							ColumnFilterUtils.textPredicate(cb, vendeurJoin.get("lastName"), value, operator),
							ColumnFilterUtils.textPredicate(
									cb,
									cb.concat(
											cb.concat(cb.coalesce(vendeurJoin.get("firstName"), ""), " "),
											cb.coalesce(vendeurJoin.get("lastName"), "")
									),
									value,
									operator
							)
					));
					break;
				case "motif":
				case "deleteMotifDescription":
				case "recetteDescription":
					// The three column names share one OR test over both description fields;
					// coalesce turns a null field into an empty string before it reaches
					// textPredicate.
					predicates.add(cb.or(
							ColumnFilterUtils.textPredicate(cb, cb.coalesce(root.get("deleteMotifDescription"), ""), value, operator),
							ColumnFilterUtils.textPredicate(cb, cb.coalesce(root.get("recetteDescription"), ""), value, operator)
					));
					break;
				case "deleteAt":
					predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("deleteAt"), value, operator));
					break;
				case "updateAt":
					predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("updateAt"), value, operator));
					break;
				default:
					break;
			}
		}
	}
}
