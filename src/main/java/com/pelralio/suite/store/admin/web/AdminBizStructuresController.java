/*
 * Serves the admin pages and JSON actions for structures under /admin/structures: a filtered,
 * sorted, paged list and its file export, a tabbed detail page, and POST actions that create,
 * edit, soft-delete and restore a structure's users and roles, open support tickets, change the
 * linked subscription and purge a structure. Form posts end with a redirect back to the matching
 * detail tab carrying a flash message. The subscription and purge endpoints instead answer with a
 * JSON body and an HTTP status chosen by exception type. User saves pass two posted JSON strings
 * through private parsers that rewrite role-per-structure and department links, and the detail
 * page serialises the same shapes back per user so the forms can show them.
 */
package com.pelralio.suite.store.admin.web;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.admin.config.AdminStructureActivityProperties;
import com.pelralio.suite.store.admin.dto.AdminNavLink;
import com.pelralio.suite.store.admin.dto.AdminRenewSubscriptionParams;
import com.pelralio.suite.store.admin.dto.AdminRenewSubscriptionResult;
import com.pelralio.suite.store.admin.dto.AdminTabLink;
import com.pelralio.suite.store.admin.dto.StructureActivityRow;
import com.pelralio.suite.store.admin.service.AdminAbonnementPartnerService;
import com.pelralio.suite.store.admin.service.AdminBizDetailService;
import com.pelralio.suite.store.admin.service.AdminExportService;
import com.pelralio.suite.store.admin.service.AdminStructureActivityOverviewService;
import com.pelralio.suite.store.admin.service.AdminStructureSyncDetailService;
import com.pelralio.suite.store.admin.service.AdminTenantPurgeService;
import com.pelralio.suite.store.admin.service.AdminTicketContextService;
import com.pelralio.suite.store.admin.service.AdminTicketListService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.admin.support.AdminTicketFormSupport;
import com.pelralio.suite.store.config.security.StringUtils;
import com.pelralio.suite.store.dto.CreateUserAccountRequest;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.SupportTicket;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.enums.TicketCategory;
import com.pelralio.suite.store.models.enums.TicketInterventionType;
import com.pelralio.suite.store.models.enums.TicketPriority;
import com.pelralio.suite.store.models.enums.TicketSubcategory;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.DepartementStructureidRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.AccessRoleService;
import com.pelralio.suite.store.services.SupportTicketAttachmentService;
import com.pelralio.suite.store.services.SupportTicketService;
import com.pelralio.suite.store.services.UserAccountService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Controller
@RequestMapping("/admin/structures")
public class AdminBizStructuresController {

    /**
     * Every collaborator is injected through the constructor and held final, so the controller
     * keeps no per-request state and each handler works only from its parameters and these beans.
     */
    private final AdminStructureActivityOverviewService structureActivityOverviewService;
    private final AdminAbonnementPartnerService adminAbonnementPartnerService;
    private final AdminExportService adminExportService;
    private final AdminBizDetailService adminBizDetailService;
    /**
     * Read only by list, to show the configured online threshold in hours next to the stale
     * filter.
     */
    private final AdminStructureActivityProperties structureActivityProperties;
    private final AbonnementService abonnementService;
    private final AdminTenantPurgeService adminTenantPurgeService;
    private final AdminStructureSyncDetailService adminStructureSyncDetailService;
    private final AdminTicketContextService adminTicketContextService;
    private final AdminTicketListService adminTicketListService;
    private final AdminTicketFormSupport adminTicketFormSupport;
    private final SupportTicketService supportTicketService;
    private final SupportTicketAttachmentService supportTicketAttachmentService;
    private final UserAccountService userAccountService;
    private final AccessRoleService accessRoleService;
    private final UserAccountRepository userAccountRepository;
    private final AccessRoleRepository accessRoleRepository;
    private final StructureRepository structureRepository;
    private final RoleIdStructureIdRepository roleIdStructureIdRepository;
    private final DepartementStructureidRepository departementStructureidRepository;
    /**
     * Used in both directions for association data: reading the arrays posted by the user forms,
     * and writing each user's current links as JSON strings for the detail page.
     */
    private final ObjectMapper objectMapper;

    public AdminBizStructuresController(
            AdminStructureActivityOverviewService structureActivityOverviewService,
            AdminAbonnementPartnerService adminAbonnementPartnerService,
            AdminExportService adminExportService,
            AdminBizDetailService adminBizDetailService,
            AdminStructureActivityProperties structureActivityProperties,
            AbonnementService abonnementService,
            AdminTenantPurgeService adminTenantPurgeService,
            AdminStructureSyncDetailService adminStructureSyncDetailService,
            AdminTicketContextService adminTicketContextService,
            AdminTicketListService adminTicketListService,
            AdminTicketFormSupport adminTicketFormSupport,
            SupportTicketService supportTicketService,
            SupportTicketAttachmentService supportTicketAttachmentService,
            UserAccountService userAccountService,
            AccessRoleService accessRoleService,
            UserAccountRepository userAccountRepository,
            AccessRoleRepository accessRoleRepository,
            StructureRepository structureRepository,
            RoleIdStructureIdRepository roleIdStructureIdRepository,
            DepartementStructureidRepository departementStructureidRepository,
            ObjectMapper objectMapper) {
        this.structureActivityOverviewService = structureActivityOverviewService;
        this.adminAbonnementPartnerService = adminAbonnementPartnerService;
        this.adminExportService = adminExportService;
        this.adminBizDetailService = adminBizDetailService;
        this.structureActivityProperties = structureActivityProperties;
        this.abonnementService = abonnementService;
        this.adminTenantPurgeService = adminTenantPurgeService;
        this.adminStructureSyncDetailService = adminStructureSyncDetailService;
        this.adminTicketContextService = adminTicketContextService;
        this.adminTicketListService = adminTicketListService;
        this.adminTicketFormSupport = adminTicketFormSupport;
        this.supportTicketService = supportTicketService;
        this.supportTicketAttachmentService = supportTicketAttachmentService;
        this.userAccountService = userAccountService;
        this.accessRoleService = accessRoleService;
        this.userAccountRepository = userAccountRepository;
        this.accessRoleRepository = accessRoleRepository;
        this.structureRepository = structureRepository;
        this.roleIdStructureIdRepository = roleIdStructureIdRepository;
        this.departementStructureidRepository = departementStructureidRepository;
        this.objectMapper = objectMapper;
    }

    /**
     * Renders one page of structure activity rows. Sort column and direction are settled first,
     * then a single page is loaded with every filter passed through, and the model gets each
     * filter back so the form and the pager links can repeat the query.
     */
    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_STRUCTURES')")
    public String list(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "24") int size,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) String filterStatus,
            @RequestParam(required = false) String filterMode,
            @RequestParam(required = false) String filterVille,
            @RequestParam(required = false) Boolean staleStruct72h,
            @RequestParam(required = false) String filterPartner,
            @RequestParam(required = false) String sort,
            @RequestParam(required = false) String dir,
            Model model) {
        // Picks the sort column from the set allowed for structure activity, with createAt given
        // as the default column.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.STRUCTURE_ACTIVITY, "createAt");
        // The default direction depends on the column: createAt gives DESC (newest first), name
        // gives ASC (A to Z), and any other column gives DESC; this default is passed to
        // parseDirection together with dir. Example: sort=name with no dir gives the default ASC.
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("createAt") ? Sort.Direction.DESC : sortCol.equals("name") ? Sort.Direction.ASC : Sort.Direction.DESC);
        // Page defaults to 0 and size to 24 from the request parameters, and exactly one sort
        // order is attached.
        Pageable pg = AdminListSortHelper.pageable(page, size, AdminListSortHelper.singleSort(sortCol, sortDir));
        // The service takes staleStruct72h before filterVille, unlike the order of the request
        // parameters; keep this argument order if the signature changes.
        Page<StructureActivityRow> data = structureActivityOverviewService.loadPage(
                pg, q, filterStatus, filterMode, staleStruct72h, filterVille, filterPartner);
        model.addAttribute("page", data);
        // Absent filters become empty strings so the template can echo them into inputs and links
        // without null checks.
        model.addAttribute("q", q != null ? q : "");
        model.addAttribute("filterStatus", filterStatus != null ? filterStatus : "");
        model.addAttribute("filterMode", filterMode != null ? filterMode : "");
        model.addAttribute("filterVille", filterVille != null ? filterVille : "");
        model.addAttribute("filterPartner", filterPartner != null ? filterPartner : "");
        // Both option lists are loaded on each request without any filter argument, so the
        // dropdowns offer every partner option and every distinct city, not only those on the
        // current page.
        model.addAttribute("partnerFilterOptions", adminAbonnementPartnerService.listPartnerFilterOptions());
        model.addAttribute("villeOptions", structureRepository.findDistinctVilles());
        // Null and false both render as false; only an explicit true keeps the stale filter
        // ticked.
        model.addAttribute("staleStruct72h", Boolean.TRUE.equals(staleStruct72h));
        // The hour count shown beside the stale filter comes from configuration rather than from
        // the view.
        model.addAttribute("staleStructureHours", structureActivityProperties.getOnlineThresholdHours());
        model.addAttribute("sortCol", sortCol);
        // Lower-cased to match the dir values the page sends back, e.g. DESC becomes desc.
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
        // Fixed help text for the page; it describes the 24-hour pull and push window behind the
        // active status and says the filters apply to the linked subscription.
        model.addAttribute("onlineHint", "« Actif » = dernier pull et dernier push réussis dans les 24 dernières heures (sync_historique). Les filtres portent sur l’abonnement lié (mode, expiration, inactivité structures).");
        return "admin/biz/structures";
    }

    /**
     * Exports the same filtered and sorted structures as the list as a file, csv unless another
     * format is asked for. The service returns a List rather than a Page, and each row is
     * flattened into fourteen string cells before the download response is built.
     */
    @GetMapping("/export")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_STRUCTURES')")
    public ResponseEntity<byte[]> export(
            @RequestParam(defaultValue = "csv") String format,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) String filterStatus,
            @RequestParam(required = false) String filterMode,
            @RequestParam(required = false) String filterVille,
            @RequestParam(required = false) Boolean staleStruct72h,
            @RequestParam(required = false) String filterPartner,
            @RequestParam(required = false) String sort,
            @RequestParam(required = false) String dir) {
        // Same column and direction choice as list, so an export of a given query string follows
        // the order seen on screen.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.STRUCTURE_ACTIVITY, "createAt");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("createAt") ? Sort.Direction.DESC : sortCol.equals("name") ? Sort.Direction.ASC : Sort.Direction.DESC);
        // Built with page 0 and size 1 and handed to loadAllForExport together with the filters;
        // the sort is what this Pageable carries from the request.
        Pageable sortPg = AdminListSortHelper.pageable(0, 1, AdminListSortHelper.singleSort(sortCol, sortDir));
        List<StructureActivityRow> rows = structureActivityOverviewService.loadAllForExport(
                sortPg, q, filterStatus, filterMode, staleStruct72h, filterVille, filterPartner);
        // Header order must match the cell order built below, fourteen entries each; adding a
        // column means editing both lists in step.
        List<String> headers = List.of(
                "ID", "Nom", "Ville", "Créée le", "Api objet", "Mode abonnement", "Expiration",
                "Dernière facture", "Dernière connexion", "Sync actif", "Priorité SAV", "Tickets ouverts",
                "Partenaire code", "Partenaire");
        // Dates go through fmt and other values through str; the sync flag is written as Oui or
        // Non instead of true or false.
        List<List<String>> data = rows.stream().map(r -> List.of(
                AdminExportService.str(r.structureId()),
                AdminExportService.str(r.structureName()),
                AdminExportService.str(r.ville()),
                AdminExportService.fmt(r.createAt()),
                AdminExportService.str(r.apiObjetId()),
                AdminExportService.str(r.abonnementSubscriptionMode()),
                AdminExportService.fmt(r.abonnementExpireAt()),
                AdminExportService.fmt(r.lastFactureCreatedAt()),
                AdminExportService.fmt(r.lastUserConnectedAt()),
                r.syncActive() ? "Oui" : "Non",
                AdminExportService.str(r.openTicketPriority()),
                AdminExportService.str(r.openTicketCount()),
                AdminExportService.str(r.localPartnerCode()),
                AdminExportService.str(r.localPartnerName())
        )).toList();
        // Headers and rows are handed to the export service with the base name structures, and its
        // response is returned as is.
        return adminExportService.download("structures", format, headers, data);
    }

    /**
     * Builds the tabbed structure page. The tab list is assembled first, the requested tab is
     * accepted only if it is in that list, data shared by every tab is added, and then only the
     * active tab's extra data (sync summary and conflicts, subscription usage, ticket rows and
     * form options) is queried.
     */
    @GetMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_STRUCTURE_DETAIL','ADMIN_MANAGE_STRUCTURES')")
    public String detail(
            @PathVariable String id,
            @RequestParam(defaultValue = "overview") String tab,
            @RequestParam(defaultValue = "open") String ticketSubTab,
            @RequestParam(required = false) Boolean openTicket,
            @RequestParam(defaultValue = "0") int conflictPage,
            @RequestParam(defaultValue = "20") int conflictSize,
            Model model) {
        AdminBizDetailService.StructureDetailView view = adminBizDetailService.loadStructureDetail(id);
        // Fallback label for the breadcrumb when the structure has no name.
        String structureName = view.structure().getName() != null ? view.structure().getName() : "Structure";
        // Current request path without its query string, e.g. /admin/structures/abc, so each tab
        // link is that path plus its own ?tab= query.
        String basePath = ServletUriComponentsBuilder.fromCurrentRequest().replaceQuery(null).build().getPath();
        // Ticket features depend on ROLE_ADMIN_SUPPORT_VIEW; without it the open-ticket count
        // query is skipped and the count stays 0.
        boolean canViewTickets = AdminSecurityUtils.hasAnyRole("ROLE_ADMIN_SUPPORT_VIEW");
        long structureOpenTicketCount = canViewTickets ? adminTicketListService.countOpenForStructure(id) : 0L;
        List<AdminTabLink> tabs = new ArrayList<>();
        tabs.add(new AdminTabLink("overview", "Vue d'ensemble", basePath + "?tab=overview"));
        // Counts in the users and roles labels come from the lists in the detail view, e.g. three
        // users give Utilisateurs (3).
        tabs.add(new AdminTabLink("users", "Utilisateurs (" + view.users().size() + ")", basePath + "?tab=users"));
        tabs.add(new AdminTabLink("roles", "Rôles (" + view.roles().size() + ")", basePath + "?tab=roles"));
        tabs.add(new AdminTabLink("sync", "Synchronisation", basePath + "?tab=sync"));
        tabs.add(new AdminTabLink("abonnement", "Abonnement", basePath + "?tab=abonnement"));
        if (canViewTickets) {
            // With 2 open tickets the label reads Tickets SAV (2 non terminés); with 0 it is plain
            // Tickets SAV.
            String ticketsTabLabel = structureOpenTicketCount > 0
                    ? "Tickets SAV (" + structureOpenTicketCount + " non terminés)"
                    : "Tickets SAV";
            tabs.add(new AdminTabLink("tickets", ticketsTabLabel, basePath + "?tab=tickets&ticketSubTab=open"));
        }
        // An unknown tab value, or tickets for an admin without the support view role, falls back
        // to overview because no such tab was added to the list.
        String activeTab = tabs.stream().anyMatch(t -> t.id().equals(tab)) ? tab : "overview";
        // Any sub-tab value other than closed is treated as open.
        String activeTicketSubTab = "closed".equals(ticketSubTab) ? "closed" : "open";
        model.addAttribute("structureOpenTicketCount", structureOpenTicketCount);
        model.addAttribute("detail", view);
        // Deleted users are looked up by the structure's apiObjetId, while deleted roles on the
        // next line are looked up by this structure id.
        model.addAttribute("deletedUsers", userAccountRepository.findByApiObjetIdAndDeleteAtIsNotNullOrderByUpdateAtDesc(view.structure().getApiObjetId()));
        model.addAttribute("deletedRoles", accessRoleRepository.findByStructureIdAndDeleteAtIsNotNullOrderByUpdateAtDesc(id));
        // Each user id maps to a JSON array string of that user's current links, which the user
        // forms read to prefill their associations.
        model.addAttribute("userRoleAssocJson", buildUserRoleAssociationMap(view.users()));
        model.addAttribute("userDeptAssocJson", buildUserDepartementAssociationMap(view.users()));
        // Structures and roles sharing this structure's apiObjetId are offered to the forms; roles
        // are filtered in memory to those with no deleteAt.
        List<Structure> allStructures = structureRepository.findByApiObjetIdAndDeleteAtIsNull(view.structure().getApiObjetId());
        List<AccessRole> allRoles = accessRoleRepository.findAllByApiObjetId(view.structure().getApiObjetId()).stream()
                .filter(r -> r.getDeleteAt() == null)
                .toList();
        model.addAttribute("allStructures", allStructures);
        model.addAttribute("allRoles", allRoles);
        model.addAttribute("homePageOptions", buildHomePageOptions());
        model.addAttribute("roleModules", buildRoleModules());
        model.addAttribute("newUserForm", new StructureUserCreateForm());
        model.addAttribute("newRoleForm", new StructureRoleCreateForm());
        model.addAttribute("tabs", tabs);
        model.addAttribute("activeTab", activeTab);
        // Fixed 24-hour window shown on the sync tab, the same window named in the list page's
        // help text.
        model.addAttribute("structureSyncActiveWindowHours", 24);
        // The last breadcrumb entry has a null link, marking the current page.
        model.addAttribute("breadcrumb", List.of(
                new AdminNavLink("Structures", "/admin/structures"),
                new AdminNavLink(structureName, null)));
        // Sync data, including one page of conflicts, is queried only when the sync tab is active;
        // the page number and size are put back in the model for the pager.
        if ("sync".equals(activeTab)) {
            model.addAttribute("syncSummary", adminStructureSyncDetailService.loadSummary(id));
            model.addAttribute("conflictPage", adminStructureSyncDetailService.loadConflictsPage(id, conflictPage, conflictSize));
            model.addAttribute("conflictPageNum", conflictPage);
            model.addAttribute("conflictPageSize", conflictSize);
        }
        if ("abonnement".equals(activeTab)) {
            // Usage figures are computed from the subscription held in the detail view.
            model.addAttribute("abonnementUsage", adminBizDetailService.loadAbonnementUsageStats(view.abonnement()));
        }
        // Ticket rows and ticket form options are loaded only for the tickets tab and only for
        // admins with the support view role.
        if ("tickets".equals(activeTab) && canViewTickets) {
            model.addAttribute("structureTicketRows",
                    "closed".equals(activeTicketSubTab)
                            ? adminTicketListService.listClosedForStructureEmbed(id)
                            : adminTicketListService.listOpenForStructureEmbed(id));
            model.addAttribute("ticketSubTabs", List.of(
                    new AdminTabLink("open", "Non terminés", basePath + "?tab=tickets&ticketSubTab=open"),
                    new AdminTabLink("closed", "Terminés", basePath + "?tab=tickets&ticketSubTab=closed")));
            model.addAttribute("activeTicketSubTab", activeTicketSubTab);
            model.addAttribute("categories", TicketCategory.values());
            model.addAttribute("priorities", TicketPriority.values());
            model.addAttribute("interventionTypes", TicketInterventionType.values());
            model.addAttribute("subcategoriesJson", adminTicketFormSupport.subcategoriesForJson());
            model.addAttribute("ticketSoftwareVersions", adminTicketFormSupport.listSoftwareVersionOptions());
            model.addAttribute("defaultCategory", TicketCategory.SUPPORT_TECHNIQUE);
            model.addAttribute("defaultSubcategory", TicketSubcategory.BUG_LOGICIEL);
            model.addAttribute("defaultPriority", TicketPriority.MOYENNE);
            // openTicket=true is sent by the error redirect in createTicket, so a failed creation
            // reopens the form modal.
            model.addAttribute("openTicketModal", Boolean.TRUE.equals(openTicket));
            // The return URL keeps the current sub-tab so coming back from a ticket lands on the
            // same list.
            model.addAttribute("structureTicketsReturnUrl", "/admin/structures/" + id + "?tab=tickets&ticketSubTab=" + activeTicketSubTab);
        }
        return "admin/biz/structure-detail";
    }

    /**
     * Creates a collaborator in two saves: the service creates the account from the required
     * fields, then the optional fields and account flags are set on the returned entity and saved
     * again, after which role and department links are rewritten from the posted JSON. Any
     * exception becomes an error flash and the admin returns to the users tab.
     */
    @PostMapping("/{structureId}/users")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_BUSINESS_USERS')")
    public String createStructureUser(
            @PathVariable String structureId,
            @RequestParam String firstName,
            @RequestParam String lastName,
            @RequestParam String phone,
            @RequestParam(required = false) String matricule,
            @RequestParam(required = false) String email,
            @RequestParam(required = false) String currentAddress,
            @RequestParam String password,
            @RequestParam String roleId,
            @RequestParam(required = false, defaultValue = "true") boolean enabled,
            @RequestParam(required = false, defaultValue = "true") boolean accountNonExpired,
            @RequestParam(required = false, defaultValue = "true") boolean accountNonLocked,
            @RequestParam(required = false, defaultValue = "true") boolean credentialsNonExpired,
            @RequestParam(required = false) String structureRoleAssociations,
            @RequestParam(required = false) String structureDepartementAssociations,
            RedirectAttributes ra) {
        try {
            // The structure is loaded only to copy its apiObjetId onto the request; an unknown id
            // makes orElseThrow throw NoSuchElementException, which the catch below turns into a
            // flash message.
            Structure currentStructure = structureRepository.findById(structureId).orElseThrow();
            CreateUserAccountRequest req = new CreateUserAccountRequest();
            req.setFirstName(firstName);
            req.setLastName(lastName);
            req.setPhone(phone);
            req.setPassword(password);
            req.setStructureId(structureId);
            req.setRoleId(roleId);
            req.setApiObjetId(currentStructure.getApiObjetId());
            UserAccount created = userAccountService.createUserAccountCollaborateur(req);
            created.setMatricule(matricule);
            created.setEmail(email);
            created.setCurrentAddress(currentAddress);
            // Each flag defaults to true when its parameter is absent, so only an explicit false
            // value turns it off.
            created.setEnabled(enabled);
            created.setAccountNonExpired(accountNonExpired);
            created.setAccountNonLocked(accountNonLocked);
            created.setCredentialsNonExpired(credentialsNonExpired);
            userAccountService.updateUserAccount(created);
            // Role links are written before department links; both use the id of the account just
            // created.
            syncStructureRoleAssociations(created, structureId, roleId, structureRoleAssociations);
            syncStructureDepartementAssociations(created, structureDepartementAssociations);
            ra.addFlashAttribute("msg", "Utilisateur créé.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/structures/" + structureId + "?tab=users";
    }

    /**
     * Loads the account by id, overwrites every editable field from the form, saves it, then
     * rewrites role and department links exactly as creation does; a missing user throws
     * NoSuchElementException and shows as an error flash.
     */
    @PostMapping("/{structureId}/users/{userId}/update")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_BUSINESS_USERS')")
    public String updateStructureUser(
            @PathVariable String structureId,
            @PathVariable String userId,
            @RequestParam String firstName,
            @RequestParam String lastName,
            @RequestParam String phone,
            @RequestParam(required = false) String matricule,
            @RequestParam(required = false) String email,
            @RequestParam(required = false) String currentAddress,
            @RequestParam String roleId,
            @RequestParam(required = false, defaultValue = "true") boolean enabled,
            @RequestParam(required = false, defaultValue = "true") boolean accountNonExpired,
            @RequestParam(required = false, defaultValue = "true") boolean accountNonLocked,
            @RequestParam(required = false, defaultValue = "true") boolean credentialsNonExpired,
            @RequestParam(required = false) String structureRoleAssociations,
            @RequestParam(required = false) String structureDepartementAssociations,
            RedirectAttributes ra) {
        try {
            UserAccount user = userAccountService.getUserAccountById(userId).orElseThrow();
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setPhone(phone);
            // Optional fields are set as posted, so an absent email, matricule or address replaces
            // the stored value with null.
            user.setEmail(email);
            user.setMatricule(matricule);
            user.setCurrentAddress(currentAddress);
            user.setEnabled(enabled);
            user.setAccountNonExpired(accountNonExpired);
            user.setAccountNonLocked(accountNonLocked);
            user.setCredentialsNonExpired(credentialsNonExpired);
            // The account's structure id is set to the structure in the path, whichever structure
            // it held before.
            user.setStructureId(structureId);
            user.setRoleId(roleId);
            userAccountService.updateUserAccount(user);
            syncStructureRoleAssociations(user, structureId, roleId, structureRoleAssociations);
            syncStructureDepartementAssociations(user, structureDepartementAssociations);
            ra.addFlashAttribute("msg", "Utilisateur modifié.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/structures/" + structureId + "?tab=users";
    }

    /**
     * Delegates to softDeleteUser; restoreStructureUser below calls restoreUser with the same user
     * id.
     */
    @PostMapping("/{structureId}/users/{userId}/delete")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_BUSINESS_USERS')")
    public String deleteStructureUser(@PathVariable String structureId, @PathVariable String userId, RedirectAttributes ra) {
        try {
            userAccountService.softDeleteUser(userId);
            ra.addFlashAttribute("msg", "Utilisateur supprimé.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/structures/" + structureId + "?tab=users";
    }

    @PostMapping("/{structureId}/users/{userId}/restore")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_BUSINESS_USERS')")
    public String restoreStructureUser(@PathVariable String structureId, @PathVariable String userId, RedirectAttributes ra) {
        try {
            userAccountService.restoreUser(userId);
            ra.addFlashAttribute("msg", "Utilisateur restauré.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/structures/" + structureId + "?tab=users";
    }

    /**
     * Generates a 12-character random password, sets it through changePassword and puts it in the
     * success flash message shown after the redirect.
     */
    @PostMapping("/{structureId}/users/{userId}/reset-password")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_BUSINESS_USERS')")
    public String resetStructureUserPassword(
            @PathVariable String structureId,
            @PathVariable String userId,
            RedirectAttributes ra) {
        try {
            String temporaryPassword = StringUtils.generateRandomString(12);
            userAccountService.changePassword(userId, temporaryPassword);
            ra.addFlashAttribute("msg", "Mot de passe réinitialisé à " + temporaryPassword + ".");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/structures/" + structureId + "?tab=users";
    }

    /**
     * Builds a new role bound to the structure in the path; rolesText is split into a list by
     * parseRoles before the service stores the role.
     */
    @PostMapping("/{structureId}/roles")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_BUSINESS_ROLES','ADMIN_MANAGE_BUSINESS_USERS')")
    public String createStructureRole(
            @PathVariable String structureId,
            @RequestParam String roleName,
            @RequestParam String initialRoutes,
            @RequestParam(required = false) String rolesText,
            RedirectAttributes ra) {
        try {
            AccessRole role = new AccessRole();
            role.setStructureId(structureId);
            role.setRoleName(roleName);
            role.setInitialRoutes(initialRoutes);
            role.setRoles(parseRoles(rolesText));
            accessRoleService.createAccessRole(role);
            ra.addFlashAttribute("msg", "Rôle créé.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/structures/" + structureId + "?tab=roles";
    }

    /**
     * Overwrites name, initial routes and the role list and binds the role to the structure in the
     * path; an unknown role id throws NoSuchElementException and shows as an error flash.
     */
    @PostMapping("/{structureId}/roles/{roleId}/update")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_BUSINESS_ROLES','ADMIN_MANAGE_BUSINESS_USERS')")
    public String updateStructureRole(
            @PathVariable String structureId,
            @PathVariable String roleId,
            @RequestParam String roleName,
            @RequestParam String initialRoutes,
            @RequestParam(required = false) String rolesText,
            RedirectAttributes ra) {
        try {
            AccessRole role = accessRoleService.getAccessRoleById(roleId).orElseThrow();
            role.setRoleName(roleName);
            role.setInitialRoutes(initialRoutes);
            role.setRoles(parseRoles(rolesText));
            role.setStructureId(structureId);
            accessRoleService.updateAccessRole(role);
            ra.addFlashAttribute("msg", "Rôle modifié.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/structures/" + structureId + "?tab=roles";
    }

    /**
     * Delegates to softDeleteAccessRole; restoreStructureRole below calls restoreAccessRole with
     * the same id.
     */
    @PostMapping("/{structureId}/roles/{roleId}/delete")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_BUSINESS_ROLES','ADMIN_MANAGE_BUSINESS_USERS')")
    public String deleteStructureRole(@PathVariable String structureId, @PathVariable String roleId, RedirectAttributes ra) {
        try {
            accessRoleService.softDeleteAccessRole(roleId);
            ra.addFlashAttribute("msg", "Rôle supprimé.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/structures/" + structureId + "?tab=roles";
    }

    @PostMapping("/{structureId}/roles/{roleId}/restore")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_BUSINESS_ROLES','ADMIN_MANAGE_BUSINESS_USERS')")
    public String restoreStructureRole(@PathVariable String structureId, @PathVariable String roleId, RedirectAttributes ra) {
        try {
            accessRoleService.restoreAccessRole(roleId);
            ra.addFlashAttribute("msg", "Rôle restauré.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/structures/" + structureId + "?tab=roles";
    }

    /**
     * Splits on commas and newlines, trims each piece, drops blanks and duplicates while keeping
     * first-seen order. Example: "A, B\nA\n\n C" gives [A, B, C]; null or blank input gives an
     * empty list. A Windows line ending leaves \r at the end of a piece, and trim removes it.
     */
    private List<String> parseRoles(String raw) {
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        return Arrays.stream(raw.split("[,\\n]"))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Empty records used only as the model objects for the two create forms.
     */
    public record StructureUserCreateForm() {}
    public record StructureRoleCreateForm() {}

    /**
     * For each user, reads the role links with no deleteAt and serialises them as a JSON array of
     * {structureId, roleId}, keyed by user id in the users' order; a serialisation failure gives
     * "[]" for that user through toJson.
     */
    private Map<String, String> buildUserRoleAssociationMap(List<UserAccount> users) {
        Map<String, String> map = new LinkedHashMap<>();
        for (UserAccount u : users) {
            List<StructureRoleAssocPayload> payloads = roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(u.getId()).stream()
                    .map(v -> new StructureRoleAssocPayload(v.getStructureId(), v.getRoleId()))
                    .toList();
            map.put(u.getId(), toJson(payloads));
        }
        return map;
    }

    /**
     * Same shape as the role map but for department links, which carry names as well as ids; links
     * with a deleteAt are dropped here in memory since findByUserId is not limited to live rows.
     */
    private Map<String, String> buildUserDepartementAssociationMap(List<UserAccount> users) {
        Map<String, String> map = new LinkedHashMap<>();
        for (UserAccount u : users) {
            List<StructureDepartementAssocPayload> payloads = departementStructureidRepository.findByUserId(u.getId()).stream()
                    .filter(v -> v.getDeleteAt() == null)
                    .map(v -> new StructureDepartementAssocPayload(
                            v.getStructureId(), v.getStructureName(), v.getDepartementId(), v.getDepartementName()))
                    .toList();
            map.put(u.getId(), toJson(payloads));
        }
        return map;
    }

    /**
     * Applies posted per-structure roles. With no usable JSON the user is linked only to the path
     * structure with the form's role. Otherwise each complete entry is linked, flagged current
     * when its structure is the path structure, and the path structure is linked once more at the
     * end. Example: path S1, form role R1, JSON [{S1,R9},{S2,R2}] links S1-R9 current, S2-R2 not
     * current, then S1-R9 current again, so the JSON role overrides the dropdown for S1.
     */
    private void syncStructureRoleAssociations(UserAccount user, String currentStructureId, String currentRoleId, String associationsJson) {
        List<StructureRoleAssocPayload> payloads = parseAssociationPayloads(associationsJson);
        if (payloads.isEmpty()) {
            userAccountService.associateUserToStructure(user.getId(), currentStructureId, currentRoleId, true);
            return;
        }
        String selectedCurrentRoleId = currentRoleId;
        for (StructureRoleAssocPayload p : payloads) {
            // Entries missing either id are skipped without any message.
            if (p.structureId() == null || p.structureId().isBlank() || p.roleId() == null || p.roleId().isBlank()) continue;
            boolean isCurrent = Objects.equals(p.structureId(), currentStructureId);
            userAccountService.associateUserToStructure(user.getId(), p.structureId(), p.roleId(), isCurrent);
            if (isCurrent) selectedCurrentRoleId = p.roleId();
        }
        // Runs even when the loop already linked the path structure, in which case
        // associateUserToStructure is called twice for that pair; if the JSON had no entry for it,
        // the form's role is used.
        userAccountService.associateUserToStructure(user.getId(), currentStructureId, selectedCurrentRoleId, true);
    }

    /**
     * Replaces the user's department links wholesale: every row returned by findByUserId is
     * deleted first, then valid entries are inserted as new rows. Blank or unparsable JSON
     * therefore leaves the user with no departments.
     */
    private void syncStructureDepartementAssociations(UserAccount user, String associationsJson) {
        List<StructureDepartementAssocPayload> payloads = parseDepartementPayloads(associationsJson);
        List<DepartementStructureid> existing = departementStructureidRepository.findByUserId(user.getId());
        if (!existing.isEmpty()) {
            departementStructureidRepository.deleteAll(existing);
        }
        // Returning here after the delete is what makes an empty list mean no departments.
        if (payloads.isEmpty()) return;
        List<DepartementStructureid> toSave = new ArrayList<>();
        for (StructureDepartementAssocPayload p : payloads) {
            if (p.structureId() == null || p.structureId().isBlank()) continue;
            // An entry needs a structure id plus a department id or a department name; e.g.
            // structure S1 with only a department name is kept and stored with an empty department
            // id.
            if ((p.departementId() == null || p.departementId().isBlank())
                    && (p.departementName() == null || p.departementName().isBlank())) continue;
            DepartementStructureid d = new DepartementStructureid();
            // apiObjetId is taken from the user, not from the posted structure.
            d.setApiObjetId(user.getApiObjetId());
            d.setUserId(user.getId());
            d.setStructureId(p.structureId());
            // Missing names and ids are stored as empty strings, not null.
            d.setStructureName(p.structureName() != null ? p.structureName() : "");
            d.setDepartementId(p.departementId() != null ? p.departementId() : "");
            d.setDepartementName(p.departementName() != null ? p.departementName() : "");
            toSave.add(d);
        }
        if (!toSave.isEmpty()) {
            departementStructureidRepository.saveAll(toSave);
        }
    }

    /**
     * Blank input, or JSON that does not map to a list of these records, returns an empty list,
     * which the caller treats as linking only the path structure. The empty diamond lets the
     * TypeReference take its list type from the method's return type.
     */
    private List<StructureRoleAssocPayload> parseAssociationPayloads(String associationsJson) {
        if (associationsJson == null || associationsJson.isBlank()) return List.of();
        try {
            return objectMapper.readValue(associationsJson, new TypeReference<>() {});
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Same lenient parsing as parseAssociationPayloads, typed to department entries; a parse error
     * clears the user's departments in the caller rather than failing the save.
     */
    private List<StructureDepartementAssocPayload> parseDepartementPayloads(String associationsJson) {
        if (associationsJson == null || associationsJson.isBlank()) return List.of();
        try {
            return objectMapper.readValue(associationsJson, new TypeReference<>() {});
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Offers as home pages only role keys whose name ends in _VIEW and that have a non-blank page,
     * skipping DEFAULT and keeping enum order. Example: a key named X_VIEW with a blank page is
     * left out.
     */
    private List<HomePageOption> buildHomePageOptions() {
        List<HomePageOption> out = new ArrayList<>();
        for (RoleKey key : RoleKey.values()) {
            if (key == RoleKey.DEFAULT) continue;
            if (!key.getName().endsWith("_VIEW")) continue;
            if (key.getPage() == null || key.getPage().isBlank()) continue;
            out.add(new HomePageOption(key.getName(), key.getDescription(), key.getPage(), key.getModule()));
        }
        return out;
    }

    /**
     * Groups every key except DEFAULT by module in first-seen order; keys with a null or blank
     * module are put under autres.
     */
    private Map<String, List<RoleKeyOption>> buildRoleModules() {
        Map<String, List<RoleKeyOption>> modules = new LinkedHashMap<>();
        for (RoleKey key : RoleKey.values()) {
            if (key == RoleKey.DEFAULT) continue;
            String module = (key.getModule() == null || key.getModule().isBlank()) ? "autres" : key.getModule();
            modules.computeIfAbsent(module, k -> new ArrayList<>())
                    .add(new RoleKeyOption(key.getName(), key.getDescription(), key.getPage(), module));
        }
        return modules;
    }

    /**
     * Record component names become the JSON property names that Jackson reads from and writes to
     * the forms, so renaming a component changes the format the page must send.
     */
    public record StructureRoleAssocPayload(String structureId, String roleId) {}
    public record StructureDepartementAssocPayload(String structureId, String structureName, String departementId, String departementName) {}
    public record HomePageOption(String key, String label, String route, String module) {}
    public record RoleKeyOption(String key, String label, String route, String module) {}

    /**
     * Falls back to an empty JSON array on any serialisation error so the detail page still
     * renders.
     */
    private String toJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (Exception ignored) {
            return "[]";
        }
    }

    /**
     * Builds a ticket from the form, creates it as the current admin, then attaches uploaded
     * files; success redirects to the new ticket, and any failure returns to the structure's open
     * tickets with the modal reopened. Enum fields use valueOf, so a value that is not an exact
     * constant name throws IllegalArgumentException and takes that error path. Flash keys here are
     * adminMsgOk and adminMsgErr, not msg and error.
     */
    @PostMapping("/{structureId}/tickets")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_SUPPORT_CREATE')")
    public String createTicket(
            @PathVariable String structureId,
            @RequestParam String reportedByUserId,
            @RequestParam String subject,
            @RequestParam(required = false) String description,
            @RequestParam String category,
            @RequestParam String subcategory,
            @RequestParam String priority,
            @RequestParam String interventionType,
            @RequestParam(required = false) String softwareVersion,
            @RequestParam(required = false) String workstation,
            @RequestParam(required = false) String problemOccurredAt,
            @RequestParam(value = "media", required = false) MultipartFile[] media,
            RedirectAttributes ra) {
        try {
            SupportTicket draft = new SupportTicket();
            draft.setStructureId(structureId);
            draft.setReportedByUserId(reportedByUserId);
            draft.setSubject(subject);
            draft.setDescription(description);
            draft.setCategory(TicketCategory.valueOf(category));
            draft.setSubcategory(TicketSubcategory.valueOf(subcategory));
            draft.setPriority(TicketPriority.valueOf(priority));
            draft.setInterventionType(TicketInterventionType.valueOf(interventionType));
            draft.setSoftwareVersion(blankToNull(softwareVersion));
            draft.setWorkstation(blankToNull(workstation));
            // The value must parse as an ISO date-time with a zone offset; anything else is
            // dropped and the ticket is saved without it.
            if (problemOccurredAt != null && !problemOccurredAt.isBlank()) {
                try {
                    draft.setProblemOccurredAt(OffsetDateTime.parse(problemOccurredAt));
                } catch (DateTimeParseException ignored) {}
            }
            // currentAdminIdOrThrow is evaluated before create runs, so when no admin id is
            // resolved nothing is saved and the error redirect follows.
            SupportTicket saved = supportTicketService.create(draft, AdminSecurityUtils.currentAdminIdOrThrow());
            // Attachments go on after the ticket exists since they need its id; if this throws,
            // the ticket stays saved while the admin sees the error redirect.
            supportTicketAttachmentService.addToTicket(saved.getId(), media);
            ra.addFlashAttribute("adminMsgOk", "Ticket " + saved.getTicketNumber() + " créé.");
            return "redirect:/admin/tickets/" + saved.getId();
        } catch (Exception e) {
            ra.addFlashAttribute("adminMsgErr", e.getMessage());
            return "redirect:/admin/structures/" + structureId + "?tab=tickets&ticketSubTab=open&openTicket=true";
        }
    }

    /**
     * Trims kept values, e.g. "  v2 " becomes "v2", and turns null or blank into null.
     */
    private static String blankToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    /**
     * JSON endpoint that finds the subscription linked to the structure and renews it with the
     * given months and limits: 12 months, 1 structure and 5 users by default, amount optional. A
     * missing subscription gives 404, IllegalArgumentException or IllegalStateException gives 400,
     * anything else 500 with a prefixed message; success returns the service result as the body.
     */
    @PostMapping("/{structureId}/renew-subscription")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_RENEW_SUBSCRIPTION')")
    @ResponseBody
    public ResponseEntity<?> renewSubscription(
            @PathVariable String structureId,
            @RequestParam(defaultValue = "12") int months,
            @RequestParam(name = "maxStructures", defaultValue = "1") int maxStructures,
            @RequestParam(name = "maxUsers", defaultValue = "5") int maxUsers,
            @RequestParam(required = false) Double amountPaid) {
        try {
            Abonnement abonnement = abonnementService.getAbonnementByStructureId(structureId)
                    .orElseThrow(() -> new EntityNotFoundException("Aucun abonnement lié à cette structure."));
            AdminRenewSubscriptionResult result =
                    abonnementService.renewSubscriptionForAdmin(abonnement.getId(),
                            new AdminRenewSubscriptionParams(
                                    months, maxStructures, maxUsers, amountPaid));
            return ResponseEntity.ok(result);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", e.getMessage()));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Map.of("error", e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Échec du renouvellement : " + e.getMessage()));
        }
    }

    /**
     * Same lookup and status mapping as renewSubscription, but removes months, 1 by default,
     * through the service.
     */
    @PostMapping("/{structureId}/subtract-subscription")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_RENEW_SUBSCRIPTION')")
    @ResponseBody
    public ResponseEntity<?> subtractSubscription(
            @PathVariable String structureId,
            @RequestParam(defaultValue = "1") int months) {
        try {
            Abonnement abonnement = abonnementService.getAbonnementByStructureId(structureId)
                    .orElseThrow(() -> new EntityNotFoundException("Aucun abonnement lié à cette structure."));
            AdminRenewSubscriptionResult result =
                    abonnementService.subtractSubscriptionMonthsForAdmin(abonnement.getId(), months);
            return ResponseEntity.ok(result);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", e.getMessage()));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Map.of("error", e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Échec de la réduction : " + e.getMessage()));
        }
    }

    /**
     * Deletes the structure and its related data through the purge service, which is given the
     * confirmation string as posted; the controller only maps the outcome to a success message or
     * a 404, 400 or 500 JSON error.
     */
    @PostMapping("/{structureId}/purge")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_PURGE_STRUCTURE')")
    @ResponseBody
    public ResponseEntity<?> purgeStructure(
            @PathVariable String structureId,
            @RequestParam("confirmation") String confirmation) {
        try {
            adminTenantPurgeService.purgeStructureCascade(structureId, confirmation);
            return ResponseEntity.ok(Map.of("message", "Structure et données associées supprimées."));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", e.getMessage()));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Map.of("error", e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Échec de la suppression : " + e.getMessage()));
        }
    }
}
