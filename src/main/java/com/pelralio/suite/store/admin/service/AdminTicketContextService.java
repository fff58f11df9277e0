/*
 * Gathers the customer context shown next to a support ticket: the linked structure, its
 * abonnement, recent tickets for the same customer and recent payments. loadForTicket resolves the
 * structure first and uses it as a fallback source for the abonnement. It then looks up payments
 * with whichever abonnement id it ended up with. The two list methods run the same ten-ticket
 * queries directly for a structure or an abonnement.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.SupportTicket;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.PaymentHistoryRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.SupportTicketRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class AdminTicketContextService {

    /**
     * Caps the related-ticket list. The findTop10 queries already return at most ten rows, so the
     * stream limit below only mirrors that bound.
     */
    private static final int HISTORY_LIMIT = 10;
    private static final int PAYMENT_LIMIT = 5;

    private final SupportTicketRepository supportTicketRepository;
    private final StructureRepository structureRepository;
    private final AbonnementRepository abonnementRepository;
    private final PaymentHistoryRepository paymentHistoryRepository;

    public AdminTicketContextService(
            SupportTicketRepository supportTicketRepository,
            StructureRepository structureRepository,
            AbonnementRepository abonnementRepository,
            PaymentHistoryRepository paymentHistoryRepository) {
        this.supportTicketRepository = supportTicketRepository;
        this.structureRepository = structureRepository;
        this.abonnementRepository = abonnementRepository;
        this.paymentHistoryRepository = paymentHistoryRepository;
    }

    public record ClientContext(
            Optional<Structure> structure,
            Optional<Abonnement> abonnement,
            List<SupportTicket> relatedTickets,
            List<PaymentHistory> recentPayments,
            long totalTicketCount
    ) {}

    public ClientContext loadForTicket(SupportTicket ticket) {
        var structure = ticket.getStructureId() != null
                ? structureRepository.findById(ticket.getStructureId())
                : java.util.Optional.<Structure>empty();
        var abonnement = ticket.getAbonnementId() != null
                ? abonnementRepository.findById(ticket.getAbonnementId())
                : java.util.Optional.<Abonnement>empty();
        // When the ticket carries no abonnement id, or its id finds nothing, the structure's own
        // abonnement id is tried next.
        if (abonnement.isEmpty() && structure.isPresent() && structure.get().getAbonnementId() != null) {
            abonnement = abonnementRepository.findById(structure.get().getAbonnementId());
        }

        List<SupportTicket> related = List.of();
        long total = 0;
        // Structure takes precedence over abonnement for the ticket history; a ticket with neither
        // gets an empty list and a total of 0.
        if (ticket.getStructureId() != null) {
            related = supportTicketRepository.findTop10ByDeleteAtIsNullAndStructureIdOrderByCreateAtDesc(ticket.getStructureId());
            // The total counts every non-deleted ticket of the structure, not only the 10 listed.
            total = supportTicketRepository.countByDeleteAtIsNullAndStructureId(ticket.getStructureId());
        } else if (ticket.getAbonnementId() != null) {
            related = supportTicketRepository.findTop10ByDeleteAtIsNullAndAbonnementIdOrderByCreateAtDesc(ticket.getAbonnementId());
            total = supportTicketRepository.countByDeleteAtIsNullAndAbonnementId(ticket.getAbonnementId());
        }

        List<PaymentHistory> payments = List.of();
        // Prefers the resolved abonnement's id, so an abonnement found through the structure also
        // brings payments. If nothing resolved, the ticket's own id is still queried. Only the
        // first page of five payments, newest first, is fetched.
        String aboId = abonnement.map(Abonnement::getId).orElse(ticket.getAbonnementId());
        if (aboId != null) {
            payments = paymentHistoryRepository.findByAbonnementIdOrderByCreateAtDesc(
                    aboId, PageRequest.of(0, PAYMENT_LIMIT)).getContent();
        }

        return new ClientContext(
                structure,
                abonnement,
                related.stream().limit(HISTORY_LIMIT).toList(),
                payments,
                total);
    }

    public List<SupportTicket> listForStructure(String structureId) {
        return supportTicketRepository.findTop10ByDeleteAtIsNullAndStructureIdOrderByCreateAtDesc(structureId);
    }

    public List<SupportTicket> listForAbonnement(String abonnementId) {
        return supportTicketRepository.findTop10ByDeleteAtIsNullAndAbonnementIdOrderByCreateAtDesc(abonnementId);
    }
}
