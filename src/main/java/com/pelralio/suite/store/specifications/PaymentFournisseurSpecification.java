package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.models.Fourniseur;
import com.pelralio.suite.store.models.PaymentFournisseur;
import com.pelralio.suite.store.models.enums.PayementType;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds the supplier-payment search Specification with date, supplier, status, payment-type and
 * text filters.
 */
public class PaymentFournisseurSpecification {
       

    /**
     * Each status flag only counts when it is Boolean.TRUE; null and false are treated the same.
     */
    public static Specification<PaymentFournisseur> findAllByStructureIdWithFilters(
            String structureId,
            String filter,
            List<String> fournisseurIds,
            Boolean isPaymentFail,
            Boolean isPaymentCompleted,
            Boolean isPaymentNotCompleted,
            List<PayementType> payementTypes,
            OffsetDateTime startDate,
            OffsetDateTime endDate) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Filtre obligatoire : structureId
            predicates.add(cb.equal(root.get("structureId"), structureId));

            // Filtre par défaut : deleteAt IS NULL
            predicates.add(cb.isNull(root.get("deleteAt")));

            // Filtre par date : supporte startDate seul, endDate seul, ou les deux
            if (startDate != null && endDate != null) {
                // Les deux dates fournies : filtre normal
                predicates.add(cb.between(root.get("createAt"), startDate, endDate));
            } else if (startDate != null) {
                // startDate seul : filtre >= startDate
                predicates.add(cb.greaterThanOrEqualTo(root.get("createAt"), startDate));
            } else if (endDate != null) {
                // endDate seul : filtre <= endDate
                predicates.add(cb.lessThanOrEqualTo(root.get("createAt"), endDate));
            }

            // Filtre par fournisseurId (liste d'IDs)
            if (fournisseurIds != null && !fournisseurIds.isEmpty()) {
                predicates.add(root.get("fourniseurId").in(fournisseurIds));
            }

            // Filtre par statut de paiement (avec OR entre les conditions)
            List<Predicate> statusPredicates = new ArrayList<>();

            // Paiement échoué : dateEcheance dépassée ET resteApaye > 0
            if (Boolean.TRUE.equals(isPaymentFail)) {
                // "Failed" means past its due date with money still owed; the date comes from
                // OffsetDateTime.now() when the predicate is built, so it uses the application
                // clock, not the database clock.
                statusPredicates.add(cb.and(
                        cb.isNotNull(root.get("dateEcheance")),
                        cb.lessThan(root.get("dateEcheance"), OffsetDateTime.now()),
                        cb.greaterThan(cb.coalesce(root.get("resteApaye"), 0.0), 0.0)));
            }

            // Paiement complété : resteApaye <= 0
            if (Boolean.TRUE.equals(isPaymentCompleted)) {
                // A null resteApaye is coalesced to 0.0, so a payment with no remaining amount
                // counts as completed.
                statusPredicates.add(cb.lessThanOrEqualTo(cb.coalesce(root.get("resteApaye"), 0.0), 0.0));
            }

            // Paiement non complété : resteApaye > 0
            if (Boolean.TRUE.equals(isPaymentNotCompleted)) {
                statusPredicates.add(cb.greaterThan(cb.coalesce(root.get("resteApaye"), 0.0), 0.0));
            }

            // Si au moins un filtre de statut est actif, utiliser OR entre les conditions
            if (!statusPredicates.isEmpty()) {
                // The active status conditions are ORed, so selecting completed and not-completed
                // together matches every non-deleted row.
                predicates.add(cb.or(statusPredicates.toArray(new Predicate[0])));
            }

            // Filtre par type de paiement (contient un des types fournis) - OR entre les
            // types
            if (payementTypes != null && !payementTypes.isEmpty()) {
                // Le tableau est converti en chaîne de la forme : ,TYPE1,TYPE2,
                Expression<String> typesAsString = cb.concat(
                        cb.concat(cb.literal(","),
                                cb.function("array_to_string", String.class,
                                        root.get("payementTypes"), cb.literal(","))),
                        cb.literal(","));

                List<Predicate> typePredicates = new ArrayList<>();
                for (PayementType payementType : payementTypes) {
                    typePredicates.add(cb.like(typesAsString, "%," + payementType.name() + ",%"));
                }
                predicates.add(cb.or(typePredicates.toArray(new Predicate[0])));
            }

            // Filtre par filter (borderauxUrl, reference, montantPayer, nom du fournisseur)
            if (filter != null && !filter.trim().isEmpty()) {
                String pattern = "%" + filter.toLowerCase().trim() + "%";
                List<Predicate> filterPredicates = new ArrayList<>();

                // Recherche dans borderauxUrl
                filterPredicates.add(cb.like(cb.lower(root.get("borderauxUrl")), pattern));

                // Recherche dans reference
                filterPredicates.add(cb.like(cb.lower(root.get("reference")), pattern));

                // Recherche dans montantPayer (conversion en String via to_char)
                filterPredicates.add(cb.like(
                        cb.function("to_char", String.class,
                                root.get("montantPayer"), cb.literal("FM999999999999990.00")),
                        pattern));

                // Recherche dans le nom du fournisseur
                jakarta.persistence.criteria.Subquery<String> fournisseurSubquery = query.subquery(String.class);
                // The correlated EXISTS subquery matches on the supplier name without adding a
                // join that would duplicate payment rows.
                jakarta.persistence.criteria.Root<Fourniseur> fournisseurRoot = fournisseurSubquery
                        .from(Fourniseur.class);
                fournisseurSubquery.select(fournisseurRoot.get("id"))
                        .where(
                                cb.equal(fournisseurRoot.get("id"), root.get("fourniseurId")),
                                cb.like(cb.lower(fournisseurRoot.get("nom")), pattern));
                filterPredicates.add(cb.exists(fournisseurSubquery));

                predicates.add(cb.or(filterPredicates.toArray(new Predicate[0])));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
