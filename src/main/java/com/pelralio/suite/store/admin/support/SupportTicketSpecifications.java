/*
 * Builds a JPA Criteria specification for the admin support-ticket list. Soft-deleted tickets
 * (deleteAt set) are always excluded. Each supplied filter adds one predicate, all joined with
 * AND, and null or blank filters add nothing. The lambda is cast to an intersection type with
 * Serializable so the resulting Specification is serializable.
 */
package com.pelralio.suite.store.admin.support;

import com.pelralio.suite.store.models.SupportTicket;
import com.pelralio.suite.store.models.enums.TicketCategory;
import com.pelralio.suite.store.models.enums.TicketPriority;
import com.pelralio.suite.store.models.enums.TicketStatus;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * Requêtes dynamiques et sécurisées pour la liste des tickets SAV (portail admin).
 */
public final class SupportTicketSpecifications {

    private SupportTicketSpecifications() {
    }

    public static Specification<SupportTicket> adminListFilter(
            String q,
            TicketStatus status,
            TicketPriority priority,
            TicketCategory category,
            String assignedAdminId,
            String structureId,
            String abonnementId,
            boolean urgentOnly) {

        return (Specification<SupportTicket> & Serializable) (root, query, cb) -> {
            List<Predicate> preds = new ArrayList<>();

            // Always added, so preds is never empty and the final AND holds at least this
            // condition.
            preds.add(cb.isNull(root.get("deleteAt")));

            if (q != null && !q.isBlank()) {
                // The search term is lower-cased with the default locale and wrapped for a
                // substring match. "ABC" becomes "%abc%" and is matched against four lower-cased
                // columns, any one sufficing. Characters % and _ in q act as LIKE wildcards.
                String pattern = "%" + q.trim().toLowerCase() + "%";
                preds.add(cb.or(
                        cb.like(cb.lower(root.get("ticketNumber")), pattern),
                        cb.like(cb.lower(root.get("subject")), pattern),
                        cb.like(cb.lower(root.get("contactName")), pattern),
                        cb.like(cb.lower(root.get("contactPhone")), pattern)
                ));
            }
            if (status != null) {
                preds.add(cb.equal(root.get("status"), status));
            }
            if (priority != null) {
                preds.add(cb.equal(root.get("priority"), priority));
            }
            if (category != null) {
                preds.add(cb.equal(root.get("category"), category));
            }
            if (assignedAdminId != null && !assignedAdminId.isBlank()) {
                // The sentinel matches tickets whose assignee is null or empty, not an assignee id
                // equal to that string.
                if ("__UNASSIGNED__".equals(assignedAdminId)) {
                    preds.add(cb.or(
                            cb.isNull(root.get("assignedAdminId")),
                            cb.equal(root.get("assignedAdminId"), "")
                    ));
                } else {
                    preds.add(cb.equal(root.get("assignedAdminId"), assignedAdminId));
                }
            }
            // Structure and abonnement ids are compared exactly, without trimming.
            if (structureId != null && !structureId.isBlank()) {
                preds.add(cb.equal(root.get("structureId"), structureId));
            }
            if (abonnementId != null && !abonnementId.isBlank()) {
                preds.add(cb.equal(root.get("abonnementId"), abonnementId));
            }
            // Keeps only tickets in one of the four open statuses with priority CRITIQUE or HAUTE.
            // Combined with status RESOLU, for example, it returns no rows.
            if (urgentOnly) {
                preds.add(cb.and(
                        root.get("status").in(TicketStatus.NOUVEAU, TicketStatus.ASSIGNE,
                                TicketStatus.EN_COURS, TicketStatus.EN_ATTENTE_CLIENT),
                        root.get("priority").in(TicketPriority.CRITIQUE, TicketPriority.HAUTE)
                ));
            }

            return cb.and(preds.toArray(new Predicate[0]));
        };
    }
}
