/*
 * Serves the admin pages and endpoints for subscriptions: a filtered, sorted and paged list with
 * stats and chart data, a file export, a detail page, and POST actions that change modules or the
 * local partner, shift the expiry, regenerate the licence, or purge the subscription with its
 * data. The list and the export read the same filter and sort parameters and resolve the sort the
 * same way. The activate action rebuilds most of them into its redirect. HTML actions report their
 * outcome through the flash attributes adminMsgOk or adminMsgErr and then redirect. The renew,
 * subtract and purge endpoints answer JSON, with an HTTP status picked from the exception type.
 */
package com.pelralio.suite.store.admin.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.admin.config.AdminStructureActivityProperties;
import com.pelralio.suite.store.admin.dto.AdminAbonnementListRow;
import com.pelralio.suite.store.admin.dto.AdminNavLink;
import com.pelralio.suite.store.admin.dto.AdminRenewSubscriptionParams;
import com.pelralio.suite.store.admin.dto.AdminRenewSubscriptionResult;
import com.pelralio.suite.store.admin.service.AdminAbonnementListService;
import com.pelralio.suite.store.admin.service.AdminAbonnementPartnerService;
import com.pelralio.suite.store.admin.service.AdminAbonnementStatsService;
import com.pelralio.suite.store.admin.service.AdminBizDetailService;
import com.pelralio.suite.store.admin.service.AdminExportService;
import com.pelralio.suite.store.admin.service.AdminTenantPurgeService;
import com.pelralio.suite.store.admin.service.AdminTicketContextService;
import com.pelralio.suite.store.admin.service.AdminTicketListService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.enums.AppKey;
import com.pelralio.suite.store.services.AbonnementService;

import jakarta.persistence.EntityNotFoundException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Administration des abonnements (liste, export, détail, purge en cascade).
 */
@Controller
@RequestMapping("/admin/abonnements")
public class AdminBizAbonnementsController {

    /**
     * Every collaborator is final and set only by the single constructor, so Spring injects all
     * eleven at startup. The stats service feeds both the counters and the analytics data. The
     * ObjectMapper only turns that analytics data into a JSON string for the page.
     */
    private final AdminAbonnementListService adminAbonnementListService;
    private final AdminAbonnementStatsService adminAbonnementStatsService;
    private final AdminAbonnementPartnerService adminAbonnementPartnerService;
    private final AdminExportService            adminExportService;
    private final AdminBizDetailService adminBizDetailService;
    private final AbonnementService abonnementService;
    private final AdminStructureActivityProperties structureActivityProperties;
    private final AdminTenantPurgeService adminTenantPurgeService;
    private final AdminTicketContextService adminTicketContextService;
    private final AdminTicketListService adminTicketListService;
    private final ObjectMapper                    objectMapper;

    public AdminBizAbonnementsController(AdminAbonnementListService adminAbonnementListService,
                                         AdminAbonnementStatsService adminAbonnementStatsService,
                                         AdminAbonnementPartnerService adminAbonnementPartnerService,
                                         AdminExportService adminExportService,
                                         AdminBizDetailService adminBizDetailService,
                                         AbonnementService abonnementService,
                                         AdminStructureActivityProperties structureActivityProperties,
                                         AdminTenantPurgeService adminTenantPurgeService,
                                         AdminTicketContextService adminTicketContextService,
                                         AdminTicketListService adminTicketListService,
                                         ObjectMapper                             objectMapper) {
        this.adminAbonnementListService     = adminAbonnementListService;
        this.adminAbonnementStatsService    = adminAbonnementStatsService;
        this.adminAbonnementPartnerService  = adminAbonnementPartnerService;
        this.adminExportService             = adminExportService;
        this.adminBizDetailService          = adminBizDetailService;
        this.abonnementService              = abonnementService;
        this.structureActivityProperties    = structureActivityProperties;
        this.adminTenantPurgeService        = adminTenantPurgeService;
        this.adminTicketContextService      = adminTicketContextService;
        this.adminTicketListService         = adminTicketListService;
        this.objectMapper                   = objectMapper;
    }

    /**
     * Filter values go unchanged to three service calls (page, stats, analytics), so the table,
     * the counters and the charts all describe the same filtered set. They are then echoed back so
     * the template can refill its form.
     */
    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SUBSCRIPTIONS')")
    public String list(@RequestParam(defaultValue = "0") int page,
                       @RequestParam(defaultValue = "24") int size,
                       @RequestParam(required = false) String q,
                       @RequestParam(required = false) String filterStatus,
                       @RequestParam(required = false) String filterMode,
                       @RequestParam(required = false) Boolean staleStruct72h,
                       @RequestParam(required = false) String filterPartner,
                       @RequestParam(required = false) String sort,
                       @RequestParam(required = false) String dir,
                       Model model) throws JsonProcessingException {
        // createAt is passed as the fallback column. The direction fallback below depends on
        // whether the column that comes back is exactly createAt.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.ABONNEMENT_ADMIN, "createAt");
        // When the resolved column is createAt, DESC is given as the fallback direction, so newest
        // come first. For any other column the fallback is ASC. Whatever dir says is handled by
        // parseDirection.
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir, sortCol.equals("createAt") ? Sort.Direction.DESC : Sort.Direction.ASC);
        Pageable pg    = AdminListSortHelper.pageable(page, size, AdminListSortHelper.singleSort(sortCol, sortDir));
        Page<AdminAbonnementListRow> data = adminAbonnementListService.loadPage(pg, q, filterStatus, filterMode, staleStruct72h, filterPartner);
        model.addAttribute("page",  data);
        model.addAttribute("stats", adminAbonnementStatsService.loadStats(q, filterStatus, filterMode, staleStruct72h, filterPartner));
        // writeValueAsString can throw JsonProcessingException, which is why list declares it. The
        // template receives ready-made JSON text instead of an object graph.
        model.addAttribute("analyticsJson",
                objectMapper.writeValueAsString(adminAbonnementStatsService.loadAnalytics(q, filterStatus, filterMode, staleStruct72h, filterPartner)));
        // Null filters become empty strings so the template can print them into inputs without
        // null checks. The services still received the raw nulls above.
        model.addAttribute("q",            q            != null ? q            : "");
        model.addAttribute("filterStatus", filterStatus != null ? filterStatus : "");
        model.addAttribute("filterMode",   filterMode   != null ? filterMode   : "");
        model.addAttribute("filterPartner",  filterPartner  != null ? filterPartner  : "");
        model.addAttribute("partnerFilterOptions", adminAbonnementPartnerService.listPartnerFilterOptions());
        // staleStruct72h is a nullable Boolean. Boolean.TRUE.equals turns both null and false into
        // false without unboxing a null.
        model.addAttribute("staleStruct72h", Boolean.TRUE.equals(staleStruct72h));
        // Exposes the configured hour threshold next to the flag, so the page can show the value
        // actually in use rather than the 72 in the parameter name.
        model.addAttribute("staleStructureHours", structureActivityProperties.getOnlineThresholdHours());
        model.addAttribute("sortCol", sortCol);
        // Sort.Direction names are upper case (ASC, DESC). They are lowered here to match the
        // asc/desc form the dir parameter is read in.
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
        return "admin/biz/abonnements";
    }

    /**
     * Uses the same filters and sort resolution as list but no paging, so the file holds every
     * matching row. The format string is passed through to download, with csv as the default.
     */
    @GetMapping("/export")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SUBSCRIPTIONS')")
    public ResponseEntity<byte[]> export(@RequestParam(defaultValue = "csv") String format,
                                          @RequestParam(required = false) String q,
                                          @RequestParam(required = false) String filterStatus,
                                          @RequestParam(required = false) String filterMode,
                                          @RequestParam(required = false) Boolean staleStruct72h,
                                          @RequestParam(required = false) String filterPartner,
                                          @RequestParam(required = false) String sort,
                                          @RequestParam(required = false) String dir) {
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.ABONNEMENT_ADMIN, "createAt");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir, sortCol.equals("createAt") ? Sort.Direction.DESC : Sort.Direction.ASC);
        // Page 0 of size 1 only serves to carry the resolved Sort into loadAllForExport. The row
        // limit of this Pageable is not what bounds the export.
        Pageable sortPg = AdminListSortHelper.pageable(0, 1, AdminListSortHelper.singleSort(sortCol, sortDir));
        List<AdminAbonnementListRow> rows = adminAbonnementListService.loadAllForExport(sortPg, q, filterStatus, filterMode, staleStruct72h, filterPartner);
        // Column order here must match the order of the ten cells built for each row below. Adding
        // or moving a column means changing both lists together.
        List<String> headers = List.of("ID", "Licence", "Api objet", "Mode", "Créé le", "Expire le",
                "Structure principale", "Structures supplémentaires", "Partenaire code", "Partenaire");
        // List.of rejects null elements, so every cell relies on str and fmt returning a non-null
        // value. The subscription mode is null-checked before name() so a missing mode does not
        // throw here.
        List<List<String>> data = rows.stream().map(r -> {
            Abonnement abo = r.abonnement();
            return List.of(
                    AdminExportService.str(abo.getId()),
                    AdminExportService.str(abo.getLicenceKey()),
                    AdminExportService.str(abo.getApiObjetId()),
                    AdminExportService.str(abo.getSubscriptionMode() != null ? abo.getSubscriptionMode().name() : null),
                    AdminExportService.fmt(abo.getCreateAt()),
                    AdminExportService.fmt(abo.getExpireAt()),
                    AdminExportService.str(r.firstStructureName()),
                    AdminExportService.str(r.extraStructureCount()),
                    AdminExportService.str(r.localPartnerCode()),
                    AdminExportService.str(r.localPartnerName())
            );
        }).toList();
        return adminExportService.download("abonnements", format, headers, data);
    }

    /**
     * Loads the detail view first. If that call throws, none of the other model attributes are
     * added. Ticket rows and the return URL let the embedded ticket list send the user back to
     * this page.
     */
    @GetMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SUBSCRIPTION_DETAIL','ADMIN_MANAGE_SUBSCRIPTIONS')")
    public String detail(@PathVariable String id, Model model) {
        AdminBizDetailService.AbonnementDetailView view = adminBizDetailService.loadAbonnementDetail(id);
        Abonnement abo = view.abonnement();
        // A blank or null licence key gives the plain title. Otherwise only the last eight
        // characters are shown, and Math.max keeps substring legal for short keys. For example, a
        // 10-character key gives substring(2), so 8 characters. A 3-character key gives
        // substring(0), the whole key.
        String title = abo.getLicenceKey() != null && !abo.getLicenceKey().isBlank()
                ? "Abonnement · …" + abo.getLicenceKey().substring(Math.max(0, abo.getLicenceKey().length() - 8))
                : "Abonnement";
        model.addAttribute("detail", view);
        model.addAttribute("assignablePartners", adminAbonnementPartnerService.listAssignablePartners());
        model.addAttribute("abonnementTicketRows", adminTicketListService.listForAbonnementEmbed(id));
        model.addAttribute("abonnementTicketsReturnUrl", "/admin/abonnements/" + id);
        model.addAttribute("allAppKeys", AppKey.values());
        // A LinkedHashSet keeps the stored order and drops repeated keys. A null plugInsKeys list
        // gives an empty set, so the template can test membership for each AppKey checkbox without
        // a null check.
        Set<String> selectedPlugIns = new LinkedHashSet<>();
        if (abo.getPlugInsKeys() != null) {
            selectedPlugIns.addAll(abo.getPlugInsKeys());
        }
        model.addAttribute("selectedPlugInsKeys", selectedPlugIns);
        model.addAttribute("breadcrumb", List.of(
                new AdminNavLink("Abonnements", "/admin/abonnements"),
                new AdminNavLink(title, null)));
        return "admin/biz/abonnement-detail";
    }

    /** Met à jour les clés de modules (plugInsKeys) avec validation basique. */
    @PostMapping("/{id}/plugins")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_SUBSCRIPTIONS')")
    public String updatePlugInsKeys(@PathVariable String id,
                                    @RequestParam(name = "appKeys", required = false) List<String> appKeys,
                                    RedirectAttributes redirectAttributes) {
        // The order of the catch clauses matters: EntityNotFoundException must come before the
        // general Exception, or Java rejects the more specific clause as unreachable. Any failure
        // becomes a flash message, and the redirect to the detail page always happens.
        try {
            Abonnement abo = abonnementService.getAbonnementById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable."));

            // Raw submitted names are kept only when AppKey.fromName gives a non-null key, and the
            // key's own name() is stored, so unknown strings are silently dropped. A missing
            // appKeys parameter, such as when no box is ticked, is treated as an empty selection.
            Set<String> ordered = new LinkedHashSet<>();
            if (appKeys != null) {
                for (String raw : appKeys) {
                    AppKey key = AppKey.fromName(raw);
                    if (key != null) {
                        ordered.add(key.name());
                    }
                }
            }
            // Toujours réinjecter les deux apps socles.
            ordered.add(AppKey.TABLEAU_DE_BORD.name());
            // Set.add ignores a key already present, so a base app the user ticked keeps its
            // earlier position and is not duplicated. With nothing ticked, the saved list is
            // exactly [TABLEAU_DE_BORD, PARAMETRES].
            ordered.add(AppKey.PARAMETRES.name());

            // The set is copied into a fresh ArrayList before being stored. The whole entity is
            // then saved through updateAbonnement.
            abo.setPlugInsKeys(new ArrayList<>(ordered));
            abonnementService.updateAbonnement(abo);
            redirectAttributes.addFlashAttribute("adminMsgOk", "Applications (plugInsKeys) enregistrées.");
        } catch (EntityNotFoundException e) {
            redirectAttributes.addFlashAttribute("adminMsgErr", "Abonnement introuvable.");
        } catch (Exception e) {
            redirectAttributes.addFlashAttribute("adminMsgErr", "Échec de l’enregistrement des apps : " + e.getMessage());
        }
        return "redirect:/admin/abonnements/" + id;
    }

    @PostMapping("/{id}/local-partner")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_LOCAL_PARTNERS','ADMIN_MANAGE_SUBSCRIPTIONS')")
    public String assignLocalPartner(@PathVariable String id,
                                     @RequestParam(name = "localPartnerId", required = false) String localPartnerId,
                                     RedirectAttributes redirectAttributes) {
        // The service receives the partner id as sent, including null or blank. The controller
        // only uses that same test to choose between the 'assigned' and 'removed' wording.
        try {
            adminAbonnementPartnerService.assignLocalPartner(id, localPartnerId);
            redirectAttributes.addFlashAttribute("adminMsgOk",
                    localPartnerId != null && !localPartnerId.isBlank()
                            ? "Partenaire attribué à l’abonnement."
                            : "Partenaire retiré de l’abonnement.");
        } catch (EntityNotFoundException e) {
            redirectAttributes.addFlashAttribute("adminMsgErr", "Abonnement introuvable.");
        } catch (IllegalArgumentException e) {
            // The text of an IllegalArgumentException is shown to the admin as is. Other failures
            // get a prefixed message.
            redirectAttributes.addFlashAttribute("adminMsgErr", e.getMessage());
        } catch (Exception e) {
            redirectAttributes.addFlashAttribute("adminMsgErr", "Échec de l’attribution partenaire : " + e.getMessage());
        }
        return "redirect:/admin/abonnements/" + id;
    }

    /** Prolonge l'abonnement ({@code expireAt} +N mois). */
    @PostMapping("/{id}/renew-subscription")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_RENEW_SUBSCRIPTION')")
    @ResponseBody
    public ResponseEntity<?> renewSubscription(@PathVariable String id,
                                                @RequestParam(defaultValue = "12") int months,
                                                @RequestParam(name = "maxStructures", defaultValue = "1") int maxStructures,
                                                @RequestParam(name = "maxUsers", defaultValue = "5") int maxUsers,
                                                @RequestParam(required = false) Double amountPaid) {
        // Defaults apply per missing parameter: 12 months, 1 structure and 5 users. amountPaid
        // stays null when absent. All four go to the service in one params record.
        try {
            AdminRenewSubscriptionResult result = abonnementService.renewSubscriptionForAdmin(
                    id,
                    new AdminRenewSubscriptionParams(months, maxStructures, maxUsers, amountPaid));
            return ResponseEntity.ok(result);
        } catch (EntityNotFoundException e) {
            // The mapping is the same in all three JSON endpoints: not found gives 404,
            // IllegalArgumentException or IllegalStateException gives 400, and anything else gives
            // 500. Each error body has one error key.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", e.getMessage()));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Map.of("error", e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Échec du renouvellement : " + e.getMessage()));
        }
    }

    /** Réduit la durée de l'abonnement de N mois. */
    @PostMapping("/{id}/subtract-subscription")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_RENEW_SUBSCRIPTION')")
    @ResponseBody
    public ResponseEntity<?> subtractSubscription(@PathVariable String id,
                                                   @RequestParam(defaultValue = "1") int months) {
        // Without a months parameter, one month is taken off. Checking the value is left to
        // subtractSubscriptionMonthsForAdmin, whose argument or state exceptions come back as 400.
        try {
            AdminRenewSubscriptionResult result =
                    abonnementService.subtractSubscriptionMonthsForAdmin(id, months);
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

    @PostMapping("/{id}/activate")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_ACTIVATE_SUBSCRIPTION_LICENCE')")
    public String activateLicence(@PathVariable String id,
                                  @RequestParam(defaultValue = "12") int months,
                                  @RequestParam(required = false) String q,
                                  @RequestParam(required = false) Integer page,
                                  @RequestParam(required = false) Integer size,
                                  @RequestParam(required = false) String filterStatus,
                                  @RequestParam(required = false) String filterMode,
                                  @RequestParam(required = false) Boolean staleStruct72h,
                                  @RequestParam(required = false) String sort,
                                  @RequestParam(required = false) String dir,
                                  RedirectAttributes redirectAttributes) {
        // The success message echoes months exactly as requested, since the controller does not
        // read back the new expiry.
        try {
            abonnementService.renewSubscriptionLicenceForAdmin(id, months);
            redirectAttributes.addFlashAttribute("adminMsgOk",
                    "Licence régénérée et validité mise à jour (+" + months + " mois à partir de la date de référence calculée).");
        } catch (EntityNotFoundException e) {
            redirectAttributes.addFlashAttribute("adminMsgErr", "Abonnement introuvable.");
        } catch (IllegalArgumentException | IllegalStateException e) {
            redirectAttributes.addFlashAttribute("adminMsgErr", e.getMessage());
        } catch (Exception e) {
            redirectAttributes.addFlashAttribute("adminMsgErr", "Échec de l’activation : " + e.getMessage());
        }
        // Rebuilds the list URL from the filters the form sent back, so the admin returns to the
        // same page and order. Text values are added only when non-blank and are trimmed, page and
        // size only when present, and staleStruct72h only when true. For example, q set to "  abc
        // " with page 2 gives /admin/abonnements?q=abc&page=2.
        UriComponentsBuilder ub = UriComponentsBuilder.fromPath("/admin/abonnements");
        if (q != null && !q.isBlank()) {
            ub.queryParam("q", q.trim());
        }
        if (page != null) {
            ub.queryParam("page", page);
        }
        if (size != null) {
            ub.queryParam("size", size);
        }
        if (filterStatus != null && !filterStatus.isBlank()) {
            ub.queryParam("filterStatus", filterStatus.trim());
        }
        if (filterMode != null && !filterMode.isBlank()) {
            ub.queryParam("filterMode", filterMode.trim());
        }
        if (Boolean.TRUE.equals(staleStruct72h)) {
            ub.queryParam("staleStruct72h", true);
        }
        if (sort != null && !sort.isBlank()) {
            ub.queryParam("sort", sort.trim());
        }
        if (dir != null && !dir.isBlank()) {
            ub.queryParam("dir", dir.trim());
        }
        // encode() percent-encodes the query values, so spaces or accented letters in q survive
        // the redirect.
        return "redirect:" + ub.encode().build().toUriString();
    }

    /**
     * Purge complète de l'abonnement : suppression en cascade des données
     * tenant + de l'abonnement lui-même.
     *
     * <p>Exige un code de confirmation. Retourne <code>200 OK</code> avec un
     * message JSON en cas de succès, sinon <code>400</code>/<code>404</code>/<code>500</code>.</p>
     */
    @PostMapping("/{abonnementId}/purge")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_PURGE_SUBSCRIPTION')")
    @ResponseBody
    public ResponseEntity<?> purgeAbonnement(@PathVariable String abonnementId,
                                              @RequestParam("confirmation") String confirmation) {
        // The confirmation parameter is required, so Spring rejects a request without it before
        // this method runs. Whether the code matches is decided inside purgeAbonnementCascade, and
        // its argument or state exceptions come back as 400.
        try {
            adminTenantPurgeService.purgeAbonnementCascade(abonnementId, confirmation);
            return ResponseEntity.ok(Map.of("message", "Abonnement et données associées supprimés."));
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
