package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.support.PartnerScopeHelper;
import com.pelralio.suite.store.repositories.LocalPartnerRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashSet;
import java.util.Set;

import org.springframework.core.env.Environment;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * With no basePackages or assignableTypes set, Spring applies this advice to every controller, so
 * the path check below is what limits it to admin pages.
 */
@ControllerAdvice
public class AdminModelAdvice {

    /**
     * Used only to read the migration.tool.enabled property on each admin request.
     */
    private final Environment environment;
    /**
     * Used only to look up the current partner's name and code; this is one findById per admin
     * request that has a partner id.
     */
    private final LocalPartnerRepository localPartnerRepository;

    public AdminModelAdvice(Environment environment, LocalPartnerRepository localPartnerRepository) {
        this.environment = environment;
        this.localPartnerRepository = localPartnerRepository;
    }

    @ModelAttribute
    public void adminLayoutFlags(Model model, HttpServletRequest request) {
        String uri = request.getRequestURI();
        String ctx = request.getContextPath();
        // Removes the context path so the /admin test works under a non-root deployment. For
        // example, with ctx "/shop" and uri "/shop/admin/users", path becomes "/admin/users".
        String path = uri.startsWith(ctx) ? uri.substring(ctx.length()) : uri;
        if (!path.startsWith("/admin")) {
            // Non-admin requests leave here, so none of the attributes below exist in their model.
            return;
        }
        // Holds the context-relative path, so the layout sees "/admin/users" rather than
        // "/shop/admin/users".
        model.addAttribute("layoutReqPath", path);

        // Both a missing property and any value other than a case-insensitive "true" give false.
        // For example, "TRUE" enables the tool and "yes" does not.
        boolean migrationToolEnabled = "true".equalsIgnoreCase(environment.getProperty("migration.tool.enabled", "false"));
        model.addAttribute("migrationToolEnabled", migrationToolEnabled);

        // Empty when nobody is authenticated, which makes every flag below false, including all
        // partner flags.
        Set<String> roles = currentRoles();
        // Each staff permission below is "superAdmin || own role", so this single role grants all
        // of them.
        boolean superAdmin = roles.contains("ROLE_ADMIN_SUPER");

        boolean manageAdmins = superAdmin || roles.contains("ROLE_ADMIN_MANAGE_ADMINS");
        boolean manageMigration = superAdmin || roles.contains("ROLE_ADMIN_MANAGE_MIGRATION");
        boolean viewAppUpdates = superAdmin || roles.contains("ROLE_ADMIN_VIEW_APP_UPDATES");
        boolean appUpload = superAdmin || roles.contains("ROLE_ADMIN_UPLOAD_APP_UPDATE");
        boolean appDelete = superAdmin || roles.contains("ROLE_ADMIN_DELETE_APP_UPDATE");

        boolean viewSync = superAdmin || roles.contains("ROLE_ADMIN_VIEW_SYNC_STATUS");
        boolean viewInstances = superAdmin || roles.contains("ROLE_ADMIN_VIEW_INSTANCES");
        boolean viewDbStats = superAdmin || roles.contains("ROLE_ADMIN_VIEW_DATABASE_STATS");

        boolean viewSubscriptions = superAdmin || roles.contains("ROLE_ADMIN_VIEW_SUBSCRIPTIONS");
        boolean viewSubscriptionDetail = superAdmin || roles.contains("ROLE_ADMIN_VIEW_SUBSCRIPTION_DETAIL");
        boolean renewSubscription = superAdmin || roles.contains("ROLE_ADMIN_RENEW_SUBSCRIPTION");
        boolean activateSubscription = superAdmin || roles.contains("ROLE_ADMIN_ACTIVATE_SUBSCRIPTION_LICENCE");
        boolean purgeSubscription = superAdmin || roles.contains("ROLE_ADMIN_PURGE_SUBSCRIPTION");
        // Not part of navSubscriptions or the staff-console test; it reaches templates only as
        // adminCanManageSubscriptions.
        boolean manageSubscriptions = superAdmin
                || roles.contains("ROLE_ADMIN_MANAGE_SUBSCRIPTIONS");

        boolean viewPayments = superAdmin || roles.contains("ROLE_ADMIN_VIEW_PAYMENTS");
        boolean managePayments = superAdmin || roles.contains("ROLE_ADMIN_MANAGE_PAYMENTS");
        boolean viewPromoCodes = superAdmin || roles.contains("ROLE_ADMIN_VIEW_PROMO_CODES");
        boolean managePromoCodes = superAdmin || roles.contains("ROLE_ADMIN_MANAGE_PROMO_CODES");

        boolean viewStructures = superAdmin || roles.contains("ROLE_ADMIN_VIEW_STRUCTURES");
        boolean viewStructureDetail = superAdmin || roles.contains("ROLE_ADMIN_VIEW_STRUCTURE_DETAIL");
        boolean purgeStructure = superAdmin || roles.contains("ROLE_ADMIN_PURGE_STRUCTURE");

        boolean viewBusinessUsers = superAdmin || roles.contains("ROLE_ADMIN_VIEW_BUSINESS_USERS");
        boolean viewBusinessUserDetail = superAdmin || roles.contains("ROLE_ADMIN_VIEW_BUSINESS_USER_DETAIL");
        // Like manageSubscriptions, this only feeds its adminCan attribute and does not affect any
        // navigation or console flag.
        boolean manageBusinessUsers = superAdmin || roles.contains("ROLE_ADMIN_MANAGE_BUSINESS_USERS");

        boolean viewClientMessages = superAdmin || roles.contains("ROLE_ADMIN_VIEW_CLIENT_MESSAGES");
        boolean manageClientMessages = superAdmin || roles.contains("ROLE_ADMIN_MANAGE_CLIENT_MESSAGES");

        // Of the support flags, only supportView drives navigation and the console and home tests;
        // the others only become adminCan* attributes.
        boolean supportView = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_VIEW");
        boolean supportCreate = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_CREATE");
        boolean supportChangeStatus = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_CHANGE_STATUS");
        boolean supportAssign = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_ASSIGN");
        boolean supportMessages = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_MESSAGES");
        boolean supportInternal = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_INTERNAL_NOTES");
        boolean supportEdit = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_EDIT");
        boolean supportClose = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_CLOSE");
        boolean supportSubscribe = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_SUBSCRIBE");

        boolean viewLocalPartners = superAdmin || roles.contains("ROLE_ADMIN_VIEW_LOCAL_PARTNERS");
        boolean manageLocalPartners = superAdmin || roles.contains("ROLE_ADMIN_MANAGE_LOCAL_PARTNERS");

        boolean viewSuitePay = superAdmin || roles.contains("ROLE_ADMIN_VIEW_SUITE_PAY");
        boolean manageSuitePay = superAdmin || roles.contains("ROLE_ADMIN_MANAGE_SUITE_PAY");
        boolean manageSuitePayFees = superAdmin || roles.contains("ROLE_ADMIN_MANAGE_SUITE_PAY_FEES");
        boolean viewSuitePayTx = superAdmin || roles.contains("ROLE_ADMIN_VIEW_SUITE_PAY_TRANSACTIONS");
        // Any one of the four roles shows the section. For example, a user holding only
        // ROLE_ADMIN_VIEW_SUITE_PAY_TRANSACTIONS still gets navSuitePay true.
        boolean navSuitePay = viewSuitePay || manageSuitePay || manageSuitePayFees || viewSuitePayTx;

        // Partner flags leave out superAdmin, so a super admin without these roles gets
        // navPartnerPortal false.
        boolean partnerViewClients = roles.contains("ROLE_ADMIN_PARTNER_VIEW_CLIENTS");
        boolean partnerViewPayments = roles.contains("ROLE_ADMIN_PARTNER_VIEW_PAYMENTS");
        boolean partnerViewCommissions = roles.contains("ROLE_ADMIN_PARTNER_VIEW_COMMISSIONS");
        boolean partnerManagePromoCodes = roles.contains("ROLE_ADMIN_PARTNER_MANAGE_PROMO_CODES");
        boolean navPartnerPortal = partnerViewClients || partnerViewPayments
                || partnerViewCommissions || partnerManagePromoCodes;

        boolean navSubscriptions = viewSubscriptions || viewSubscriptionDetail || renewSubscription
                || activateSubscription || purgeSubscription;
        boolean navPayments = viewPayments || managePayments;
        boolean navPromoCodes = viewPromoCodes || managePromoCodes;
        boolean navStructures = viewStructures || viewStructureDetail || purgeStructure;
        boolean navAppUpdates = viewAppUpdates || appUpload || appDelete;
        boolean navMetrics = viewSync || viewInstances || viewDbStats;
        boolean navClientMessages = viewClientMessages || manageClientMessages;
        // True if the user has any staff-side permission. manageSubscriptions, manageBusinessUsers
        // and the non-view support roles alone do not count.
        boolean staffConsole = superAdmin
                || manageAdmins
                || manageMigration
                || navAppUpdates
                || navMetrics
                || navSubscriptions
                || navPayments
                || navPromoCodes
                || navStructures
                || viewBusinessUsers
                || navClientMessages
                || supportView
                || viewLocalPartners
                || manageLocalPartners
                || navSuitePay;
        // A partner admin has partner portal access but no staff console permission.
        boolean adminIsPartnerAdmin = PartnerScopeHelper.isPartnerAdmin() && navPartnerPortal && !staffConsole;

        // Each dashboard panel needs at least one of its view roles; super admin satisfies both
        // through the flags it implies.
        boolean dashboardFinance = viewSubscriptions || viewPayments;
        boolean dashboardPlatform = viewStructures || viewBusinessUsers || navMetrics;
        // Operator precedence makes the last term (navPartnerPortal && !adminIsPartnerAdmin). Take
        // a user whose only role is ROLE_ADMIN_PARTNER_VIEW_CLIENTS. If
        // PartnerScopeHelper.isPartnerAdmin() is true, then staffConsole is false,
        // adminIsPartnerAdmin is true, and home access is false. If isPartnerAdmin() is false,
        // adminIsPartnerAdmin is false and home access is true.
        boolean accessAdminHome = superAdmin
                || manageAdmins
                || manageMigration
                || navAppUpdates
                || navMetrics
                || navSubscriptions
                || navPayments
                || navPromoCodes
                || navStructures
                || viewBusinessUsers
                || navClientMessages
                || supportView
                || viewLocalPartners
                || navSuitePay
                || navPartnerPortal && !adminIsPartnerAdmin;

        // Navigation visibility flags; several OR together the view and action roles of one
        // section, so holding any action role shows the section.
        model.addAttribute("adminNavShowMetrics", navMetrics);
        model.addAttribute("adminNavShowSync", viewSync);
        model.addAttribute("adminNavShowInstances", viewInstances);
        model.addAttribute("adminNavShowDatabaseStats", viewDbStats);
        model.addAttribute("adminNavShowAppUpdates", navAppUpdates);
        model.addAttribute("adminNavShowAdmins", manageAdmins);
        // The menu entry needs both the property and the permission, while adminCanManageMigration
        // below ignores the property.
        model.addAttribute("adminNavShowMigration", migrationToolEnabled && manageMigration);
        model.addAttribute("adminNavShowSubscriptions", navSubscriptions);
        model.addAttribute("adminNavShowPayments", navPayments);
        model.addAttribute("adminNavShowPromoCodes", navPromoCodes);
        model.addAttribute("adminNavShowStructures", navStructures);
        model.addAttribute("adminNavShowBusinessUsers", viewBusinessUsers || viewBusinessUserDetail);
        model.addAttribute("adminNavShowClientMessages", navClientMessages);
        model.addAttribute("adminNavShowSupport", supportView);
        // Comes from AdminSecurityUtils instead of the local staffConsole value, so it follows
        // whatever rule that helper applies.
        model.addAttribute("adminNavShowSuggestions", AdminSecurityUtils.hasStaffConsoleAccess());
        // CRM is tied to ROLE_ADMIN_SUPER alone; no finer role enables it.
        model.addAttribute("adminNavShowCrm", superAdmin);
        model.addAttribute("adminNavShowLocalPartners", viewLocalPartners || manageLocalPartners);
        model.addAttribute("adminNavShowSuitePay", navSuitePay);
        model.addAttribute("adminCanManageSuitePay", manageSuitePay);
        model.addAttribute("adminCanManageSuitePayFees", manageSuitePayFees);
        // Managing SuitePay also grants viewing its transactions.
        model.addAttribute("adminCanViewSuitePayTransactions", viewSuitePayTx || manageSuitePay);
        model.addAttribute("adminNavShowPartnerPortal", navPartnerPortal);
        model.addAttribute("adminNavShowPartnerClients", partnerViewClients);
        model.addAttribute("adminNavShowPartnerPayments", partnerViewPayments);
        model.addAttribute("adminNavShowPartnerCommissions", partnerViewCommissions);
        model.addAttribute("adminNavShowPartnerPromoCodes", partnerManagePromoCodes);
        // Withdrawals are shown to staff who manage local partners, not through any partner-portal
        // role.
        model.addAttribute("adminNavShowPartnerWithdrawals", manageLocalPartners);
        model.addAttribute("adminCanViewLocalPartners", viewLocalPartners);
        model.addAttribute("adminCanManageLocalPartners", manageLocalPartners);
        model.addAttribute("adminIsPartnerAdmin", adminIsPartnerAdmin);
        // A null or blank id skips the lookup. An id with no matching record also leaves
        // partnerDisplayName and partnerCode unset.
        String partnerId = PartnerScopeHelper.currentPartnerId();
        if (partnerId != null && !partnerId.isBlank()) {
            localPartnerRepository.findById(partnerId).ifPresent(p -> {
                // The commercial name wins when it is non-blank; otherwise the legal name is used
                // as is. For example, nomCommercial "  " falls back to raisonSociale.
                String name = p.getNomCommercial() != null && !p.getNomCommercial().isBlank()
                        ? p.getNomCommercial() : p.getRaisonSociale();
                model.addAttribute("partnerDisplayName", name);
                model.addAttribute("partnerCode", p.getCode());
            });
        }
        // Capability flags for individual actions, mostly one role each, so templates can hide
        // buttons a user cannot use.
        model.addAttribute("adminCanViewSubscriptions", viewSubscriptions);
        model.addAttribute("adminCanViewSubscriptionDetail", viewSubscriptionDetail);
        model.addAttribute("adminCanRenewSubscriptions", renewSubscription);
        model.addAttribute("adminCanActivateSubscriptionLicence", activateSubscription);
        model.addAttribute("adminCanPurgeSubscriptions", purgeSubscription);
        model.addAttribute("adminCanManageSubscriptions", manageSubscriptions);
        model.addAttribute("adminCanViewPayments", viewPayments);
        model.addAttribute("adminCanManagePayments", managePayments);
        model.addAttribute("adminCanViewPromoCodes", viewPromoCodes);
        model.addAttribute("adminCanManagePromoCodes", managePromoCodes);
        model.addAttribute("adminCanViewStructures", viewStructures);
        model.addAttribute("adminCanViewStructureDetail", viewStructureDetail);
        model.addAttribute("adminCanPurgeStructures", purgeStructure);
        model.addAttribute("adminCanViewBusinessUsers", viewBusinessUsers);
        model.addAttribute("adminCanViewBusinessUserDetail", viewBusinessUserDetail);
        model.addAttribute("adminCanManageBusinessUsers", manageBusinessUsers);
        // Either client-message role allows viewing, so a manager is never shown less than a
        // viewer.
        model.addAttribute("adminCanViewClientMessages", viewClientMessages || manageClientMessages);
        model.addAttribute("adminCanManageClientMessages", manageClientMessages);
        model.addAttribute("adminCanViewTickets", supportView);
        model.addAttribute("adminCanCreateTickets", supportCreate);
        model.addAttribute("adminCanChangeTicketStatus", supportChangeStatus);
        model.addAttribute("adminCanAssignTickets", supportAssign);
        model.addAttribute("adminCanTicketMessages", supportMessages);
        model.addAttribute("adminCanInternalNotes", supportInternal);
        model.addAttribute("adminCanEditTicket", supportEdit);
        // Adding media is allowed to anyone who may edit or create tickets.
        model.addAttribute("adminCanAddTicketMedia", supportEdit || supportCreate);
        model.addAttribute("adminCanCloseTickets", supportClose);
        model.addAttribute("adminCanSubscribeTickets", supportSubscribe);
        model.addAttribute("adminCanViewAppUpdates", viewAppUpdates);
        model.addAttribute("adminCanUploadAppUpdates", appUpload);
        model.addAttribute("adminCanDeleteAppUpdates", appDelete);
        model.addAttribute("adminCanManageMigration", manageMigration);
        model.addAttribute("adminCanManageAdmins", manageAdmins);
        model.addAttribute("adminCanViewDashboardFinance", dashboardFinance);
        model.addAttribute("adminCanViewDashboardPlatform", dashboardPlatform);
        model.addAttribute("adminCanAccessAdminHome", accessAdminHome);
    }

    /**
     * Builds a new set of authority strings from the security context on each call; role names are
     * matched exactly and case-sensitively by the callers.
     */
    private static Set<String> currentRoles() {
        Set<String> roles = new HashSet<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication, or one not marked authenticated, the empty set is returned and
        // no authorities are read.
        if (auth == null || !auth.isAuthenticated()) {
            return roles;
        }
        for (GrantedAuthority ga : auth.getAuthorities()) {
            roles.add(ga.getAuthority());
        }
        return roles;
    }
}
