/*
 * Serves the admin payments screens: a filtered, sorted and paged list with stats and chart data,
 * a file export of the same selection, a detail page, and three POST actions on one payment. The
 * list and export handlers share the same steps. resolveRange turns the period parameter into a
 * date window, buildFilter packs that window with the request filters, and AdminListSortHelper
 * turns sort and dir into a Sort, so an export matches what the list showed. The POST actions call
 * AdminPaymentActionService under the current admin's name, report the outcome as a flash message
 * and redirect to the detail page.
 */
package com.pelralio.suite.store.admin.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.admin.dto.AdminDashboardPeriod;
import com.pelralio.suite.store.admin.dto.AdminDateRange;
import com.pelralio.suite.store.admin.dto.AdminPaymentListRow;
import com.pelralio.suite.store.admin.dto.AdminSeriesBucket;
import com.pelralio.suite.store.admin.service.AdminDateRangeResolver;
import com.pelralio.suite.store.admin.service.AdminExportService;
import com.pelralio.suite.store.admin.service.AdminPaymentActionService;
import com.pelralio.suite.store.admin.service.AdminPaymentListService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.enums.PaymentMethod;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.repositories.PaymentHistoryRepository;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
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
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The read endpoints (list, export, detail) need ADMIN_SUPER or ADMIN_VIEW_PAYMENTS, while the
 * three state-changing POST actions need ADMIN_SUPER or ADMIN_MANAGE_PAYMENTS instead.
 */
@Controller
@RequestMapping("/admin/payments")
public class AdminPaymentsController {

    /**
     * Upper bound on the rows handed to loadAllForExport, so an export of a wide filter is capped
     * at ten thousand rows rather than paged.
     */
    private static final int EXPORT_MAX = 10_000;

    private final AdminPaymentListService adminPaymentListService;
    private final AdminPaymentActionService adminPaymentActionService;
    private final AdminExportService adminExportService;
    private final PaymentHistoryRepository paymentHistoryRepository;
    /**
     * Used only to turn the analytics object into a JSON string for the list template; a
     * serialisation failure propagates out of list as JsonProcessingException.
     */
    private final ObjectMapper objectMapper;

    public AdminPaymentsController(
            AdminPaymentListService adminPaymentListService,
            AdminPaymentActionService adminPaymentActionService,
            AdminExportService adminExportService,
            PaymentHistoryRepository paymentHistoryRepository,
            ObjectMapper objectMapper) {
        this.adminPaymentListService = adminPaymentListService;
        this.adminPaymentActionService = adminPaymentActionService;
        this.adminExportService = adminExportService;
        this.paymentHistoryRepository = paymentHistoryRepository;
        this.objectMapper = objectMapper;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_PAYMENTS')")
    public String list(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "24") int size,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) String filterStatus,
            @RequestParam(required = false) String filterMethod,
            @RequestParam(required = false) String filterMode,
            @RequestParam(required = false) String filterCountry,
            @RequestParam(required = false) String filterVille,
            @RequestParam(required = false) Boolean promoOnly,
            @RequestParam(required = false) String period,
            @RequestParam(required = false) String sort,
            @RequestParam(required = false) String dir,
            Model model) throws JsonProcessingException {
        // A null or blank period falls back to the rolling 30-day window, so the list is always
        // bounded in time.
        AdminDateRange range = resolveRange(period);
        AdminPaymentListService.PaymentListFilter filter = buildFilter(
                q, filterStatus, filterMethod, filterMode, filterCountry, filterVille, promoOnly, range);

        // Picks the sort column from the PAYMENT_HISTORY set, passing paymentDate as the fallback,
        // and the default direction depends on that column. With no sort and no dir the list is
        // newest first (paymentDate DESC), while sort=amount without dir gives ascending order.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.PAYMENT_HISTORY, "paymentDate");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("paymentDate") ? Sort.Direction.DESC : Sort.Direction.ASC);
        Pageable pg = AdminListSortHelper.pageable(page, size,
                AdminListSortHelper.singleSort(sortCol, sortDir));

        // Page rows, stats and analytics are each loaded from the same filter, so the cards and
        // chart describe the whole filtered set and not only the current page.
        Page<AdminPaymentListRow> data = adminPaymentListService.loadPage(filter, pg);
        model.addAttribute("page", data);
        model.addAttribute("stats", adminPaymentListService.loadStats(filter));
        model.addAttribute("analyticsJson", objectMapper.writeValueAsString(adminPaymentListService.loadAnalytics(filter)));
        // Filters are echoed back with null turned into empty strings so the form fields re-render
        // with the values the user submitted.
        model.addAttribute("q", q != null ? q : "");
        model.addAttribute("filterStatus", filterStatus != null ? filterStatus : "");
        model.addAttribute("filterMethod", filterMethod != null ? filterMethod : "");
        model.addAttribute("filterMode", filterMode != null ? filterMode : "");
        model.addAttribute("filterCountry", filterCountry != null ? filterCountry : "");
        model.addAttribute("filterVille", filterVille != null ? filterVille : "");
        model.addAttribute("promoOnly", Boolean.TRUE.equals(promoOnly));
        // Echoes the same default that resolveRange applies, so the period selector shows
        // last_30_days when none was sent; the echoed value is the raw parameter, not the trimmed
        // one.
        model.addAttribute("period", period != null && !period.isBlank() ? period : "last_30_days");
        model.addAttribute("periodOptions", AdminDashboardPeriod.values());
        model.addAttribute("dateRange", range);
        model.addAttribute("countryOptions", adminPaymentListService.findDistinctCountries());
        // Town options are narrowed by the selected country, so picking a country changes this
        // list on the next request.
        model.addAttribute("villeOptions", adminPaymentListService.findDistinctVilles(filterCountry));
        model.addAttribute("paymentMethods", PaymentMethod.values());
        model.addAttribute("sortCol", sortCol);
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
        return "admin/payments/list";
    }

    @GetMapping("/export")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_PAYMENTS')")
    public ResponseEntity<byte[]> export(
            @RequestParam(defaultValue = "csv") String format,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) String filterStatus,
            @RequestParam(required = false) String filterMethod,
            @RequestParam(required = false) String filterMode,
            @RequestParam(required = false) String filterCountry,
            @RequestParam(required = false) String filterVille,
            @RequestParam(required = false) Boolean promoOnly,
            @RequestParam(required = false) String period,
            @RequestParam(required = false) String sort,
            @RequestParam(required = false) String dir) {
        // Rebuilds the filter and sort exactly as list does, so the file holds the rows the admin
        // was looking at, in the same order, without paging.
        AdminDateRange range = resolveRange(period);
        AdminPaymentListService.PaymentListFilter filter = buildFilter(
                q, filterStatus, filterMethod, filterMode, filterCountry, filterVille, promoOnly, range);
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.PAYMENT_HISTORY, "paymentDate");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("paymentDate") ? Sort.Direction.DESC : Sort.Direction.ASC);
        Sort s = AdminListSortHelper.singleSort(sortCol, sortDir);
        List<AdminPaymentListRow> rows = adminPaymentListService.loadAllForExport(filter, s, EXPORT_MAX);
        // Fifteen headers, matching position by position the fifteen cells built for each row
        // below; adding or reordering a column means changing both lists together.
        List<String> headers = List.of(
                "Date", "Référence", "Montant", "Remise", "Ristourne", "Code promo",
                "Méthode", "Statut", "Pays", "Ville", "Mode",
                "Email", "Téléphone", "Licence", "Abonnement");
        List<List<String>> data = new ArrayList<>();
        for (AdminPaymentListRow r : rows) {
            // List.of rejects null elements, so every optional column falls back to ""
            data.add(List.of(
                    r.paymentAt() != null ? r.paymentAt().toString() : "",
                    r.transactionReference() != null ? r.transactionReference() : "",
                    String.valueOf(r.amount()),
                    String.valueOf(r.discountAmount()),
                    String.valueOf(r.restourneAmount()),
                    r.promoCode() != null ? r.promoCode() : "",
                    r.paymentMethod() != null ? r.paymentMethod().name() : "",
                    r.paymentStatus() != null ? r.paymentStatus().getLabel() : "",
                    r.countryCode() != null ? r.countryCode() : "",
                    r.ville() != null ? r.ville() : "",
                    r.subscriptionMode() != null ? r.subscriptionMode().name() : "",
                    r.customerEmail() != null ? r.customerEmail() : "",
                    r.customerPhone() != null ? r.customerPhone() : "",
                    r.licenceKey() != null ? r.licenceKey() : "",
                    r.abonnementId() != null ? r.abonnementId() : ""));
        }
        // The format parameter (csv by default) and the base name paiements are passed to the
        // export service, which builds the response bytes.
        return adminExportService.download("paiements", format, headers, data);
    }

    @GetMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_PAYMENTS')")
    public String detail(@PathVariable String id, Model model) {
        // A payment whose deleteAt is set is treated as absent, so soft-deleted records give the
        // same not-found error as unknown ids.
        PaymentHistory ph = paymentHistoryRepository.findById(id)
                .filter(p -> p.getDeleteAt() == null)
                .orElseThrow(() -> new EntityNotFoundException("Paiement introuvable"));
        // The entity and the flattened list row both go into the model; the row is fetched
        // separately by id after the existence check above.
        AdminPaymentListRow row = adminPaymentListService.findRowById(id);
        model.addAttribute("payment", ph);
        model.addAttribute("row", row);
        return "admin/payments/detail";
    }

    @PostMapping("/{id}/recheck-status")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_PAYMENTS')")
    public String recheckStatus(@PathVariable String id, RedirectAttributes ra) {
        try {
            // Resolving the admin name inside the try means a missing authenticated user also ends
            // as a flash error and a redirect, not an error page.
            String admin = AdminSecurityUtils.currentUsernameOrThrow();
            PaymentHistory ph = adminPaymentActionService.recheckStatus(id, admin);
            // The message shows the status label of the entity as returned after the recheck.
            ra.addFlashAttribute("adminMsgOk", "Statut revérifié : " + ph.getPaymentStatus().getLabel());
        } catch (Exception e) {
            // Any exception's message is shown to the admin as is, and the redirect back to the
            // detail page happens in every case, giving a post-redirect-get flow.
            ra.addFlashAttribute("adminMsgErr", e.getMessage());
        }
        return "redirect:/admin/payments/" + id;
    }

    @PostMapping("/{id}/confirm-activate")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_PAYMENTS')")
    public String confirmActivate(@PathVariable String id, RedirectAttributes ra) {
        try {
            String admin = AdminSecurityUtils.currentUsernameOrThrow();
            adminPaymentActionService.confirmAndActivate(id, admin);
            // Only reports that confirmation was started; the resulting state is seen on the
            // reloaded detail page.
            ra.addFlashAttribute("adminMsgOk", "Confirmation / activation lancée.");
        } catch (Exception e) {
            ra.addFlashAttribute("adminMsgErr", e.getMessage());
        }
        return "redirect:/admin/payments/" + id;
    }

    @PostMapping("/{id}/force-succeeded")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_PAYMENTS')")
    public String forceSucceeded(@PathVariable String id, RedirectAttributes ra) {
        try {
            String admin = AdminSecurityUtils.currentUsernameOrThrow();
            // Unlike the other actions, failure here can arrive as a non-2xx response instead of
            // an exception, so both paths end in a flash error.
            var response = adminPaymentActionService.forceSucceededAndActivate(id, admin);
            if (response.getStatusCode().is2xxSuccessful()) {
                ra.addFlashAttribute("adminMsgOk",
                        "Paiement forcé en réussi : structure et abonnement créés / activés.");
            } else {
                Object body = response.getBody();
                // A ReponseError body supplies the message, and any other body gives a generic
                // text with the status; for example a 409 response yields "Échec du forçage (HTTP
                // 409).".
                String msg = body instanceof ReponseError err ? err.getMessage()
                        : "Échec du forçage (HTTP " + response.getStatusCode().value() + ").";
                ra.addFlashAttribute("adminMsgErr", msg);
            }
        } catch (Exception e) {
            ra.addFlashAttribute("adminMsgErr", e.getMessage());
        }
        return "redirect:/admin/payments/" + id;
    }

    private static AdminPaymentListService.PaymentListFilter buildFilter(
            String q, String filterStatus, String filterMethod, String filterMode,
            String filterCountry, String filterVille, Boolean promoOnly, AdminDateRange range) {
        // A null promoOnly becomes false, and the range gives an inclusive start and an exclusive
        // end, so a payment at exactly the end instant is left out.
        return new AdminPaymentListService.PaymentListFilter(
                q, filterStatus, filterMethod, filterMode, filterCountry, filterVille,
                Boolean.TRUE.equals(promoOnly), range.startInclusive(), range.endExclusive());
    }

    private static AdminDateRange resolveRange(String period) {
        // The period is trimmed and compared without regard to case, so " LAST_30_DAYS " also
        // selects the rolling window.
        String p = period != null && !period.isBlank() ? period.trim() : "last_30_days";
        // Default: rolling 30-day window ending now (UTC), bucketed by day
        if ("last_30_days".equalsIgnoreCase(p)) {
            OffsetDateTime end = OffsetDateTime.now(ZoneOffset.UTC);
            // Start is exactly thirty days before the current UTC instant, so a request at 15:00
            // covers 15:00 thirty days ago up to now.
            OffsetDateTime start = end.minusDays(30);
            return new AdminDateRange(
                    AdminDashboardPeriod.THIS_MONTH,
                    "30 derniers jours",
                    start,
                    end,
                    AdminSeriesBucket.DAY);
        }
        // Every other value is mapped through AdminDashboardPeriod.fromParam and resolved by the
        // shared resolver used for the other admin periods.
        AdminDashboardPeriod dashPeriod = AdminDashboardPeriod.fromParam(p);
        return AdminDateRangeResolver.resolve(dashPeriod);
    }
}
