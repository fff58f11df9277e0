/*
 * Serves the admin support-ticket pages under /admin/tickets: a filtered, sorted and paged list,
 * an export of the same filtered rows, a detail page with tabs, and POST actions that edit,
 * assign, change status, add attachments or messages, and close a ticket. list and export resolve
 * sorting the same way through AdminListSortHelper, defaulting to "createAt" descending. Access is
 * checked in two layers: @PreAuthorize on each handler, then AdminSecurityUtils role checks inside
 * handlers that decide which tabs, agent lists and message counts are shown. Each POST handler
 * catches any exception from its service call, stores either adminMsgOk or adminMsgErr as a flash
 * attribute, and redirects to the detail page on the tab that matches the action.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.dto.AdminNavLink;
import com.pelralio.suite.store.admin.dto.AdminTabLink;
import com.pelralio.suite.store.admin.dto.AdminTicketListRow;
import com.pelralio.suite.store.admin.service.AdminExportService;
import com.pelralio.suite.store.admin.service.AdminTicketContextService;
import com.pelralio.suite.store.admin.service.AdminTicketDashboardService;
import com.pelralio.suite.store.admin.service.AdminTicketListService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.admin.support.AdminTicketFormSupport;
import com.pelralio.suite.store.models.AdminAccount;
import com.pelralio.suite.store.models.SupportTicket;
import com.pelralio.suite.store.models.TicketMessage;
import com.pelralio.suite.store.models.TicketStatusHistory;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.TicketCategory;
import com.pelralio.suite.store.models.enums.TicketInterventionType;
import com.pelralio.suite.store.models.enums.TicketPriority;
import com.pelralio.suite.store.models.enums.TicketStatus;
import com.pelralio.suite.store.models.enums.TicketSubcategory;
import com.pelralio.suite.store.repositories.AdminAccountRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.SupportTicketAttachmentService;
import com.pelralio.suite.store.services.SupportTicketService;

import jakarta.persistence.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Module Support — tickets SAV (liste, fiche à onglets).
 */
@Controller
@RequestMapping("/admin/tickets")
public class AdminTicketsController {

    private final AdminTicketListService adminTicketListService;
    private final AdminExportService adminExportService;
    private final AdminTicketDashboardService adminTicketDashboardService;
    private final AdminTicketContextService adminTicketContextService;
    private final SupportTicketService supportTicketService;
    /**
     * Read in full by list, detail and the manage tab: it fills the agent dropdowns and builds the
     * id-to-username map used on the detail page.
     */
    private final AdminAccountRepository adminAccountRepository;
    private final StructureRepository structureRepository;
    private final UserAccountRepository userAccountRepository;
    private final AdminTicketFormSupport adminTicketFormSupport;
    private final SupportTicketAttachmentService supportTicketAttachmentService;

    public AdminTicketsController(AdminTicketListService adminTicketListService,
                                  AdminExportService adminExportService,
                                  AdminTicketDashboardService adminTicketDashboardService,
                                  AdminTicketContextService adminTicketContextService,
                                  SupportTicketService supportTicketService,
                                  AdminAccountRepository adminAccountRepository,
                                  StructureRepository structureRepository,
                                  UserAccountRepository userAccountRepository,
                                  AdminTicketFormSupport adminTicketFormSupport,
                                  SupportTicketAttachmentService supportTicketAttachmentService) {
        this.adminTicketListService = adminTicketListService;
        this.adminExportService = adminExportService;
        this.adminTicketDashboardService = adminTicketDashboardService;
        this.adminTicketContextService = adminTicketContextService;
        this.supportTicketService = supportTicketService;
        this.adminAccountRepository = adminAccountRepository;
        this.structureRepository = structureRepository;
        this.userAccountRepository = userAccountRepository;
        this.adminTicketFormSupport = adminTicketFormSupport;
        this.supportTicketAttachmentService = supportTicketAttachmentService;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_SUPPORT_VIEW')")
    public String list(@RequestParam(defaultValue = "0") int page,
                       @RequestParam(defaultValue = "24") int size,
                       @RequestParam(required = false) String q,
                       @RequestParam(required = false) String filterStatus,
                       @RequestParam(required = false) String filterPriority,
                       @RequestParam(required = false) String filterCategory,
                       @RequestParam(required = false) String filterAssigned,
                       @RequestParam(required = false) String structureId,
                       @RequestParam(required = false) String abonnementId,
                       @RequestParam(required = false) Boolean urgentOnly,
                       @RequestParam(required = false) String sort,
                       @RequestParam(required = false) String dir,
                       Model model) {
        // The requested sort is checked against AdminListSortHelper.SUPPORT_TICKET, with
        // "createAt" as the fallback column and DESC as the fallback direction; export repeats
        // these same three steps so that a download follows the on-screen order.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.SUPPORT_TICKET, "createAt");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir, Sort.Direction.DESC);
        Pageable pg = AdminListSortHelper.pageable(page, size, AdminListSortHelper.singleSort(sortCol, sortDir));
        // urgentOnly is a nullable Boolean; Boolean.TRUE.equals turns a missing parameter into
        // false, so only an explicit true narrows the list.
        model.addAttribute("page", adminTicketListService.loadPage(
                pg,
                q,
                filterStatus,
                filterPriority,
                filterCategory,
                filterAssigned,
                structureId,
                abonnementId,
                Boolean.TRUE.equals(urgentOnly)));
        model.addAttribute("dashboard", adminTicketDashboardService.loadStats());
        // Each filter is echoed back to the view with null replaced by "", so the view receives
        // the same values the request carried without having to check for null.
        model.addAttribute("q", q != null ? q : "");
        model.addAttribute("filterStatus", filterStatus != null ? filterStatus : "");
        model.addAttribute("filterPriority", filterPriority != null ? filterPriority : "");
        model.addAttribute("filterCategory", filterCategory != null ? filterCategory : "");
        model.addAttribute("filterAssigned", filterAssigned != null ? filterAssigned : "");
        model.addAttribute("structureId", structureId != null ? structureId : "");
        model.addAttribute("abonnementId", abonnementId != null ? abonnementId : "");
        model.addAttribute("urgentOnly", Boolean.TRUE.equals(urgentOnly));
        model.addAttribute("sortCol", sortCol);
        // The enum name is lowercased for the view, so Sort.Direction.DESC becomes "desc".
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
        model.addAttribute("statuses", TicketStatus.values());
        model.addAttribute("priorities", TicketPriority.values());
        model.addAttribute("categories", TicketCategory.values());
        model.addAttribute("interventionTypes", TicketInterventionType.values());
        // Only users with the assign or change-status role get a supportAgents attribute here; for
        // everyone else the attribute is absent, not empty.
        if (AdminSecurityUtils.hasAnyRole(
                "ROLE_ADMIN_SUPPORT_ASSIGN",
                "ROLE_ADMIN_SUPPORT_CHANGE_STATUS")) {
            model.addAttribute("supportAgents", adminAccountRepository.findAll());
        }
        return "admin/tickets/list";
    }

    @GetMapping("/export")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_SUPPORT_VIEW')")
    public ResponseEntity<byte[]> export(
            @RequestParam(defaultValue = "csv") String format,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) String filterStatus,
            @RequestParam(required = false) String filterPriority,
            @RequestParam(required = false) String filterCategory,
            @RequestParam(required = false) String filterAssigned,
            @RequestParam(required = false) String structureId,
            @RequestParam(required = false) String abonnementId,
            @RequestParam(required = false) Boolean urgentOnly,
            @RequestParam(required = false) String sort,
            @RequestParam(required = false) String dir) {
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.SUPPORT_TICKET, "createAt");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir, Sort.Direction.DESC);
        // The Pageable is built with page 0 and size 1 around the same sort that list uses, and is
        // handed to loadAllForExport together with the same filters.
        Pageable pg = AdminListSortHelper.pageable(0, 1, AdminListSortHelper.singleSort(sortCol, sortDir));
        List<AdminTicketListRow> rows = adminTicketListService.loadAllForExport(
                pg, q, filterStatus, filterPriority, filterCategory, filterAssigned,
                structureId, abonnementId, Boolean.TRUE.equals(urgentOnly));

        // These nine headers must stay in the same order as the nine cells added for each row
        // below.
        List<String> headers = List.of("Numéro", "Titre", "Statut", "Priorité", "Catégorie", "Client", "Assigné à", "Créé le", "Mis à jour le");
        List<List<String>> data = new ArrayList<>();
        for (var r : rows) {
            var t = r.ticket();
            // Null enums are turned into null before AdminExportService.str, so name() is never
            // called on a missing status, priority or category; the two timestamps go through fmt.
            data.add(List.of(
                    AdminExportService.str(t.getTicketNumber()),
                    AdminExportService.str(t.getSubject()),
                    AdminExportService.str(t.getStatus() != null ? t.getStatus().name() : null),
                    AdminExportService.str(t.getPriority() != null ? t.getPriority().name() : null),
                    AdminExportService.str(t.getCategory() != null ? t.getCategory().name() : null),
                    AdminExportService.str(r.clientLabel()),
                    AdminExportService.str(r.assignedAdminUsername()),
                    AdminExportService.fmt(t.getCreateAt()),
                    AdminExportService.fmt(t.getUpdateAt())));
        }
        // The file base name is fixed; format comes from the request and defaults to "csv".
        return adminExportService.download("tickets-support", format, headers, data);
    }

    /**
     * No ticket form is rendered here: a non-blank structureId, for example " S1 ", redirects to
     * /admin/structures/S1?tab=tickets after trimming, and anything else redirects to the
     * structure list.
     */
    @GetMapping("/new")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_SUPPORT_CREATE')")
    public String createFormRedirect(@RequestParam(required = false) String structureId) {
        if (structureId != null && !structureId.isBlank()) {
            return "redirect:/admin/structures/" + structureId.trim() + "?tab=tickets";
        }
        return "redirect:/admin/structures";
    }

    @GetMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_SUPPORT_VIEW')")
    public String detail(@PathVariable String id,
                         @RequestParam(defaultValue = "overview") String tab,
                         Model model) {
        // Only active tickets are found; a missing one ends the request with
        // EntityNotFoundException, before any model attribute is set.
        SupportTicket ticket = supportTicketService.findActiveById(id)
                .orElseThrow(() -> new EntityNotFoundException("Ticket introuvable"));
        List<TicketMessage> messages = supportTicketService.listMessages(id);
        List<TicketStatusHistory> statusHistory = supportTicketService.listStatusHistory(id);
        // This is the current request path with its query removed, so each tab link reloads this
        // same URL with only ?tab= changed.
        var reloadPath = ServletUriComponentsBuilder.fromCurrentRequest().replaceQuery(null).build().getPath();
        List<AdminTabLink> tabs = new ArrayList<>();
        tabs.add(new AdminTabLink("overview", "Fiche", reloadPath + "?tab=overview"));
        if (AdminSecurityUtils.hasAnyRole(
                "ROLE_ADMIN_SUPPORT_MESSAGES",
                "ROLE_ADMIN_SUPPORT_INTERNAL_NOTES")) {
            // Internal notes are counted only for users holding the internal-notes role. For
            // example, with 5 messages of which 2 are internal notes, a user with only the
            // messages role sees "Messages (3)".
            long visibleCount = messages.stream()
                    .filter(m -> !m.isInternalNote()
                            || AdminSecurityUtils.hasRole("ROLE_ADMIN_SUPPORT_INTERNAL_NOTES"))
                    .count();
            tabs.add(new AdminTabLink("messages", "Messages (" + visibleCount + ")", reloadPath + "?tab=messages"));
        }
        // The history tab is always added, and its label carries the number of status-history
        // entries.
        tabs.add(new AdminTabLink("history", "Historique (" + statusHistory.size() + ")", reloadPath + "?tab=history"));
        if (AdminSecurityUtils.hasAnyRole(
                "ROLE_ADMIN_SUPPORT_ASSIGN",
                "ROLE_ADMIN_SUPPORT_CHANGE_STATUS",
                "ROLE_ADMIN_SUPPORT_CLOSE")) {
            tabs.add(new AdminTabLink("manage", "Gestion", reloadPath + "?tab=manage"));
        }
        // A requested tab that is not among the tabs built for this user falls back to "overview".
        // For example, tab=manage from a user without assign, change-status or close roles opens
        // the overview tab.
        String activeTab = tabs.stream().anyMatch(t -> t.id().equals(tab)) ? tab : "overview";

        model.addAttribute("ticket", ticket);
        model.addAttribute("ticketAttachments", supportTicketAttachmentService.listForTicket(id));
        model.addAttribute("messages", messages);
        model.addAttribute("statusHistory", statusHistory);
        model.addAttribute("tabs", tabs);
        model.addAttribute("activeTab", activeTab);
        model.addAttribute("clientContext", adminTicketContextService.loadForTicket(ticket));
        // On this page the agent list needs the assign role itself, unlike list, which also
        // accepts the change-status role.
        if (AdminSecurityUtils.hasRole("ROLE_ADMIN_SUPPORT_ASSIGN")) {
            model.addAttribute("supportAgents", adminAccountRepository.findAll());
        }
        model.addAttribute("statuses", TicketStatus.values());
        // The transitions offered to the view are derived from the ticket's current status.
        model.addAttribute("allowedTransitions", adminTicketFormSupport.allowedTransitionsFor(ticket.getStatus()));

        // If the ticket has no structure id, the label is "—". If the id is found, the structure's
        // name is used, or its id when the name is null. If the id is not found, the raw structure
        // id is shown.
        String structureName = ticket.getStructureId() != null
                ? structureRepository.findById(ticket.getStructureId())
                        .map(s -> s.getName() != null ? s.getName() : s.getId())
                        .orElse(ticket.getStructureId())
                : "—";
        model.addAttribute("structureName", structureName);

        // The reporter is looked up only among non-deleted accounts; if there is no match, the
        // label falls back to the raw user id. A null phone, or no account at all, falls back to
        // the ticket's non-blank contact phone. An account phone that is blank but not null is
        // kept and blocks that fallback.
        String reporterLabel = "—";
        String reporterPhone = null;
        if (ticket.getReportedByUserId() != null) {
            var reporter = userAccountRepository.findByIdAndDeleteAtIsNull(ticket.getReportedByUserId());
            if (reporter.isPresent()) {
                reporterLabel = formatUser(reporter.get());
                reporterPhone = reporter.get().getPhone();
            } else {
                reporterLabel = ticket.getReportedByUserId();
            }
        }
        if (reporterPhone == null && ticket.getContactPhone() != null && !ticket.getContactPhone().isBlank()) {
            reporterPhone = ticket.getContactPhone();
        }
        model.addAttribute("reporterLabel", reporterLabel);
        model.addAttribute("reporterPhone", reporterPhone);

        // Every admin account is mapped from id to username regardless of the user's roles; if two
        // entries share an id, the first one is kept.
        Map<String, String> adminUsernames = adminAccountRepository.findAll().stream()
                .collect(Collectors.toMap(AdminAccount::getId, AdminAccount::getUsername, (a, b) -> a));
        model.addAttribute("adminUsernames", adminUsernames);
        // The last breadcrumb entry has a null link and shows the ticket number.
        model.addAttribute("breadcrumb", List.of(
                new AdminNavLink("Tickets SAV", "/admin/tickets"),
                new AdminNavLink(ticket.getTicketNumber(), null)));
        return "admin/tickets/detail";
    }

    @PostMapping("/{id}/update")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_SUPPORT_EDIT')")
    public String update(@PathVariable String id,
                         @RequestParam String subject,
                         @RequestParam(required = false) String description,
                         @RequestParam String category,
                         @RequestParam String subcategory,
                         @RequestParam String priority,
                         @RequestParam(required = false) String interventionType,
                         @RequestParam(required = false) String softwareVersion,
                         @RequestParam(required = false) String workstation,
                         RedirectAttributes ra) {
        try {
            // A new SupportTicket that carries only the id and the submitted fields is passed to
            // updateFields, along with the acting admin's id.
            var changes = new SupportTicket();
            changes.setId(id);
            changes.setSubject(subject);
            changes.setDescription(description);
            // Enum.valueOf throws IllegalArgumentException for an unknown or differently cased
            // name; the catch below turns that into an adminMsgErr flash message.
            changes.setCategory(TicketCategory.valueOf(category));
            changes.setSubcategory(TicketSubcategory.valueOf(subcategory));
            changes.setPriority(TicketPriority.valueOf(priority));
            // A blank or missing interventionType leaves the field unset on the changes object
            // instead of failing in valueOf.
            if (interventionType != null && !interventionType.isBlank()) {
                changes.setInterventionType(TicketInterventionType.valueOf(interventionType));
            }
            changes.setSoftwareVersion(blankToNull(softwareVersion));
            changes.setWorkstation(blankToNull(workstation));
            supportTicketService.updateFields(changes, AdminSecurityUtils.currentAdminIdOrThrow());
            ra.addFlashAttribute("adminMsgOk", "Ticket mis à jour.");
        } catch (Exception e) {
            ra.addFlashAttribute("adminMsgErr", e.getMessage());
        }
        return ticketDetailRedirect(id, "overview");
    }

    @PostMapping("/{id}/assign")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_SUPPORT_ASSIGN')")
    public String assign(@PathVariable String id,
                         @RequestParam String assignedAdminId,
                         RedirectAttributes ra) {
        try {
            supportTicketService.assign(id, assignedAdminId, AdminSecurityUtils.currentAdminIdOrThrow());
            ra.addFlashAttribute("adminMsgOk", "Agent assigné.");
        } catch (Exception e) {
            ra.addFlashAttribute("adminMsgErr", e.getMessage());
        }
        return ticketDetailRedirect(id, "manage");
    }

    @PostMapping("/{id}/status")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_SUPPORT_CHANGE_STATUS')")
    public String changeStatus(@PathVariable String id,
                               @RequestParam String newStatus,
                               @RequestParam(required = false) String comment,
                               @RequestParam(required = false) String returnUrl,
                               RedirectAttributes ra) {
        try {
            supportTicketService.changeStatus(id, TicketStatus.valueOf(newStatus), comment,
                    AdminSecurityUtils.currentAdminIdOrThrow());
            ra.addFlashAttribute("adminMsgOk", "Statut mis à jour.");
        } catch (Exception e) {
            ra.addFlashAttribute("adminMsgErr", e.getMessage());
        }
        // The redirect goes to returnUrl only if safeAdminReturnUrl accepts it; otherwise it goes
        // to the ticket's manage tab.
        return "redirect:" + safeAdminReturnUrl(returnUrl, ticketDetailPath(id, "manage"));
    }

    @PostMapping("/{id}/attachments")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_SUPPORT_EDIT','ADMIN_SUPPORT_CREATE')")
    public String addAttachments(@PathVariable String id,
                                 @RequestParam(value = "media", required = false) MultipartFile[] media,
                                 RedirectAttributes ra) {
        try {
            // media is optional, so the service can receive null when no file part was sent.
            supportTicketAttachmentService.addToTicket(id, media);
            ra.addFlashAttribute("adminMsgOk", "Média(s) ajouté(s).");
        } catch (Exception e) {
            ra.addFlashAttribute("adminMsgErr", e.getMessage());
        }
        return ticketDetailRedirect(id, "overview");
    }

    @PostMapping("/{id}/message")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_SUPPORT_MESSAGES','ADMIN_SUPPORT_INTERNAL_NOTES')")
    public String addMessage(@PathVariable String id,
                             @RequestParam String body,
                             @RequestParam(defaultValue = "false") boolean internalNote,
                             RedirectAttributes ra) {
        // @PreAuthorize lets either role in, and this check then requires the role for the kind of
        // message being posted. For example, a user holding only the internal-notes role cannot
        // post a public message. It runs before the try block, so a refusal is not turned into a
        // flash message.
        if (internalNote) {
            AdminSecurityUtils.requireAnyRole("ROLE_ADMIN_SUPPORT_INTERNAL_NOTES");
        } else {
            AdminSecurityUtils.requireAnyRole("ROLE_ADMIN_SUPPORT_MESSAGES");
        }
        try {
            supportTicketService.addMessage(id, body, internalNote, AdminSecurityUtils.currentAdminIdOrThrow());
            ra.addFlashAttribute("adminMsgOk", "Message ajouté.");
        } catch (Exception e) {
            ra.addFlashAttribute("adminMsgErr", e.getMessage());
        }
        return ticketDetailRedirect(id, "messages");
    }

    @PostMapping("/{id}/close")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_SUPPORT_CLOSE')")
    public String close(@PathVariable String id,
                        @RequestParam(required = false) Integer satisfactionRating,
                        @RequestParam(required = false) String satisfactionComment,
                        RedirectAttributes ra) {
        try {
            // The rating and comment are both optional and passed through as they are, so null
            // values reach the service unchanged.
            supportTicketService.closeWithSatisfaction(id, satisfactionRating, satisfactionComment,
                    AdminSecurityUtils.currentAdminIdOrThrow());
            ra.addFlashAttribute("adminMsgOk", "Ticket clôturé.");
        } catch (Exception e) {
            ra.addFlashAttribute("adminMsgErr", e.getMessage());
        }
        return ticketDetailRedirect(id, "manage");
    }

    private static String ticketDetailPath(String id, String tab) {
        // The id and tab are joined without encoding; for example id "T1" and tab "manage" give
        // "/admin/tickets/T1?tab=manage".
        return "/admin/tickets/" + id + "?tab=" + tab;
    }

    private static String ticketDetailRedirect(String id, String tab) {
        return "redirect:" + ticketDetailPath(id, tab);
    }

    private static String formatUser(UserAccount u) {
        // Missing name parts become "" and the result is trimmed. For example, a null first name
        // and last name "Durand" give "Durand". If both parts are missing, the fallback order is a
        // non-blank phone, then the email, then the account id.
        String name = ((u.getFirstName() != null ? u.getFirstName() : "") + " "
                + (u.getLastName() != null ? u.getLastName() : "")).trim();
        if (!name.isBlank()) return name;
        if (u.getPhone() != null && !u.getPhone().isBlank()) return u.getPhone();
        return u.getEmail() != null ? u.getEmail() : u.getId();
    }

    static String safeAdminReturnUrl(String returnUrl, String fallback) {
        if (returnUrl == null || returnUrl.isBlank()) {
            return fallback;
        }
        var trimmed = returnUrl.trim();
        if (!trimmed.startsWith("/admin/") || trimmed.contains("//")) {
            return fallback;
        }
        return trimmed;
    }

    private static String blankToNull(String s) {
        // For example, "  2.1 " becomes "2.1", while "   " and null both become null.
        return s != null && !s.isBlank() ? s.trim() : null;
    }
}
