/*
 * Serves the partner's own portal pages under /admin/partner: a dashboard, paged lists of clients,
 * payments, commissions and promo codes, and two POST actions that create or cancel a commission
 * withdrawal request. Every handler first obtains the partner id from PartnerScopeHelper and
 * passes it to each service or repository call it makes. The list handlers follow one pattern:
 * pick the sort column from AdminListSortHelper, choose a default direction, build a Pageable,
 * load the page, and fill the model through addListModel. PartnerListPagination then rebuilds the
 * page links with the same filter and sort values. The POST actions report their outcome as a
 * flash message and redirect back to the commissions page.
 */
package com.pelralio.suite.store.admin.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.admin.dto.AdminDashboardPeriod;
import com.pelralio.suite.store.admin.dto.AdminDateRange;
import com.pelralio.suite.store.admin.dto.PartnerCommissionPageAnalytics;
import com.pelralio.suite.store.admin.dto.PartnerPortalClientRow;
import com.pelralio.suite.store.admin.dto.PartnerPortalCommissionRow;
import com.pelralio.suite.store.admin.service.AdminDateRangeResolver;
import com.pelralio.suite.store.admin.service.AdminPartnerPortalService;
import com.pelralio.suite.store.admin.service.PartnerAnalyticsService;
import com.pelralio.suite.store.admin.service.PartnerDashboardStats;
import com.pelralio.suite.store.admin.service.PartnerPortalListService;
import com.pelralio.suite.store.admin.service.PartnerWithdrawalService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.admin.support.PartnerListPagination;
import com.pelralio.suite.store.admin.support.PartnerScopeHelper;
import com.pelralio.suite.store.models.PartnerCommissionWithdrawalRequest;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.repositories.PartnerCommissionWithdrawalRequestRepository;

import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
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
 * Portail partenaire local — données restreintes au partenaire courant
 * via {@link PartnerScopeHelper}.
 */
@Controller
@RequestMapping("/admin/partner")
@RequiredArgsConstructor
public class AdminPartnerPortalController {

    /**
     * All six dependencies are final, so Lombok's RequiredArgsConstructor generates the
     * constructor that injects them.
     */
    private final AdminPartnerPortalService partnerPortalService;
    private final PartnerAnalyticsService partnerAnalyticsService;
    private final PartnerPortalListService partnerPortalListService;
    private final PartnerWithdrawalService partnerWithdrawalService;
    /**
     * Used directly only on the commissions page, to fetch the partner's recent withdrawal
     * requests.
     */
    private final PartnerCommissionWithdrawalRequestRepository withdrawalRequestRepository;
    /**
     * Turns chart data into JSON strings for the views; the JsonProcessingException it can throw
     * is declared by the two handlers that use it.
     */
    private final ObjectMapper objectMapper;

    /**
     * Any one of the four partner roles opens the dashboard. The period parameter is turned into
     * an AdminDateRange that is applied to periodFinance and series. The stats call receives only
     * the partner id.
     */
    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_PARTNER_VIEW_CLIENTS','ADMIN_PARTNER_VIEW_PAYMENTS','ADMIN_PARTNER_VIEW_COMMISSIONS','ADMIN_PARTNER_MANAGE_PROMO_CODES')")
    public String dashboard(@RequestParam(value = "period", required = false) String periodParam,
                            Model model) throws JsonProcessingException {
        // The partner id is resolved before any data is read, so every query below is scoped to
        // the current partner.
        String partnerId = PartnerScopeHelper.requirePartnerId();
        AdminDashboardPeriod period = AdminDashboardPeriod.fromParam(periodParam);
        AdminDateRange range = AdminDateRangeResolver.resolve(period);
        model.addAttribute("period", period);
        model.addAttribute("periodOptions", AdminDashboardPeriod.values());
        model.addAttribute("dateRange", range);
        model.addAttribute("stats", partnerPortalService.dashboard(partnerId));
        model.addAttribute("periodFinance", partnerAnalyticsService.loadPeriodFinance(partnerId, range));
        // The series is passed to the view as a JSON string, not as an object.
        model.addAttribute("seriesJson", objectMapper.writeValueAsString(partnerAnalyticsService.loadSeries(partnerId, range)));
        return "admin/partner/dashboard";
    }

    @GetMapping("/clients")
    @PreAuthorize("hasRole('ADMIN_PARTNER_VIEW_CLIENTS')")
    public String clients(@RequestParam(required = false) String q,
                          @RequestParam(required = false) String filterMode,
                          @RequestParam(required = false) String filterValidity,
                          @RequestParam(defaultValue = "0") int page,
                          @RequestParam(defaultValue = "20") int size,
                          @RequestParam(required = false) String sort,
                          @RequestParam(required = false) String dir,
                          Model model) {
        String partnerId = PartnerScopeHelper.requirePartnerId();
        // The column comes from sort, checked by AdminListSortHelper against its PARTNER_CLIENT
        // set, with createAt as the default.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.PARTNER_CLIENT, "createAt");
        // When dir does not supply a direction, createAt defaults to DESC (newest first) and any
        // other column to ASC. For example, sort=name with no dir gives ascending order.
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("createAt") ? Sort.Direction.DESC : Sort.Direction.ASC);
        Pageable pageable = AdminListSortHelper.pageable(page, size, AdminListSortHelper.singleSort(sortCol, sortDir));
        Page<PartnerPortalClientRow> data = partnerPortalListService.loadClients(partnerId,
                new PartnerPortalListService.ClientFilter(q, filterMode, filterValidity), pageable);
        // The nulls stand for filters this page lacks; addListModel turns them into empty strings
        // so the view gets every key.
        addListModel(model, q, filterMode, filterValidity, null, null, null, sortCol, sortDir);
        model.addAttribute("page", data);
        model.addAttribute("subscriptionModes", SubscriptionMode.values());
        // The page links repeat the current search, filters and sort, so moving between pages
        // keeps them. The direction is lowercased, for example DESC becomes "desc".
        model.addAttribute("pagination", PartnerListPagination.of(
                "/admin/partner/clients", data,
                PartnerListPagination.params(q, filterMode, filterValidity, null, null, null,
                        sortCol, sortDir.name().toLowerCase())));
        return "admin/partner/clients";
    }

    @GetMapping("/payments")
    @PreAuthorize("hasRole('ADMIN_PARTNER_VIEW_PAYMENTS')")
    public String payments(@RequestParam(required = false) String q,
                           @RequestParam(required = false) String filterStatus,
                           @RequestParam(required = false) String fromDate,
                           @RequestParam(required = false) String toDate,
                           @RequestParam(defaultValue = "0") int page,
                           @RequestParam(defaultValue = "20") int size,
                           @RequestParam(required = false) String sort,
                           @RequestParam(required = false) String dir,
                           Model model) {
        String partnerId = PartnerScopeHelper.requirePartnerId();
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.PARTNER_PAYMENT, "paymentDate");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("paymentDate") ? Sort.Direction.DESC : Sort.Direction.ASC);
        Pageable pageable = AdminListSortHelper.pageable(page, size, AdminListSortHelper.singleSort(sortCol, sortDir));
        Page<PaymentHistory> data = partnerPortalListService.loadPayments(partnerId,
                new PartnerPortalListService.PaymentFilter(q, filterStatus, parseLocalDate(fromDate), parseLocalDate(toDate)),
                pageable);
        addListModel(model, q, null, null, filterStatus, fromDate, toDate, sortCol, sortDir);
        model.addAttribute("page", data);
        model.addAttribute("pagination", PartnerListPagination.of(
                "/admin/partner/payments", data,
                PartnerListPagination.params(q, null, null, filterStatus, fromDate, toDate,
                        sortCol, sortDir.name().toLowerCase())));
        return "admin/partner/payments";
    }

    /**
     * Mixes two date ranges. The period range drives the analytics, while the list uses explicit
     * fromDate/toDate, or the period range when both are absent.
     */
    @GetMapping("/commissions")
    @PreAuthorize("hasRole('ADMIN_PARTNER_VIEW_COMMISSIONS')")
    public String commissions(@RequestParam(value = "period", required = false) String periodParam,
                              @RequestParam(required = false) String filterStatus,
                              @RequestParam(required = false) String fromDate,
                              @RequestParam(required = false) String toDate,
                              @RequestParam(defaultValue = "0") int page,
                              @RequestParam(defaultValue = "20") int size,
                              @RequestParam(required = false) String sort,
                              @RequestParam(required = false) String dir,
                              Model model) throws JsonProcessingException {
        String partnerId = PartnerScopeHelper.requirePartnerId();
        AdminDashboardPeriod period = AdminDashboardPeriod.fromParam(periodParam);
        AdminDateRange range = AdminDateRangeResolver.resolve(period);
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.PARTNER_COMMISSION, "createAt");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("createAt") ? Sort.Direction.DESC : Sort.Direction.ASC);
        Pageable pageable = AdminListSortHelper.pageable(page, size, AdminListSortHelper.singleSort(sortCol, sortDir));
        LocalDate from = parseLocalDate(fromDate);
        LocalDate to = parseLocalDate(toDate);
        // The period range fills in only when neither date is given; if just one is given, the
        // other stays null. Subtracting one nanosecond from the exclusive end gives the last
        // included day. For example, an end at midnight on the first of a month yields the last
        // day of the previous month.
        if (from == null && to == null) {
            from = range.startInclusive().toLocalDate();
            to = range.endExclusive().minusNanos(1).toLocalDate();
        }
        // These strings hold the dates actually applied, including ones taken from the period. The
        // form and the page links therefore show and keep them even though the user never typed
        // them.
        String fromDateEffective = from != null ? from.toString() : "";
        String toDateEffective = to != null ? to.toString() : "";
        Page<PartnerPortalCommissionRow> data = partnerPortalListService.loadCommissions(partnerId,
                new PartnerPortalListService.CommissionFilter(filterStatus, from, to), pageable);
        PartnerDashboardStats stats = partnerPortalService.dashboard(partnerId);
        PartnerCommissionPageAnalytics analytics =
                partnerAnalyticsService.loadCommissionPageAnalytics(partnerId, range);
        // Only the 20 most recent requests are shown, newest first, with no paging of their own.
        List<PartnerCommissionWithdrawalRequest> withdrawalHistory =
                withdrawalRequestRepository.findByLocalPartnerIdOrderByRequestedAtDesc(
                        partnerId, Pageable.ofSize(20)).getContent();
        addListModel(model, null, null, null, filterStatus, fromDateEffective, toDateEffective, sortCol, sortDir);
        model.addAttribute("page", data);
        model.addAttribute("stats", stats);
        model.addAttribute("analytics", analytics);
        model.addAttribute("period", period);
        model.addAttribute("periodOptions", AdminDashboardPeriod.values());
        model.addAttribute("dateRange", range);
        // The analytics go to the model twice, as an object and as a JSON string.
        model.addAttribute("analyticsJson", objectMapper.writeValueAsString(analytics));
        model.addAttribute("withdrawalHistory", withdrawalHistory);
        model.addAttribute("pagination", PartnerListPagination.of(
                "/admin/partner/commissions", data,
                PartnerListPagination.params(null, null, null, filterStatus, fromDateEffective, toDateEffective,
                        sortCol, sortDir.name().toLowerCase(), period.getParam())));
        return "admin/partner/commissions";
    }

    /**
     * Any exception from the service becomes a flash error holding its message. The redirect after
     * the POST avoids resubmitting the form when the page is reloaded.
     */
    @PostMapping("/withdrawals/request")
    @PreAuthorize("hasRole('ADMIN_PARTNER_VIEW_COMMISSIONS')")
    public String requestWithdrawal(@RequestParam(required = false) String partnerNote,
                                    RedirectAttributes ra) {
        String partnerId = PartnerScopeHelper.requirePartnerId();
        try {
            partnerWithdrawalService.requestWithdrawal(partnerId, partnerNote);
            ra.addFlashAttribute("msg", "Demande de retrait envoyée. Elle sera traitée par notre équipe.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/partner/commissions";
    }

    /**
     * The request id from the path is sent together with the scoped partner id. Failures are
     * reported the same way as in requestWithdrawal.
     */
    @PostMapping("/withdrawals/{id}/cancel")
    @PreAuthorize("hasRole('ADMIN_PARTNER_VIEW_COMMISSIONS')")
    public String cancelWithdrawal(@PathVariable String id, RedirectAttributes ra) {
        String partnerId = PartnerScopeHelper.requirePartnerId();
        try {
            partnerWithdrawalService.cancelWithdrawal(partnerId, id);
            ra.addFlashAttribute("msg", "Demande de retrait annulée.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/partner/commissions";
    }

    @GetMapping("/promo-codes")
    @PreAuthorize("hasRole('ADMIN_PARTNER_MANAGE_PROMO_CODES')")
    public String promoCodes(@RequestParam(required = false) String q,
                             @RequestParam(required = false) String filterValidity,
                             @RequestParam(defaultValue = "0") int page,
                             @RequestParam(defaultValue = "20") int size,
                             @RequestParam(required = false) String sort,
                             @RequestParam(required = false) String dir,
                             Model model) {
        String partnerId = PartnerScopeHelper.requirePartnerId();
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.PARTNER_PROMO_CODE, "createAt");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("createAt") ? Sort.Direction.DESC : Sort.Direction.ASC);
        Pageable pageable = AdminListSortHelper.pageable(page, size, AdminListSortHelper.singleSort(sortCol, sortDir));
        Page<RegistrationPromoCode> data = partnerPortalListService.loadPromoCodes(partnerId,
                new PartnerPortalListService.PromoCodeFilter(q, filterValidity), pageable);
        addListModel(model, q, null, filterValidity, null, null, null, sortCol, sortDir);
        model.addAttribute("page", data);
        model.addAttribute("pagination", PartnerListPagination.of(
                "/admin/partner/promo-codes", data,
                PartnerListPagination.params(q, null, filterValidity, null, null, null,
                        sortCol, sortDir.name().toLowerCase())));
        return "admin/partner/promo-codes";
    }

    /**
     * Null filter values become "" so each attribute is always a string. Sort direction is stored
     * lowercased to match the pagination parameters.
     */
    private static void addListModel(Model model, String q, String filterMode, String filterValidity,
                                       String filterStatus, String fromDate, String toDate,
                                       String sortCol, Sort.Direction sortDir) {
        model.addAttribute("q", q != null ? q : "");
        model.addAttribute("filterMode", filterMode != null ? filterMode : "");
        model.addAttribute("filterValidity", filterValidity != null ? filterValidity : "");
        model.addAttribute("filterStatus", filterStatus != null ? filterStatus : "");
        model.addAttribute("fromDate", fromDate != null ? fromDate : "");
        model.addAttribute("toDate", toDate != null ? toDate : "");
        model.addAttribute("sortCol", sortCol);
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
    }

    /**
     * Expects ISO dates such as 2000-01-31 after trimming. Blank or malformed input returns null
     * instead of failing the request, so a bad date silently removes that filter.
     */
    private static LocalDate parseLocalDate(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return LocalDate.parse(raw.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
