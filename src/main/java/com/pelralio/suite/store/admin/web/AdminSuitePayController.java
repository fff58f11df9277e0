/*
 * Serves the admin pages for Suite Pay: a statistics dashboard for a chosen period, a paged list
 * of merchant accounts with their volume and transaction count, a form that reads and saves the
 * platform fee rate, and a per-merchant transaction view. The dashboard and account list turn the
 * optional period parameter into a date range through resolveRange, which falls back to a rolling
 * 30 days. The account list is paged in memory after the whole list is loaded. Transactions and
 * the merchant summary are only loaded once a structure is selected.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.dto.AdminDashboardPeriod;
import com.pelralio.suite.store.admin.dto.AdminDateRange;
import com.pelralio.suite.store.admin.dto.AdminSeriesBucket;
import com.pelralio.suite.store.admin.service.AdminDateRangeResolver;
import com.pelralio.suite.store.admin.service.AdminSuitePayService;
import com.pelralio.suite.store.models.Structure;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/admin/suite-pay")
@RequiredArgsConstructor
public class AdminSuitePayController {

    private final AdminSuitePayService adminSuitePayService;

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SUITE_PAY')")
    public String dashboard(@RequestParam(required = false) String period, Model model) {
        // The model echoes the same last_30_days default that resolveRange applies, so the period
        // selector matches the range actually used.
        AdminDateRange range = resolveRange(period);
        model.addAttribute("period", period != null && !period.isBlank() ? period : "last_30_days");
        model.addAttribute("periodOptions", AdminDashboardPeriod.values());
        model.addAttribute("dateRange", range);

        var stats = adminSuitePayService.dashboardStats(range.startInclusive().toInstant(), range.endExclusive().toInstant());
        model.addAttribute("stats", stats);
        // The template always receives a list here: a list longer than 8 is cut to its first 8
        // entries (12 merchants give 8), a shorter list passes through, and a missing or non-list
        // value becomes an empty list.
        Object tops = stats.get("topMerchants");
        if (tops instanceof List<?> list && list.size() > 8) {
            model.addAttribute("topMerchants", list.subList(0, 8));
        } else {
            model.addAttribute("topMerchants", tops instanceof List<?> list2 ? list2 : List.of());
        }
        return "admin/suite-pay/dashboard";
    }

    @GetMapping("/accounts")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SUITE_PAY')")
    public String accounts(@RequestParam(required = false) String q,
                           @RequestParam(required = false) String period,
                           @RequestParam(defaultValue = "0") int page,
                           @RequestParam(defaultValue = "20") int size,
                           Model model) {
        AdminDateRange range = resolveRange(period);
        // Accounts come filtered by q, while volumes are fetched once for the whole range and
        // keyed by structure id, so each row is joined by a map lookup instead of one call per
        // account.
        List<Structure> accounts = adminSuitePayService.listSuitePayAccounts(q);
        java.util.Map<String, BigDecimal[]> statsMap = adminSuitePayService.volumesByStructure(
                range.startInclusive().toInstant(), range.endExclusive().toInstant());
        List<AccountRow> rows = new ArrayList<>();
        for (Structure s : accounts) {
            // Index 0 of the stats array is read as the volume and index 1 as the count; an
            // account missing from the map is shown with zero volume and zero transactions.
            BigDecimal[] stats = statsMap.get(s.getId());
            rows.add(new AccountRow(s, stats == null ? BigDecimal.ZERO : stats[0], stats == null ? 0L : stats[1].longValue()));
        }
        // The page size is clamped to 1..100, so size 500 becomes 100 and size 0 becomes 1.
        int safeSize = Math.max(1, Math.min(size, 100));
        // Both bounds are capped at the row count so a page past the end gives an empty slice
        // instead of a subList error: with 45 rows and size 20, page 3 gives from = min(60, 45) =
        // 45 and to = 45.
        int from = Math.min(page * safeSize, rows.size());
        int to = Math.min(from + safeSize, rows.size());
        // The page gets the full row count as its total, which the template needs to render page
        // links.
        Page<AccountRow> accountPage = new PageImpl<>(rows.subList(from, to), PageRequest.of(page, safeSize), rows.size());
        model.addAttribute("q", q);
        model.addAttribute("period", period != null && !period.isBlank() ? period : "last_30_days");
        model.addAttribute("periodOptions", AdminDashboardPeriod.values());
        model.addAttribute("dateRange", range);
        model.addAttribute("accountPage", accountPage);
        return "admin/suite-pay/accounts";
    }

    @GetMapping("/config")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SUITE_PAY','ADMIN_MANAGE_SUITE_PAY_FEES')")
    public String config(Model model) {
        model.addAttribute("feeRate", adminSuitePayService.fetchPlatformFeeRate());
        return "admin/suite-pay/config";
    }

    @PostMapping("/config")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_SUITE_PAY_FEES')")
    public String saveConfig(@RequestParam String withdrawalFeeRate, RedirectAttributes ra) {
        try {
            // A comma is accepted as the decimal separator and surrounding spaces are trimmed, so
            // " 2,5 " parses as 2.5.
            BigDecimal rate = new BigDecimal(withdrawalFeeRate.replace(',', '.').trim());
            // Bounds are inclusive: 0 and 100 are accepted, while -1 or 100.01 get a flash error
            // and a redirect without saving.
            if (rate.signum() < 0 || rate.compareTo(new BigDecimal("100")) > 0) {
                ra.addFlashAttribute("error", "Le taux doit être compris entre 0 et 100.");
                return "redirect:/admin/suite-pay/config";
            }
            adminSuitePayService.updatePlatformFeeRate(rate);
            ra.addFlashAttribute("msg", "Taux de frais Suite Pay enregistré.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", "Taux invalide.");
        }
        // Every outcome redirects back to the config page; the flash attributes survive that
        // redirect.
        return "redirect:/admin/suite-pay/config";
    }

    @GetMapping("/transactions")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SUITE_PAY','ADMIN_VIEW_SUITE_PAY_TRANSACTIONS')")
    public String transactions(
            @RequestParam(required = false) String structureId,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String type,
            @RequestParam(required = false) String dateDebut,
            @RequestParam(required = false) String dateFin,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "24") int size,
            Model model) {
        // Once a merchant is selected, a missing start defaults to 30 days before today in UTC and
        // a missing end to today, both as ISO yyyy-MM-dd strings. The defaulted values are also
        // echoed to the model.
        if (structureId != null && !structureId.isBlank()) {
            if (dateDebut == null || dateDebut.isBlank()) {
                dateDebut = LocalDate.now(ZoneOffset.UTC).minusDays(30).toString();
            }
            if (dateFin == null || dateFin.isBlank()) {
                dateFin = LocalDate.now(ZoneOffset.UTC).toString();
            }
        }
        // The selector lists every Suite Pay account because a null query is passed.
        List<Structure> accounts = adminSuitePayService.listSuitePayAccounts(null);
        model.addAttribute("accounts", accounts);
        model.addAttribute("structureId", structureId);
        model.addAttribute("status", status);
        model.addAttribute("type", type);
        model.addAttribute("dateDebut", dateDebut);
        model.addAttribute("dateFin", dateFin);
        model.addAttribute("pageIndex", page);
        model.addAttribute("pageSize", size);

        // With no structure selected, the view gets an empty page and an empty summary, and no
        // transaction or summary call is made.
        Page<Map<String, Object>> tx = Page.empty();
        Map<String, Object> summary = Map.of();
        if (structureId != null && !structureId.isBlank()) {
            var txPage = adminSuitePayService.transactions(structureId, status, dateDebut, dateFin, type, page, size);
            tx = txPage.page();
            var summaryLoad = adminSuitePayService.merchantSummary(structureId, dateDebut, dateFin);
            summary = summaryLoad.body();
            // Only one error is shown, and the transaction load error takes precedence over the
            // summary error.
            var loadError = txPage.error() != null ? txPage.error() : summaryLoad.error();
            if (loadError != null) {
                model.addAttribute("error", loadError);
            }
        }
        model.addAttribute("txPage", tx);
        model.addAttribute("summary", summary);
        return "admin/suite-pay/transactions";
    }

    /**
     * One account-list row: the account together with its volume and transaction count for the
     * resolved period.
     */
    public record AccountRow(Structure account, BigDecimal volume, long txCount) {
    }

    /**
     * Only last_30_days, matched case-insensitively, is built here, as a rolling window that ends
     * now in UTC and starts 30 days earlier, with day buckets and the label "30 derniers jours".
     * Every other value goes through AdminDashboardPeriod.fromParam and AdminDateRangeResolver.
     */
    private static AdminDateRange resolveRange(String period) {
        String p = period != null && !period.isBlank() ? period.trim() : "last_30_days";
        if ("last_30_days".equalsIgnoreCase(p)) {
            java.time.OffsetDateTime end = java.time.OffsetDateTime.now(ZoneOffset.UTC);
            java.time.OffsetDateTime start = end.minusDays(30);
            return new AdminDateRange(AdminDashboardPeriod.THIS_MONTH, "30 derniers jours", start, end, AdminSeriesBucket.DAY);
        }
        return AdminDateRangeResolver.resolve(AdminDashboardPeriod.fromParam(p));
    }
}
