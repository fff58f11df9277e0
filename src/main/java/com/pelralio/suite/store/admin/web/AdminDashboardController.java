/*
 * Builds the model for the admin home page. The optional period parameter is turned into a date
 * range, and that one range is passed to every range-aware loader. This gives the stats, finance
 * figures and time series the same window. Accounts flagged as partner-only are redirected before
 * any data is loaded. Chart data is serialized to JSON strings with Jackson so the
 * "admin/dashboard" template can embed it directly.
 */
package com.pelralio.suite.store.admin.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.admin.dto.AdminDashboardPeriod;
import com.pelralio.suite.store.admin.dto.AdminDateRange;
import com.pelralio.suite.store.admin.service.AdminAnalyticsService;
import com.pelralio.suite.store.admin.service.AdminDateRangeResolver;
import com.pelralio.suite.store.admin.service.AdminPortalService;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/admin")
public class AdminDashboardController {

    private final AdminPortalService adminPortalService;
    private final AdminAnalyticsService adminAnalyticsService;
    private final ObjectMapper objectMapper;

    public AdminDashboardController(
            AdminPortalService adminPortalService,
            AdminAnalyticsService adminAnalyticsService,
            ObjectMapper objectMapper) {
        this.adminPortalService = adminPortalService;
        this.adminAnalyticsService = adminAnalyticsService;
        this.objectMapper = objectMapper;
    }

    @GetMapping({"", "/"})
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SUBSCRIPTIONS','ADMIN_VIEW_PAYMENTS','ADMIN_VIEW_PROMO_CODES','ADMIN_MANAGE_PROMO_CODES','ADMIN_VIEW_STRUCTURES','ADMIN_VIEW_BUSINESS_USERS','ADMIN_VIEW_SYNC_STATUS','ADMIN_VIEW_INSTANCES','ADMIN_VIEW_DATABASE_STATS','ADMIN_SUPPORT_VIEW','ADMIN_MANAGE_ADMINS','ADMIN_VIEW_APP_UPDATES','ADMIN_MANAGE_MIGRATION','ADMIN_VIEW_LOCAL_PARTNERS','ADMIN_MANAGE_LOCAL_PARTNERS','ADMIN_PARTNER_VIEW_CLIENTS','ADMIN_PARTNER_VIEW_PAYMENTS','ADMIN_PARTNER_VIEW_COMMISSIONS','ADMIN_PARTNER_MANAGE_PROMO_CODES')")
    public String home(
            @RequestParam(value = "period", required = false) String periodParam,
            Model model) throws JsonProcessingException {
        // This check runs first so that partner-only accounts never trigger the dashboard queries
        // below.
        if (AdminSecurityUtils.isPartnerOnlyAccount()) {
            return "redirect:/admin/partner";
        }
        AdminDashboardPeriod period = AdminDashboardPeriod.fromParam(periodParam);
        // The resolved range is also exposed as "dateRange", so the page can show the exact window
        // the figures cover.
        AdminDateRange range = AdminDateRangeResolver.resolve(period);
        model.addAttribute("period", period);
        // All enum constants are passed so the template can render the full period selector, with
        // the current choice given separately as "period".
        model.addAttribute("periodOptions", AdminDashboardPeriod.values());
        model.addAttribute("dateRange", range);
        model.addAttribute("stats", adminPortalService.loadDashboardStats(range));
        model.addAttribute("finance", adminPortalService.loadSubscriptionFinanceStats(range));
        // Integer division truncates to whole mebibytes. For example, 536870912 bytes becomes 512,
        // and 1500000 bytes becomes 1. freeMemory is measured against the heap currently
        // allocated, not against maxMemory.
        model.addAttribute("jvmMaxMb", Runtime.getRuntime().maxMemory() / (1024 * 1024));
        model.addAttribute("jvmFreeMb", Runtime.getRuntime().freeMemory() / (1024 * 1024));
        // A serialization failure throws JsonProcessingException, which this handler declares, so
        // it leaves the controller instead of producing a partial page.
        model.addAttribute("seriesJson", objectMapper.writeValueAsString(adminAnalyticsService.loadSeries(range)));
        // The geographic distribution takes no range, so it stays the same whichever period is
        // selected.
        model.addAttribute("structureGeoJson", objectMapper.writeValueAsString(adminAnalyticsService.loadStructureGeoDistribution()));
        return "admin/dashboard";
    }
}
