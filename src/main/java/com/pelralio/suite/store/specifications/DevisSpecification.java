/*
 * Builds Spring Data JPA Specifications over DevisClient rows for listing, searching and filtering
 * quotes. The main factory, findByDateRangeWithFilters, collects predicates into one list and ANDs
 * them together. That list holds the structure and soft-delete checks, an optional creation-date
 * range, free text, per-column filters, id multi-selects, EXISTS subqueries over DevisEquipement
 * joined to Equipement, and option filters keyed by type. The two private helpers append into that
 * caller's list instead of returning predicates. findByDateRangeDeleted applies the same pattern
 * to deleted quotes and reuses the column-filter helper. The other factories each build a small
 * fixed AND of equalities plus the deleteAt check.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.FilterOptionDTO;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.DevisClient;
import com.pelralio.suite.store.models.DevisEquipement;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.DevisStatus;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * Holds static factories only; each returned Specification is built lazily, when Spring Data calls
 * it with the query's root, query and builder.
 */
public class DevisSpecification {

  /**
   * Every optional argument is skipped when it is null or empty. With all of them null, the query
   * keeps only the structure match and the not-deleted check. A date range applies only when both
   * bounds are given, so passing just one bound applies no date limit.
   */
  public static Specification<DevisClient> findByDateRangeWithFilters(
      String structureId,
      OffsetDateTime startDate,
      OffsetDateTime endDate,
      String filter,
      List<String> categoryIds,
      List<String> departementIds,
      List<String> userIds,
      List<String> clientIds,
      List<String> fournisseurIds,
      List<TypeFilterOptionDTO> typeFilterOptions,
      List<ColumnFilterDTO> columnFilters) {
    // The intersection cast makes the lambda implement Serializable as well as Specification, so
    // the returned object can be serialized.
    return (Specification<DevisClient> & Serializable)
        (root, query, cb) -> {
          List<Predicate> predicates = new ArrayList<>();

          // Filtres de base pour les devis non supprimés
          predicates.add(cb.equal(root.get("structureId"), structureId));
          // Rows whose deleteAt is set are soft-deleted and are left out here;
          // findByDateRangeDeleted selects exactly those rows instead.
          predicates.add(cb.isNull(root.get("deleteAt")));

          // Filtre par date de création
          if (startDate != null && endDate != null) {
            // BETWEEN includes both bounds, so quotes created exactly at startDate or endDate are
            // kept.
            predicates.add(cb.between(root.get("createAt"), startDate, endDate));
          }

          // Filtres textuels
          if (filter != null && !filter.trim().isEmpty()) {
            // A filter made only of spaces is treated as absent; the helper adds a single OR
            // predicate to the list.
            addTextFilterPredicates(root, cb, predicates, filter);
          }

          // Filtres par colonne individuels
          addColumnFilterPredicates(root, cb, predicates, columnFilters);

          // Filtrage par client (multi-sélection)
          if (clientIds != null && !clientIds.isEmpty()) {
            predicates.add(root.get("clientId").in(clientIds));
          }

          // Filtrage par vendeur (multi-sélection)
          if (userIds != null && !userIds.isEmpty()) {
            predicates.add(root.get("vendeurId").in(userIds));
          }

          // Filtrage par catégorie via EXISTS
          if (categoryIds != null && !categoryIds.isEmpty()) {
            // A correlated EXISTS subquery is used instead of joining equipment lines onto the
            // root. This keeps one result row per quote even when several of its lines match.
            Subquery<String> subquery = query.subquery(String.class);
            Root<DevisEquipement> deRoot = subquery.from(DevisEquipement.class);
            Join<DevisEquipement, Equipement> equipementJoin =
                deRoot.join("equipement", JoinType.INNER);

            // Correlation is on devisId = root id, so a quote matches when at least one of its
            // equipment lines has a category in categoryIds.
            subquery
                .select(deRoot.get("devisId"))
                .where(
                    cb.equal(deRoot.get("devisId"), root.get("id")),
                    equipementJoin.get("categoryId").in(categoryIds));

            predicates.add(cb.exists(subquery));
          }

          // Filtrage par département (OR entre les départements sélectionnés)
          if (departementIds != null && !departementIds.isEmpty()) {
            Subquery<String> subquery = query.subquery(String.class);
            Root<DevisEquipement> deRoot = subquery.from(DevisEquipement.class);
            Join<DevisEquipement, Equipement> equipementJoin =
                deRoot.join("equipement", JoinType.INNER);

            // Un devis correspond si l'un des départements du filtre figure dans la liste
            // des départements de l'équipement
            List<Predicate> departementConditions = new ArrayList<>();
            // Each selected id becomes a call to the database function array_contains on the
            // equipment's departementList. The resulting conditions are ORed, so one matching
            // department on any line is enough.
            for (String departementId : departementIds) {
              // If building the condition for one id throws, that id is skipped and the others
              // still apply.
              try {
                // Pour chaque département, vérifier s'il est dans la liste
                Predicate departementCondition =
                    cb.isTrue(
                        cb.function(
                            "array_contains",
                            Boolean.class,
                            equipementJoin.get("departementList"),
                            cb.literal(departementId)));
                departementConditions.add(departementCondition);
              } catch (Exception e) {
                // Département ignoré si la condition ne peut pas être construite
              }
            }

            // When no condition could be built, the subquery is left unused and no department
            // predicate is added at all. The department filter is then dropped rather than
            // matching nothing.
            if (!departementConditions.isEmpty()) {
              subquery
                  .select(deRoot.get("devisId"))
                  .where(
                      cb.equal(deRoot.get("devisId"), root.get("id")),
                      cb.or(departementConditions.toArray(new Predicate[0])));

              predicates.add(cb.exists(subquery));
            }
          }

          // Filtrage par fournisseur via EXISTS
          if (fournisseurIds != null && !fournisseurIds.isEmpty()) {
            Subquery<String> subquery = query.subquery(String.class);
            Root<DevisEquipement> deRoot = subquery.from(DevisEquipement.class);
            Join<DevisEquipement, Equipement> equipementJoin =
                deRoot.join("equipement", JoinType.INNER);

            // Same EXISTS pattern as the category filter, here on the equipment's fourniseurId
            // column name as spelled in the mapping.
            subquery
                .select(deRoot.get("devisId"))
                .where(
                    cb.equal(deRoot.get("devisId"), root.get("id")),
                    equipementJoin.get("fourniseurId").in(fournisseurIds));

            predicates.add(cb.exists(subquery));
          }

          // Filtres d'options par type
          if (typeFilterOptions != null && !typeFilterOptions.isEmpty()) {
            // Each type filter adds at most one predicate, and those predicates are ANDed with
            // everything else. Within one type, the selected options are combined with IN or OR.
            for (TypeFilterOptionDTO typeFilter : typeFilterOptions) {
              if (typeFilter.getOptions() != null && !typeFilter.getOptions().isEmpty()) {
                // Only options whose selected flag is Boolean true are kept; a null flag counts as
                // not selected.
                List<String> selectedOptionIds =
                    typeFilter.getOptions().stream()
                        .filter(opt -> opt.getSelected() != null && opt.getSelected())
                        .map(FilterOptionDTO::getId)
                        .toList();

                if (!selectedOptionIds.isEmpty()) {
                  // Utiliser l'id du type de filtre pour déterminer le champ de filtrage
                  if (typeFilter.getId() != null && typeFilter.getId().contains("DevisStatus")) {
                    try {
                      // valueOf is case-sensitive and throws on any unknown name. If even one of
                      // the selected ids is not a constant, the whole status filter is dropped,
                      // not just that id.
                      List<DevisStatus> statuses =
                          selectedOptionIds.stream().map(DevisStatus::valueOf).toList();
                      predicates.add(root.get("devisStatus").in(statuses));
                    } catch (IllegalArgumentException e) {
                      // Ignore invalid status values
                    }
                  } else if (typeFilter.getId() != null
                      && typeFilter.getId().contains("DeliveryStatus")) {
                    try {
                      // Same all-or-nothing rule as the devis status list, applied to the
                      // deliveryStatus column.
                      List<DeliveryStatus> deliveryStatuses =
                          selectedOptionIds.stream().map(DeliveryStatus::valueOf).toList();
                      predicates.add(root.get("deliveryStatus").in(deliveryStatuses));
                    } catch (IllegalArgumentException e) {
                      // Ignore invalid status values
                    }
                  } else if (typeFilter.getId() != null && typeFilter.getId().contains("EnAttente")) {
                    // Gestion des filtres booléens
                    List<Predicate> enAttentePredicates = new ArrayList<>();
                    // EN_ATTENTE maps to enAttente true and TRAITE to false. Selecting both gives
                    // true OR false, which matches every row where the flag is not null.
                    // Unrecognised options are ignored.
                    for (String option : selectedOptionIds) {
                      if ("EN_ATTENTE".equals(option)) {
                        enAttentePredicates.add(cb.isTrue(root.get("enAttente")));
                      } else if ("TRAITE".equals(option)) {
                        enAttentePredicates.add(cb.isFalse(root.get("enAttente")));
                      }
                    }
                    if (!enAttentePredicates.isEmpty()) {
                      predicates.add(cb.or(enAttentePredicates.toArray(new Predicate[0])));
                    }
                  } else if (typeFilter.getId() != null
                      && typeFilter.getId().contains("PrintStatus")) {
                    List<Predicate> printPredicates = new ArrayList<>();
                    // NOT_PRINTED maps to notPrinted true and PRINTED to false, with the same OR
                    // and ignore rules as the EnAttente options.
                    for (String option : selectedOptionIds) {
                      if ("NOT_PRINTED".equals(option)) {
                        printPredicates.add(cb.isTrue(root.get("notPrinted")));
                      } else if ("PRINTED".equals(option)) {
                        printPredicates.add(cb.isFalse(root.get("notPrinted")));
                      }
                    }
                    if (!printPredicates.isEmpty()) {
                      predicates.add(cb.or(printPredicates.toArray(new Predicate[0])));
                    }
                  }
                }
              }
            }
          }

          // The list always contains at least the structure and deleteAt predicates, so the AND is
          // never empty.
          return cb.and(predicates.toArray(new Predicate[0]));
        };
  }

  // Filtres textuels sur les champs du devis et du client
  private static void addTextFilterPredicates(
      Root<DevisClient> root,
      CriteriaBuilder cb,
      List<Predicate> predicates,
      String filter) {
    // The input is trimmed and lowercased, then wrapped for a contains-match. For example, "  ABC
    // " becomes "%abc%", which is compared against lowercased columns.
    String filterPattern = "%" + filter.toLowerCase().trim() + "%";
    List<Predicate> filterPredicates = new ArrayList<>();

    // Recherche dans les champs du devis
    filterPredicates.add(cb.like(cb.lower(root.get("reference")), filterPattern));
    filterPredicates.add(cb.like(cb.lower(root.get("noFacture")), filterPattern));
    filterPredicates.add(cb.like(cb.lower(root.get("codePromo")), filterPattern));
    filterPredicates.add(cb.like(cb.lower(root.get("recetteDescription")), filterPattern));
    filterPredicates.add(cb.like(cb.lower(root.get("label")), filterPattern));

    // LEFT JOIN pour conserver les devis sans client
    Join<DevisClient, Client> clientJoin = root.join("client", JoinType.LEFT);
    // When a quote has no client or the field is null, LIKE yields unknown for this branch. The
    // other OR branches can still match the quote.
    filterPredicates.add(cb.like(cb.lower(clientJoin.get("nomComplet")), filterPattern));
    filterPredicates.add(cb.like(cb.lower(clientJoin.get("ville")), filterPattern));
    filterPredicates.add(cb.like(cb.lower(clientJoin.get("telephone")), filterPattern));

    // Recherche numérique pour le montant
    filterPredicates.add(
        cb.like(
            cb.function(
                "to_char",
                String.class,
                root.get("montantTotal"),
                cb.literal("FM999999999999990.00")),
            filterPattern));

    // All nine branches are ORed, so a hit on any one field is enough. The amount branch formats
    // montantTotal with to_char and the "FM999999999999990.00" pattern: 1234.5 becomes "1234.50"
    // and 0.5 becomes "0.50", so searching "34.5" matches the first.
    predicates.add(cb.or(filterPredicates.toArray(new Predicate[0])));
  }

  /**
   * Adds one predicate per usable entry to the shared list, so all column filters are ANDed,
   * including several on the same column. An entry is skipped when the entry itself, its column or
   * its value is null or blank. Column names are trimmed and matched case-sensitively, and unknown
   * names add nothing because the switch has no default. The motif, deleteMotifDescription and
   * recetteDescription names all test both description fields, with nulls coalesced before the
   * text test.
   */
  private static void addColumnFilterPredicates(
      Root<DevisClient> root,
      CriteriaBuilder cb,
      List<Predicate> predicates,
      List<ColumnFilterDTO> columnFilters) {
    if (columnFilters == null || columnFilters.isEmpty()) {
      return;
    }

    // Join lazy : créé une seule fois, au premier filtre client/ville/telephone rencontré
    Join<DevisClient, Client> clientJoin = null;

    for (ColumnFilterDTO cf : columnFilters) {
      if (cf == null
          || cf.getColumn() == null
          || cf.getColumn().trim().isEmpty()
          || cf.getValue() == null
          || cf.getValue().trim().isEmpty()) continue;

      String column = cf.getColumn().trim();
      String value = cf.getValue().trim();
      String operator = cf.getOperator();
      // This pattern is used only by the status fallback below; the ColumnFilterUtils calls
      // receive the raw trimmed value and operator.
      String filterPattern = "%" + value.toLowerCase() + "%";

      switch (column) {
          // Colonnes directes du devis
        case "reference" -> predicates.add(
            ColumnFilterUtils.textPredicate(cb, root.get("reference"), value, operator));
        case "label" -> predicates.add(
            ColumnFilterUtils.textPredicate(cb, root.get("label"), value, operator));
        case "createAt" -> predicates.add(
            ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));

          // Colonnes via join client
        case "client", "clientId" -> {
          // The client join is created on first use and shared by the client, ville and telephone
          // cases. Both client and clientId filter on the client's nomComplet text, not on the id
          // column.
          if (clientJoin == null) clientJoin = root.join("client", JoinType.LEFT);
          predicates.add(
              ColumnFilterUtils.textPredicate(cb, clientJoin.get("nomComplet"), value, operator));
        }
        case "ville" -> {
          if (clientJoin == null) clientJoin = root.join("client", JoinType.LEFT);
          predicates.add(
              ColumnFilterUtils.textPredicate(cb, clientJoin.get("ville"), value, operator));
        }
        case "telephone" -> {
          if (clientJoin == null) clientJoin = root.join("client", JoinType.LEFT);
          predicates.add(
              ColumnFilterUtils.textPredicate(cb, clientJoin.get("telephone"), value, operator));
        }

          // Montant
        case "montantTotal" -> predicates.add(
            ColumnFilterUtils.numberPredicate(cb, root.get("montantTotal"), value, operator));

          // Statut
        case "devisStatus", "status" -> {
          // The value is uppercased and resolved to a DevisStatus constant for an exact match. If
          // no constant has that name, the fallback matches a contains-pattern against the status
          // cast to text and lowercased; for example, "val" gives LIKE "%val%".
          try {
            predicates.add(
                cb.equal(root.get("devisStatus"), DevisStatus.valueOf(value.toUpperCase())));
          } catch (IllegalArgumentException e) {
            predicates.add(
                cb.like(cb.lower(root.get("devisStatus").as(String.class)), filterPattern));
          }
        }

          // Motif / recette
        case "motif", "deleteMotifDescription", "recetteDescription" -> predicates.add(
            cb.or(
                ColumnFilterUtils.textPredicate(
                    cb, cb.coalesce(root.get("deleteMotifDescription"), ""), value, operator),
                ColumnFilterUtils.textPredicate(
                    cb, cb.coalesce(root.get("recetteDescription"), ""), value, operator)));

          // Dates
        case "deleteAt" -> predicates.add(
            ColumnFilterUtils.datePredicate(cb, root.get("deleteAt"), value, operator));
        // Unlike the list's base predicates, the deleteAt and updateAt cases here only narrow
        // rows; in the active list every row already has a null deleteAt.
        case "updateAt" -> predicates.add(
            ColumnFilterUtils.datePredicate(cb, root.get("updateAt"), value, operator));
      }
    }
  }

  /**
   * Convenience overload; a null column-filter list makes the helper add nothing.
   */
  public static Specification<DevisClient> findByDateRangeDeleted(
      String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String filter) {
    return findByDateRangeDeleted(structureId, startDate, endDate, filter, null);
  }

  public static Specification<DevisClient> findByDateRangeDeleted(
      String structureId,
      OffsetDateTime startDate,
      OffsetDateTime endDate,
      String filter,
      List<ColumnFilterDTO> columnFilters) {
    return (Specification<DevisClient> & Serializable)
        (root, query, cb) -> {
          List<Predicate> predicates = new ArrayList<>();

          // Filtrer uniquement les devis supprimés (deleteAt non nul) pour la structure spécifiée
          predicates.add(cb.equal(root.get("structureId"), structureId));
          // This is the inverse of the active list: only soft-deleted quotes for the structure are
          // returned.
          predicates.add(cb.isNotNull(root.get("deleteAt")));

          // Ajouter la condition de plage de dates si elles sont fournies
          if (startDate != null && endDate != null) {
            predicates.add(cb.between(root.get("createAt"), startDate, endDate));
          }

          // Ajouter le filtre textuel si spécifié
          if (filter != null && !filter.trim().isEmpty()) {
            // Unlike the active-list text search, the filter is not trimmed here, so leading or
            // trailing spaces must match literally. Client fields and the amount are also not
            // searched.
            String filterPattern = "%" + filter.toLowerCase() + "%";
            List<Predicate> filterPredicates = new ArrayList<>();

            // Filtrer sur la référence
            Predicate refNotNull = cb.isNotNull(root.get("reference"));
            Predicate refLike = cb.like(cb.lower(root.get("reference")), filterPattern);
            // Pairing isNotNull with LIKE makes a null column give false instead of unknown. Each
            // of the five fields follows this pattern, and any one match is enough.
            filterPredicates.add(cb.and(refNotNull, refLike));

            // Filtrer sur le numéro de facture
            Predicate noFactureNotNull = cb.isNotNull(root.get("noFacture"));
            Predicate noFactureLike = cb.like(cb.lower(root.get("noFacture")), filterPattern);
            filterPredicates.add(cb.and(noFactureNotNull, noFactureLike));

            // Filtrer sur le code promo
            Predicate codePromoNotNull = cb.isNotNull(root.get("codePromo"));
            Predicate codePromoLike = cb.like(cb.lower(root.get("codePromo")), filterPattern);
            filterPredicates.add(cb.and(codePromoNotNull, codePromoLike));

            // Filtrer sur la description de la recette
            Predicate recetteNotNull = cb.isNotNull(root.get("recetteDescription"));
            Predicate recetteLike =
                cb.like(cb.lower(root.get("recetteDescription")), filterPattern);
            filterPredicates.add(cb.and(recetteNotNull, recetteLike));

            // Filtrer sur le label
            Predicate labelNotNull = cb.isNotNull(root.get("label"));
            Predicate labelLike = cb.like(cb.lower(root.get("label")), filterPattern);
            filterPredicates.add(cb.and(labelNotNull, labelLike));

            // Combinaisons de filtres avec OR
            predicates.add(cb.or(filterPredicates.toArray(new Predicate[0])));
          }

          // Reuses the same column helper, so column filters behave the same as in the active
          // list; a deleteAt filter is meaningful here because every row has one.
          addColumnFilterPredicates(root, cb, predicates, columnFilters);

          // Combiner tous les prédicats avec AND
          return cb.and(predicates.toArray(new Predicate[0]));
        };
  }

  /** Trouve les devis par client */
  public static Specification<DevisClient> findByClientId(String clientId) {
    // Filters on clientId alone, with no structureId predicate, and excludes soft-deleted quotes.
    return (Specification<DevisClient> & Serializable)
        (root, query, cb) -> {
          List<Predicate> predicates = new ArrayList<>();
          predicates.add(cb.equal(root.get("clientId"), clientId));
          predicates.add(cb.isNull(root.get("deleteAt"))); // Exclure les supprimés
          return cb.and(predicates.toArray(new Predicate[0]));
        };
  }

  /** Trouve les devis par vendeur */
  public static Specification<DevisClient> findByVendeurId(String vendeurId) {
    // Same shape as findByClientId, matching on vendeurId.
    return (Specification<DevisClient> & Serializable)
        (root, query, cb) -> {
          List<Predicate> predicates = new ArrayList<>();
          predicates.add(cb.equal(root.get("vendeurId"), vendeurId));
          predicates.add(cb.isNull(root.get("deleteAt")));
          return cb.and(predicates.toArray(new Predicate[0]));
        };
  }

  /** Trouve les devis par statut */
  public static Specification<DevisClient> findByStatus(DevisStatus status) {
    return (Specification<DevisClient> & Serializable)
        (root, query, cb) -> {
          List<Predicate> predicates = new ArrayList<>();
          predicates.add(cb.equal(root.get("devisStatus"), status));
          predicates.add(cb.isNull(root.get("deleteAt")));
          return cb.and(predicates.toArray(new Predicate[0]));
        };
  }

  /** Trouve les devis en attente */
  public static Specification<DevisClient> findEnAttente(String structureId) {
    return (Specification<DevisClient> & Serializable)
        (root, query, cb) -> {
          List<Predicate> predicates = new ArrayList<>();
          predicates.add(cb.equal(root.get("structureId"), structureId));
          // isTrue excludes both false and null values of enAttente.
          predicates.add(cb.isTrue(root.get("enAttente")));
          predicates.add(cb.isNull(root.get("deleteAt")));
          return cb.and(predicates.toArray(new Predicate[0]));
        };
  }

  /** Trouve les devis non imprimés */
  public static Specification<DevisClient> findNotPrinted(String structureId) {
    return (Specification<DevisClient> & Serializable)
        (root, query, cb) -> {
          List<Predicate> predicates = new ArrayList<>();
          predicates.add(cb.equal(root.get("structureId"), structureId));
          // Same rule as findEnAttente, applied to the notPrinted flag.
          predicates.add(cb.isTrue(root.get("notPrinted")));
          predicates.add(cb.isNull(root.get("deleteAt")));
          return cb.and(predicates.toArray(new Predicate[0]));
        };
  }

  /** Trouve les devis par tâche */
  public static Specification<DevisClient> findByTacheId(String tacheId) {
    return (Specification<DevisClient> & Serializable)
        (root, query, cb) -> {
          List<Predicate> predicates = new ArrayList<>();
          // Matches on tacheId only, with no structure restriction, and excludes deleted quotes.
          predicates.add(cb.equal(root.get("tacheId"), tacheId));
          predicates.add(cb.isNull(root.get("deleteAt")));
          return cb.and(predicates.toArray(new Predicate[0]));
        };
  }

  /** Trouve les devis avec reste à payer */
  public static Specification<DevisClient> findWithResteApayer(String structureId) {
    return (Specification<DevisClient> & Serializable)
        (root, query, cb) -> {
          List<Predicate> predicates = new ArrayList<>();
          predicates.add(cb.equal(root.get("structureId"), structureId));
          // The comparison is strict, so quotes with resteApayer equal to 0.0 or null are
          // excluded.
          predicates.add(cb.greaterThan(root.get("resteApayer"), 0.0));
          predicates.add(cb.isNull(root.get("deleteAt")));
          return cb.and(predicates.toArray(new Predicate[0]));
        };
  }

  /** Trouve les devis par référence */
  public static Specification<DevisClient> findByReference(String reference) {
    return (Specification<DevisClient> & Serializable)
        (root, query, cb) -> {
          List<Predicate> predicates = new ArrayList<>();
          // This is an exact, case-sensitive equality, unlike the lowercased contains-search on
          // reference used elsewhere.
          predicates.add(cb.equal(root.get("reference"), reference));
          predicates.add(cb.isNull(root.get("deleteAt")));
          return cb.and(predicates.toArray(new Predicate[0]));
        };
  }

  /** Trouve les devis par date de livraison */
  public static Specification<DevisClient> findByDateLivraisonRange(
      String structureId, OffsetDateTime startDate, OffsetDateTime endDate) {
    return (Specification<DevisClient> & Serializable)
        (root, query, cb) -> {
          List<Predicate> predicates = new ArrayList<>();
          predicates.add(cb.equal(root.get("structureId"), structureId));
          predicates.add(cb.isNotNull(root.get("dateDeLivraison")));
          // Both bounds are inclusive and must be given, since this factory has no null check on
          // them.
          predicates.add(cb.between(root.get("dateDeLivraison"), startDate, endDate));
          predicates.add(cb.isNull(root.get("deleteAt")));
          return cb.and(predicates.toArray(new Predicate[0]));
        };
  }
}
