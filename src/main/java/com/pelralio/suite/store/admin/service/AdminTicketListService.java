/*
 * Builds the rows of the admin support-ticket list, its export and the small ticket tables
 * embedded in structure and subscription views. Each path fetches the tickets first, then resolves
 * display names for the whole batch with one structure lookup and one admin-account lookup. It
 * then pairs each ticket with a client label and an assignee name. Text filters arrive as raw
 * strings and are turned into enum values before the query specification is built.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminTicketListRow;
import com.pelralio.suite.store.admin.support.SupportTicketSpecifications;
import com.pelralio.suite.store.models.AdminAccount;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.SupportTicket;
import com.pelralio.suite.store.models.enums.TicketCategory;
import com.pelralio.suite.store.models.enums.TicketPriority;
import com.pelralio.suite.store.models.enums.TicketStatus;
import com.pelralio.suite.store.repositories.AdminAccountRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.SupportTicketRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class AdminTicketListService {

    /**
     * Closed statuses used by the per-structure count and passed to both structure embed queries;
     * every other status, including resolved, counts as open in countOpenForStructure.
     */
    public static final List<TicketStatus> CLOSED_STATUSES = List.of(TicketStatus.FERME, TicketStatus.REJETE);

    private final SupportTicketRepository supportTicketRepository;
    private final StructureRepository structureRepository;
    private final AdminAccountRepository adminAccountRepository;

    public AdminTicketListService(SupportTicketRepository supportTicketRepository,
            StructureRepository structureRepository,
            AdminAccountRepository adminAccountRepository) {
        this.supportTicketRepository = supportTicketRepository;
        this.structureRepository = structureRepository;
        this.adminAccountRepository = adminAccountRepository;
    }

    public Page<AdminTicketListRow> loadPage(
            Pageable pageable,
            String q,
            String filterStatus,
            String filterPriority,
            String filterCategory,
            String filterAssigned,
            String structureId,
            String abonnementId,
            boolean urgentOnly) {
        // Unknown or blank filter values become null rather than raising an error, so a mistyped
        // status reaches the specification as null.
        TicketStatus status = parseEnum(filterStatus, TicketStatus.class);
        TicketPriority priority = parseEnum(filterPriority, TicketPriority.class);
        TicketCategory category = parseEnum(filterCategory, TicketCategory.class);
        Specification<SupportTicket> spec = SupportTicketSpecifications.adminListFilter(
                q, status, priority, category, filterAssigned, structureId, abonnementId, urgentOnly);
        Page<SupportTicket> page = supportTicketRepository.findAll(spec, pageable);
        // Names are resolved only for the tickets on this page, which keeps the lookups to two
        // batched queries whatever the page size.
        Map<String, String> structureNames = loadStructureNames(page.getContent());
        Map<String, String> adminNames = loadAdminNames(page.getContent());
        return page.map(t -> new AdminTicketListRow(
                t,
                clientLabel(t, structureNames),
                assignedUsername(t, adminNames)));
    }

    /** Export : toutes les lignes filtrées (au plus 50 000), triées selon le tri de {@code pageable}. */
    public List<AdminTicketListRow> loadAllForExport(
            Pageable pageable,
            String q,
            String filterStatus,
            String filterPriority,
            String filterCategory,
            String filterAssigned,
            String structureId,
            String abonnementId,
            boolean urgentOnly) {
        TicketStatus status = parseEnum(filterStatus, TicketStatus.class);
        TicketPriority priority = parseEnum(filterPriority, TicketPriority.class);
        TicketCategory category = parseEnum(filterCategory, TicketCategory.class);
        Specification<SupportTicket> spec = SupportTicketSpecifications.adminListFilter(
                q, status, priority, category, filterAssigned, structureId, abonnementId, urgentOnly);
        // Only the sort of the incoming pageable is kept; its page number and size are replaced,
        // so matches beyond the first 50,000 are not exported.
        List<SupportTicket> tickets = supportTicketRepository.findAll(spec, PageRequest.of(0, 50_000, pageable.getSort())).getContent();
        Map<String, String> structureNames = loadStructureNames(tickets);
        Map<String, String> adminNames = loadAdminNames(tickets);
        return tickets.stream()
                .map(t -> new AdminTicketListRow(t, clientLabel(t, structureNames), assignedUsername(t, adminNames)))
                .toList();
    }

    /**
     * Counts non-deleted tickets of the structure whose status is neither FERME nor REJETE.
     */
    public long countOpenForStructure(String structureId) {
        return supportTicketRepository.countByDeleteAtIsNullAndStructureIdAndStatusNotIn(structureId, CLOSED_STATUSES);
    }

    public List<AdminTicketListRow> listOpenForStructureEmbed(String structureId) {
        return toEmbedRows(
                supportTicketRepository.findOpenByStructureIdOrderByCreateAtDesc(structureId, CLOSED_STATUSES),
                structureId);
    }

    public List<AdminTicketListRow> listClosedForStructureEmbed(String structureId) {
        return toEmbedRows(
                supportTicketRepository.findClosedByStructureIdOrderByCreateAtDesc(structureId, CLOSED_STATUSES),
                structureId);
    }

    public List<AdminTicketListRow> listForAbonnementEmbed(String abonnementId) {
        List<SupportTicket> tickets = supportTicketRepository
                .findTop10ByDeleteAtIsNullAndAbonnementIdOrderByCreateAtDesc(abonnementId);
        // No structure id is passed, so a ticket whose structure is missing from the lookup falls
        // back to its raw structure id, as clientLabel does.
        return toEmbedRows(tickets, null);
    }

    /**
     * When a structure id is given, it is looked up once. Its name, its id, or the raw argument if
     * no structure is found becomes the fallback label for tickets whose structure is absent from
     * the batch lookup.
     */
    private List<AdminTicketListRow> toEmbedRows(List<SupportTicket> tickets, String structureId) {
        Map<String, String> structureNames = loadStructureNames(tickets);
        String fallbackLabel = structureId != null
                ? structureRepository.findById(structureId)
                        .map(s -> s.getName() != null ? s.getName() : s.getId())
                        .orElse(structureId)
                : null;
        Map<String, String> adminNames = loadAdminNames(tickets);
        // Tickets without a structure id go through the usual clientLabel chain instead.
        return tickets.stream()
                .map(t -> new AdminTicketListRow(
                        t,
                        t.getStructureId() != null
                                ? structureNames.getOrDefault(t.getStructureId(), fallbackLabel != null ? fallbackLabel : t.getStructureId())
                                : clientLabel(t, structureNames),
                        assignedUsername(t, adminNames)))
                .toList();
    }

    /**
     * Returns null for an unassigned or blank assignee and a dash for an assignee id with no
     * matching account, so the two cases render differently.
     */
    private static String assignedUsername(SupportTicket t, Map<String, String> adminNames) {
        if (t.getAssignedAdminId() == null || t.getAssignedAdminId().isBlank()) {
            return null;
        }
        return adminNames.getOrDefault(t.getAssignedAdminId(), "—");
    }

    /**
     * Maps structure id to display name, using the id when the name is null. Duplicate ids keep
     * the first mapping, and an empty id list skips the query and returns an immutable empty map.
     */
    private Map<String, String> loadStructureNames(List<SupportTicket> tickets) {
        List<String> ids = tickets.stream()
                .map(SupportTicket::getStructureId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (ids.isEmpty()) {
            return Map.of();
        }
        return structureRepository.findAllById(ids).stream()
                .collect(Collectors.toMap(
                        Structure::getId,
                        s -> s.getName() != null ? s.getName() : s.getId(),
                        (a, b) -> a));
    }

    private Map<String, String> loadAdminNames(List<SupportTicket> tickets) {
        List<String> ids = tickets.stream()
                .map(SupportTicket::getAssignedAdminId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (ids.isEmpty()) {
            return Map.of();
        }
        // A plain HashMap accepts a null username, which Collectors.toMap would reject; such an
        // entry is later returned as null by getOrDefault rather than as the dash.
        Map<String, String> map = new HashMap<>();
        for (AdminAccount a : adminAccountRepository.findAllById(ids)) {
            map.put(a.getId(), a.getUsername());
        }
        return map;
    }

    /**
     * Picks the first available label in this order: structure name (or id), contact name, contact
     * phone, a shortened subscription id, and finally a dash.
     */
    private static String clientLabel(SupportTicket t, Map<String, String> structureNames) {
        if (t.getStructureId() != null) {
            return structureNames.getOrDefault(t.getStructureId(), t.getStructureId());
        }
        if (t.getContactName() != null && !t.getContactName().isBlank()) {
            return t.getContactName();
        }
        if (t.getContactPhone() != null && !t.getContactPhone().isBlank()) {
            return t.getContactPhone();
        }
        if (t.getAbonnementId() != null) {
            // For a 12-character id the substring starts at index 4, leaving the last eight
            // characters; Math.max clamps the start to zero, so ids shorter than eight are shown
            // whole.
            return "Abonnement …" + t.getAbonnementId().substring(Math.max(0, t.getAbonnementId().length() - 8));
        }
        return "—";
    }

    private static <E extends Enum<E>> E parseEnum(String raw, Class<E> type) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // Trims and upper-cases before the lookup, so " haute " resolves to HAUTE. A name
            // matching no constant throws IllegalArgumentException, which is mapped to null below.
            return Enum.valueOf(type, raw.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
