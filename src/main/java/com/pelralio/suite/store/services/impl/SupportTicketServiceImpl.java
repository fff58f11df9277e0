/*
 * Manages support tickets through a fixed status workflow, keeping a status-history trail and a
 * message thread beside each ticket. Each mutating method loads a non-deleted ticket through
 * requireActive, edits it, and changes status only via applyStatus, which checks
 * ALLOWED_TRANSITIONS, stamps resolution and closing times and appends a history row. Creation
 * resolves the structure first, copies its contact data onto the draft, validates subject,
 * intervention type, reporter and subcategory, then numbers the ticket. Ticket numbers are the
 * highest existing number for the current year's prefix plus one.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.SupportTicket;
import com.pelralio.suite.store.models.TicketMessage;
import com.pelralio.suite.store.models.TicketStatusHistory;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.TicketCategory;
import com.pelralio.suite.store.models.enums.TicketSource;
import com.pelralio.suite.store.models.enums.TicketStatus;
import com.pelralio.suite.store.models.enums.TicketSubcategory;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.SupportTicketRepository;
import com.pelralio.suite.store.repositories.TicketMessageRepository;
import com.pelralio.suite.store.repositories.TicketStatusHistoryRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.SupportTicketService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.time.Year;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SupportTicketServiceImpl implements SupportTicketService {

    /**
     * Status graph checked by applyStatus: the key is the current status and the value is the set
     * it may move to. REJETE maps to an empty set, so a rejected ticket can never change status.
     * FERME may only return to EN_COURS, which is the path addMessage uses to reopen a closed
     * ticket.
     */
    private static final Map<TicketStatus, Set<TicketStatus>> ALLOWED_TRANSITIONS = Map.of(
            TicketStatus.NOUVEAU, EnumSet.of(TicketStatus.ASSIGNE, TicketStatus.EN_COURS, TicketStatus.REJETE),
            TicketStatus.ASSIGNE, EnumSet.of(TicketStatus.EN_COURS, TicketStatus.EN_ATTENTE_CLIENT, TicketStatus.RESOLU, TicketStatus.REJETE),
            TicketStatus.EN_COURS, EnumSet.of(TicketStatus.EN_ATTENTE_CLIENT, TicketStatus.RESOLU, TicketStatus.ASSIGNE),
            TicketStatus.EN_ATTENTE_CLIENT, EnumSet.of(TicketStatus.EN_COURS, TicketStatus.RESOLU),
            TicketStatus.RESOLU, EnumSet.of(TicketStatus.FERME, TicketStatus.EN_COURS),
            TicketStatus.FERME, EnumSet.of(TicketStatus.EN_COURS),
            TicketStatus.REJETE, EnumSet.noneOf(TicketStatus.class)
    );

    private final SupportTicketRepository supportTicketRepository;
    private final TicketMessageRepository ticketMessageRepository;
    private final TicketStatusHistoryRepository ticketStatusHistoryRepository;
    private final StructureRepository structureRepository;
    private final UserAccountRepository userAccountRepository;

    public SupportTicketServiceImpl(SupportTicketRepository supportTicketRepository,
                                    TicketMessageRepository ticketMessageRepository,
                                    TicketStatusHistoryRepository ticketStatusHistoryRepository,
                                    StructureRepository structureRepository,
                                    UserAccountRepository userAccountRepository) {
        this.supportTicketRepository = supportTicketRepository;
        this.ticketMessageRepository = ticketMessageRepository;
        this.ticketStatusHistoryRepository = ticketStatusHistoryRepository;
        this.structureRepository = structureRepository;
        this.userAccountRepository = userAccountRepository;
    }

    @Override
    public Optional<SupportTicket> findActiveById(String id) {
        // Soft-deleted tickets, those with deleteAt set, are treated as absent.
        return supportTicketRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    @Transactional
    public SupportTicket create(SupportTicket draft, String createdByAdminId) {
        // The structure must be resolved first, because enrichFromStructure overwrites the contact
        // name, phone, email and city with the structure's values, and validateForCreate checks
        // the reporter against the resolved structure id.
        Structure structure = resolveStructure(draft.getStructureId());
        enrichFromStructure(draft, structure);
        validateForCreate(draft, structure.getId());
        validateSubcategory(draft.getSubcategory(), draft.getCategory());
        // The number is only taken after every validation passes. The status is forced to NOUVEAU
        // whatever the caller supplied.
        draft.setTicketNumber(nextTicketNumber());
        draft.setStatus(TicketStatus.NOUVEAU);
        if (draft.getSource() == null) {
            draft.setSource(TicketSource.ADMIN_MANUAL);
        }
        draft.setCreatedByAdminId(createdByAdminId);
        SupportTicket saved = supportTicketRepository.save(draft);
        // The first history row has a null from-status. It uses the saved entity's id so that it
        // links to the persisted ticket.
        recordStatusChange(saved.getId(), null, TicketStatus.NOUVEAU, "Création du ticket", createdByAdminId);
        // A non-blank description is also stored, trimmed, as the first public message. This does
        // not set firstResponseAt, so the first non-internal addMessage call still stamps it.
        if (draft.getDescription() != null && !draft.getDescription().isBlank()) {
            TicketMessage initial = new TicketMessage();
            initial.setTicketId(saved.getId());
            initial.setAuthorAdminId(createdByAdminId);
            initial.setBody(draft.getDescription().trim());
            initial.setInternalNote(false);
            ticketMessageRepository.save(initial);
        }
        return saved;
    }

    @Override
    @Transactional
    public SupportTicket updateFields(SupportTicket changes, String actorAdminId) {
        // This is a partial update: a null field in changes keeps the stored value, so no field
        // can be cleared here. Status and assignee are never touched by this method.
        SupportTicket ticket = requireActive(changes.getId());
        if (changes.getSubject() != null) {
            ticket.setSubject(changes.getSubject().trim());
        }
        if (changes.getDescription() != null) {
            ticket.setDescription(changes.getDescription());
        }
        if (changes.getCategory() != null) {
            ticket.setCategory(changes.getCategory());
        }
        // The subcategory is checked against the incoming category when one is sent, otherwise
        // against the ticket's stored category.
        if (changes.getSubcategory() != null) {
            validateSubcategory(changes.getSubcategory(),
                    changes.getCategory() != null ? changes.getCategory() : ticket.getCategory());
            ticket.setSubcategory(changes.getSubcategory());
        }
        if (changes.getPriority() != null) {
            ticket.setPriority(changes.getPriority());
        }
        if (changes.getInterventionType() != null) {
            ticket.setInterventionType(changes.getInterventionType());
        }
        // A blank reporter id is ignored rather than rejected. A non-blank one must be an active
        // user of the ticket's own structure.
        if (changes.getReportedByUserId() != null && !changes.getReportedByUserId().isBlank()) {
            validateReporter(changes.getReportedByUserId(), ticket.getStructureId());
            ticket.setReportedByUserId(changes.getReportedByUserId());
        }
        if (changes.getSoftwareVersion() != null) {
            ticket.setSoftwareVersion(changes.getSoftwareVersion());
        }
        if (changes.getWorkstation() != null) {
            ticket.setWorkstation(changes.getWorkstation());
        }
        if (changes.getErrorMessage() != null) {
            ticket.setErrorMessage(changes.getErrorMessage());
        }
        if (changes.getScreenshotUrl() != null) {
            ticket.setScreenshotUrl(changes.getScreenshotUrl());
        }
        if (changes.getProblemOccurredAt() != null) {
            ticket.setProblemOccurredAt(changes.getProblemOccurredAt());
        }
        // This check runs on the merged ticket, so a subject of only spaces, which trims to empty,
        // is rejected.
        if (ticket.getSubject() == null || ticket.getSubject().isBlank()) {
            throw new IllegalArgumentException("Sujet requis.");
        }
        return supportTicketRepository.save(ticket);
    }

    @Override
    @Transactional
    public SupportTicket assign(String ticketId, String assignedAdminId, String actorAdminId) {
        // Reassignment is allowed in any status. Only a NOUVEAU ticket also moves to ASSIGNE and
        // gets a history row; in other statuses only the assignee field changes.
        SupportTicket ticket = requireActive(ticketId);
        if (assignedAdminId == null || assignedAdminId.isBlank()) {
            throw new IllegalArgumentException("Agent assigné requis.");
        }
        ticket.setAssignedAdminId(assignedAdminId);
        if (ticket.getStatus() == TicketStatus.NOUVEAU) {
            applyStatus(ticket, TicketStatus.ASSIGNE, "Assignation", actorAdminId);
        }
        return supportTicketRepository.save(ticket);
    }

    @Override
    @Transactional
    public SupportTicket changeStatus(String ticketId, TicketStatus newStatus, String comment, String actorAdminId) {
        SupportTicket ticket = requireActive(ticketId);
        // EN_COURS requires an assignee. This check runs before the transition rules, so it fails
        // first even when the transition itself would be allowed.
        if (newStatus == TicketStatus.EN_COURS && (ticket.getAssignedAdminId() == null || ticket.getAssignedAdminId().isBlank())) {
            throw new IllegalArgumentException("Assignez un agent avant de passer en cours.");
        }
        // If newStatus equals the current status, applyStatus returns without a history row, and
        // the ticket is still saved unchanged.
        applyStatus(ticket, newStatus, comment, actorAdminId);
        return supportTicketRepository.save(ticket);
    }

    @Override
    @Transactional
    public TicketMessage addMessage(String ticketId, String body, boolean internalNote, String authorAdminId) {
        SupportTicket ticket = requireActive(ticketId);
        if (body == null || body.isBlank()) {
            throw new IllegalArgumentException("Message vide.");
        }
        // Any message, internal notes included, reopens a FERME ticket to EN_COURS. A REJETE
        // ticket accepts messages but keeps its status.
        if (ticket.getStatus() == TicketStatus.FERME) {
            applyStatus(ticket, TicketStatus.EN_COURS, "Réouverture suite à un nouveau message", authorAdminId);
            supportTicketRepository.save(ticket);
        }
        // Only the first non-internal message sets firstResponseAt; internal notes never count as
        // a response.
        if (ticket.getFirstResponseAt() == null && !internalNote) {
            ticket.setFirstResponseAt(OffsetDateTime.now());
            supportTicketRepository.save(ticket);
        }
        TicketMessage msg = new TicketMessage();
        msg.setTicketId(ticketId);
        msg.setAuthorAdminId(authorAdminId);
        msg.setBody(body.trim());
        msg.setInternalNote(internalNote);
        return ticketMessageRepository.save(msg);
    }

    @Override
    @Transactional
    public void closeWithSatisfaction(String ticketId, Integer rating, String comment, String actorAdminId) {
        SupportTicket ticket = requireActive(ticketId);
        // Valid ratings are 1 to 5 inclusive, so 0 or 6 throws. A null rating is accepted and
        // overwrites any stored rating with null.
        if (rating != null && (rating < 1 || rating > 5)) {
            throw new IllegalArgumentException("Note de satisfaction entre 1 et 5.");
        }
        ticket.setSatisfactionRating(rating);
        ticket.setSatisfactionComment(comment);
        // Closing always passes through RESOLU, so a ticket that is EN_COURS gets two history
        // rows: EN_COURS to RESOLU, then RESOLU to FERME. From NOUVEAU, FERME or REJETE the RESOLU
        // step is not allowed, so the call throws.
        if (ticket.getStatus() != TicketStatus.RESOLU) {
            applyStatus(ticket, TicketStatus.RESOLU, "Résolution", actorAdminId);
        }
        applyStatus(ticket, TicketStatus.FERME, "Clôture", actorAdminId);
        supportTicketRepository.save(ticket);
    }

    @Override
    public List<TicketMessage> listMessages(String ticketId) {
        // Returns both public messages and internal notes, oldest first, without checking whether
        // the ticket is deleted.
        return ticketMessageRepository.findByTicketIdOrderByCreateAtAsc(ticketId);
    }

    @Override
    public List<TicketStatusHistory> listStatusHistory(String ticketId) {
        return ticketStatusHistoryRepository.findByTicketIdOrderByCreateAtAsc(ticketId);
    }

    @Override
    @Transactional(readOnly = true)
    public String nextTicketNumber() {
        // The year comes from Year.now() in the JVM default zone and is part of the prefix, so the
        // sequence restarts at 1 each year. For example, a maximum of TKT-<year>-00041 parses to
        // 41 and yields TKT-<year>-00042. With no match the sequence is 0 + 1, giving 00001. A
        // sequence above 99999 simply prints more digits.
        int year = Year.now().getValue();
        String prefix = "TKT-" + year + "-";
        int nextSeq = supportTicketRepository.findMaxTicketNumberWithPrefix(prefix)
                .map(this::parseSequence)
                .orElse(0) + 1;
        return prefix + String.format("%05d", nextSeq);
    }

    private Structure resolveStructure(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("Structure requise.");
        }
        // A structure whose deleteAt is set is treated as not found.
        return structureRepository.findById(structureId)
                .filter(s -> s.getDeleteAt() == null)
                .orElseThrow(() -> new EntityNotFoundException("Structure introuvable"));
    }

    private static void enrichFromStructure(SupportTicket draft, Structure structure) {
        draft.setStructureId(structure.getId());
        draft.setContactName(structure.getName());
        draft.setContactPhone(structure.getPhone());
        draft.setContactEmail(structure.getEmail());
        draft.setCity(structure.getVille());
        // A blank subscription id on the structure leaves the draft's own abonnementId untouched.
        if (structure.getAbonnementId() != null && !structure.getAbonnementId().isBlank()) {
            draft.setAbonnementId(structure.getAbonnementId());
        }
    }

    /**
     * Runs before the ticket number and status are assigned, so a rejected draft leaves no trace.
     */
    private void validateForCreate(SupportTicket ticket, String structureId) {
        if (ticket.getSubject() == null || ticket.getSubject().isBlank()) {
            throw new IllegalArgumentException("Sujet requis.");
        }
        if (ticket.getInterventionType() == null) {
            throw new IllegalArgumentException("Type d'intervention requis.");
        }
        validateReporter(ticket.getReportedByUserId(), structureId);
    }

    /**
     * The reporter must be a non-deleted user whose structureId equals the given one. A user with
     * no structure is always rejected.
     */
    private void validateReporter(String reportedByUserId, String structureId) {
        if (reportedByUserId == null || reportedByUserId.isBlank()) {
            throw new IllegalArgumentException("Employé signaleur requis.");
        }
        UserAccount user = userAccountRepository.findByIdAndDeleteAtIsNull(reportedByUserId)
                .orElseThrow(() -> new IllegalArgumentException("Employé signaleur introuvable."));
        if (user.getStructureId() == null || !user.getStructureId().equals(structureId)) {
            throw new IllegalArgumentException("L'employé signaleur doit appartenir à la structure.");
        }
    }

    /**
     * Reads the digits after the last dash. For example, "TKT-x-00041" gives 41, while "TKT-x-" or
     * "TKT-x-A1" gives 0. A malformed maximum therefore makes numbering restart at 1 instead of
     * failing.
     */
    private int parseSequence(String maxNumber) {
        if (maxNumber == null || maxNumber.isBlank()) {
            return 0;
        }
        int lastDash = maxNumber.lastIndexOf('-');
        if (lastDash < 0 || lastDash >= maxNumber.length() - 1) {
            return 0;
        }
        try {
            return Integer.parseInt(maxNumber.substring(lastDash + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private SupportTicket requireActive(String id) {
        return supportTicketRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new EntityNotFoundException("Ticket introuvable"));
    }

    /**
     * Setting the same status is a silent no-op with no history row. Any move outside
     * ALLOWED_TRANSITIONS throws, with the display names of both statuses in the message.
     */
    private void applyStatus(SupportTicket ticket, TicketStatus newStatus, String comment, String actorAdminId) {
        TicketStatus current = ticket.getStatus();
        if (current == newStatus) {
            return;
        }
        Set<TicketStatus> allowed = ALLOWED_TRANSITIONS.getOrDefault(current, Set.of());
        if (!allowed.contains(newStatus)) {
            throw new IllegalArgumentException(
                    "Transition interdite : " + current.getDisplayName() + " → " + newStatus.getDisplayName());
        }
        ticket.setStatus(newStatus);
        OffsetDateTime now = OffsetDateTime.now();
        // resolvedAt and closedAt are set only the first time. A ticket that is reopened and then
        // resolved or closed again keeps its original timestamps.
        if (newStatus == TicketStatus.RESOLU && ticket.getResolvedAt() == null) {
            ticket.setResolvedAt(now);
        }
        if (newStatus == TicketStatus.FERME && ticket.getClosedAt() == null) {
            ticket.setClosedAt(now);
        }
        recordStatusChange(ticket.getId(), current, newStatus, comment, actorAdminId);
    }

    /**
     * Always inserts a new row and never edits earlier history. Each status change, including
     * creation, therefore adds exactly one entry.
     */
    private void recordStatusChange(String ticketId, TicketStatus from, TicketStatus to, String comment, String actorAdminId) {
        TicketStatusHistory h = new TicketStatusHistory();
        h.setTicketId(ticketId);
        h.setFromStatus(from);
        h.setToStatus(to);
        h.setChangedByAdminId(actorAdminId);
        h.setComment(comment);
        ticketStatusHistoryRepository.save(h);
    }

    /**
     * Both values are required, and the subcategory's own category must be the same enum constant
     * as the given category.
     */
    private static void validateSubcategory(TicketSubcategory sub, TicketCategory category) {
        if (sub == null || category == null) {
            throw new IllegalArgumentException("Catégorie et sous-catégorie requises.");
        }
        if (sub.getCategory() != category) {
            throw new IllegalArgumentException("Sous-catégorie incompatible avec la catégorie.");
        }
    }
}
