/*
 * Adapts an AdminAccount to Spring Security's UserDetails, so that login checks and authorization
 * both read from the one wrapped account. getAuthorities turns the account's boolean permission
 * flags into role authorities. A super-admin gets the fixed full list from grantAll. Every other
 * account passes through a sequence of per-area helpers, each adding fine-grained roles plus the
 * view and aggregate alias roles those flags imply. The list is rebuilt on every call, and the
 * password, username, enabled state and ban-based locking are read straight from the account.
 */
package com.pelralio.suite.store.admin.security;

import com.pelralio.suite.store.models.AdminAccount;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class AdminPrincipal implements UserDetails {

    /**
     * Named constants cover the super role and the aggregate alias roles. All other roles are
     * inline strings. The ROLE_ prefix is the form Spring Security's hasRole checks expect.
     */
    public static final String ROLE_SUPER = "ROLE_ADMIN_SUPER";
    public static final String ROLE_MANAGE_ADMINS = "ROLE_ADMIN_MANAGE_ADMINS";
    public static final String ROLE_MANAGE_MIGRATION = "ROLE_ADMIN_MANAGE_MIGRATION";
    public static final String ROLE_MANAGE_APP_UPDATES = "ROLE_ADMIN_MANAGE_APP_UPDATES";
    public static final String ROLE_VIEW_METRICS = "ROLE_ADMIN_VIEW_METRICS";
    public static final String ROLE_MANAGE_SUBSCRIPTIONS = "ROLE_ADMIN_MANAGE_SUBSCRIPTIONS";
    public static final String ROLE_MANAGE_STRUCTURES = "ROLE_ADMIN_MANAGE_STRUCTURES";
    public static final String ROLE_MANAGE_BUSINESS_USERS = "ROLE_ADMIN_MANAGE_BUSINESS_USERS";
    public static final String ROLE_MANAGE_SUPPORT = "ROLE_ADMIN_MANAGE_SUPPORT";

    /**
     * No copy is taken: every UserDetails method reads this account at call time, so its current
     * flags and ban date decide each result.
     */
    private final AdminAccount account;

    public AdminPrincipal(AdminAccount account) {
        this.account = account;
    }

    public AdminAccount getAccount() { return account; }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Super-admin primește tot; altfel lista granulară din flag-urile
        // contului. Aliasurile agregate (ROLE_MANAGE_*) sunt evaluate ca OR
        // din granțiunile fine.
        List<GrantedAuthority> authorities = new ArrayList<>();

        // The early return means no other flag is consulted for a super-admin, localPartnerId
        // included. grantAll adds no ROLE_ADMIN_PARTNER_* role, so a super-admin receives none of
        // the partner-portal roles.
        if (account.isSuperAdmin()) {
            grantAll(authorities);
            return authorities;
        }

        // Acțiuni globale / single-flag
        if (account.isManageAdmins())     authorities.add(auth(ROLE_MANAGE_ADMINS));
        // These two flags map one-to-one to their roles, with no implied view role and no alias.
        if (account.isManageMigration())  authorities.add(auth(ROLE_MANAGE_MIGRATION));

        // App updates: aliasul ROLE_ADMIN_MANAGE_APP_UPDATES se derivă ca
        // OR(upload, delete).
        if (account.isViewAppUpdates())   authorities.add(auth("ROLE_ADMIN_VIEW_APP_UPDATES"));
        // Upload and delete each add the MANAGE alias, but neither implies the view role. For
        // example, an account with only appDelete gets DELETE_APP_UPDATE and MANAGE_APP_UPDATES
        // but not VIEW_APP_UPDATES.
        if (account.isAppUpload()) {
            authorities.add(auth("ROLE_ADMIN_UPLOAD_APP_UPDATE"));
            authorities.add(auth(ROLE_MANAGE_APP_UPDATES));
        }
        if (account.isAppDelete()) {
            authorities.add(auth("ROLE_ADMIN_DELETE_APP_UPDATE"));
            authorities.add(auth(ROLE_MANAGE_APP_UPDATES));
        }

        // Metrics: alias-ul agregat ROLE_ADMIN_VIEW_METRICS e setat dacă există
        // orice flag view-* de metrici.
        if (account.isViewSyncStatus()) {
            // Each metric flag appends ROLE_VIEW_METRICS again, so with all three set the list
            // holds it three times. A membership check gives the same answer either way.
            authorities.add(auth("ROLE_ADMIN_VIEW_SYNC_STATUS"));
            authorities.add(auth(ROLE_VIEW_METRICS));
        }
        if (account.isViewInstances()) {
            authorities.add(auth("ROLE_ADMIN_VIEW_INSTANCES"));
            authorities.add(auth(ROLE_VIEW_METRICS));
        }
        if (account.isViewDatabaseStats()) {
            authorities.add(auth("ROLE_ADMIN_VIEW_DATABASE_STATS"));
            authorities.add(auth(ROLE_VIEW_METRICS));
        }

        // Subscriptions: detail implică lista; acțiunile implică detail
        // și aliasul MANAGE.
        grantSubscription(authorities, account);

        // Payments
        grantPayments(authorities, account);

        // Promo codes
        grantPromoCodes(authorities, account);

        // Structures
        grantStructures(authorities, account);

        // Business users: VIEW și VIEW_DETAIL sunt independente, niciunul nu
        // presupune celălalt. Detail-ul aduce și rolurile MANAGE_* pentru
        // utilizatori și roluri.
        if (account.isViewBusinessUsers()) {
            // The list-view flag grants both the business users list and the business roles list.
            authorities.add(auth("ROLE_ADMIN_VIEW_BUSINESS_USERS"));
            authorities.add(auth("ROLE_ADMIN_VIEW_BUSINESS_ROLES"));
        }
        // Detail does not add the list roles above. An account with only this flag gets the two
        // detail roles and both MANAGE roles, but not VIEW_BUSINESS_USERS.
        if (account.isViewBusinessUserDetail()) {
            authorities.add(auth("ROLE_ADMIN_VIEW_BUSINESS_USER_DETAIL"));
            authorities.add(auth("ROLE_ADMIN_VIEW_BUSINESS_ROLE_DETAIL"));
            authorities.add(auth("ROLE_ADMIN_MANAGE_BUSINESS_USERS"));
            authorities.add(auth("ROLE_ADMIN_MANAGE_BUSINESS_ROLES"));
        }

        // Client messages. VIEW = citire; MANAGE implică mereu și VIEW.
        if (account.isViewClientMessages() || account.isManageClientMessages()) {
            // The OR means an account with only the manage flag still gets the view role.
            authorities.add(auth("ROLE_ADMIN_VIEW_CLIENT_MESSAGES"));
        }
        if (account.isManageClientMessages()) {
            authorities.add(auth("ROLE_ADMIN_MANAGE_CLIENT_MESSAGES"));
        }

        // Support tickets — atomic role set + legacy alias.
        // Backward compat: an account with the legacy blanket MANAGE_SUPPORT
        // gets the alias plus every atomic role.
        grantSupport(authorities, account);

        // Local partners — view/manage. Manage implică view.
        grantLocalPartners(authorities, account);

        // SuitePay — view/manage/fees + view-transactions. Manage implică view
        // și view-transactions; fees și view-transactions implică view.
        grantSuitePay(authorities, account);

        // Partner-portal: doar pentru conturile legate de un partener local.
        grantPartnerPortal(authorities, account);
        // The order of additions follows the helper sequence above. Checks only test membership,
        // so order carries no meaning.
        return authorities;
    }

    /**
     * Granulele Local Partners. Manage → view.
     */
    private static void grantLocalPartners(List<GrantedAuthority> authorities, AdminAccount account) {
        // Example: manage set and view unset yields both VIEW_LOCAL_PARTNERS and
        // MANAGE_LOCAL_PARTNERS, while view alone yields just the view role.
        boolean manage = account.isManageLocalPartners();
        boolean view = account.isViewLocalPartners() || manage;
        if (view) authorities.add(auth("ROLE_ADMIN_VIEW_LOCAL_PARTNERS"));
        if (manage) authorities.add(auth("ROLE_ADMIN_MANAGE_LOCAL_PARTNERS"));
    }

    /**
     * Granulele SuitePay. Manage → view + view-transactions.
     * Fees și view-transactions pot fi acordate separat de manage și
     * implică doar view.
     */
    private static void grantSuitePay(List<GrantedAuthority> authorities, AdminAccount account) {
        boolean manage = account.isManageSuitePay();
        boolean fees = account.isManageSuitePayFees();
        boolean tx = account.isViewSuitePayTransactions();
        // Any of the four flags is enough for the base view role.
        boolean view = account.isViewSuitePay() || manage || fees || tx;
        if (view) authorities.add(auth("ROLE_ADMIN_VIEW_SUITE_PAY"));
        if (manage) authorities.add(auth("ROLE_ADMIN_MANAGE_SUITE_PAY"));
        if (fees) authorities.add(auth("ROLE_ADMIN_MANAGE_SUITE_PAY_FEES"));
        // Manage brings the transactions role even when the transactions flag is off. Fees does
        // not. With only fees set, the result is VIEW_SUITE_PAY and MANAGE_SUITE_PAY_FEES, with no
        // transactions role. With only tx set, it is VIEW_SUITE_PAY and
        // VIEW_SUITE_PAY_TRANSACTIONS.
        if (tx || manage) authorities.add(auth("ROLE_ADMIN_VIEW_SUITE_PAY_TRANSACTIONS"));
    }

    /**
     * Roluri partner-portal, acordate doar conturilor cu localPartnerId setat.
     * Fără implicații între flag-uri: fiecare rol se acordă explicit.
     */
    private static void grantPartnerPortal(List<GrantedAuthority> authorities, AdminAccount account) {
        // A null, empty or whitespace-only partner id returns before any partner flag is read.
        // Those flags then grant nothing, however they are set.
        if (account.getLocalPartnerId() == null || account.getLocalPartnerId().isBlank()) return;
        if (account.isViewPartnerClients())      authorities.add(auth("ROLE_ADMIN_PARTNER_VIEW_CLIENTS"));
        if (account.isViewPartnerPayments())     authorities.add(auth("ROLE_ADMIN_PARTNER_VIEW_PAYMENTS"));
        if (account.isViewPartnerCommissions())  authorities.add(auth("ROLE_ADMIN_PARTNER_VIEW_COMMISSIONS"));
        if (account.isManagePartnerPromoCodes()) authorities.add(auth("ROLE_ADMIN_PARTNER_MANAGE_PROMO_CODES"));
    }
    /**
     * This list stands in for the union of every helper's output when all flags are on, apart from
     * the partner-portal roles. A role added to a helper must also be added here, or super-admins
     * will not receive it.
     */
    private static void grantAll(List<GrantedAuthority> authorities) {
        authorities.add(auth(ROLE_SUPER));
        authorities.add(auth(ROLE_MANAGE_ADMINS));
        authorities.add(auth(ROLE_MANAGE_MIGRATION));
        authorities.add(auth("ROLE_ADMIN_VIEW_APP_UPDATES"));
        authorities.add(auth("ROLE_ADMIN_UPLOAD_APP_UPDATE"));
        authorities.add(auth("ROLE_ADMIN_DELETE_APP_UPDATE"));
        authorities.add(auth(ROLE_MANAGE_APP_UPDATES));
        authorities.add(auth("ROLE_ADMIN_VIEW_SYNC_STATUS"));
        authorities.add(auth("ROLE_ADMIN_VIEW_INSTANCES"));
        authorities.add(auth("ROLE_ADMIN_VIEW_DATABASE_STATS"));
        authorities.add(auth(ROLE_VIEW_METRICS));
        authorities.add(auth("ROLE_ADMIN_VIEW_SUBSCRIPTIONS"));
        authorities.add(auth("ROLE_ADMIN_VIEW_SUBSCRIPTION_DETAIL"));
        authorities.add(auth("ROLE_ADMIN_RENEW_SUBSCRIPTION"));
        authorities.add(auth("ROLE_ADMIN_ACTIVATE_SUBSCRIPTION_LICENCE"));
        authorities.add(auth("ROLE_ADMIN_PURGE_SUBSCRIPTION"));
        authorities.add(auth(ROLE_MANAGE_SUBSCRIPTIONS));
        authorities.add(auth("ROLE_ADMIN_VIEW_PAYMENTS"));
        authorities.add(auth("ROLE_ADMIN_MANAGE_PAYMENTS"));
        authorities.add(auth("ROLE_ADMIN_VIEW_PROMO_CODES"));
        authorities.add(auth("ROLE_ADMIN_MANAGE_PROMO_CODES"));
        authorities.add(auth("ROLE_ADMIN_VIEW_STRUCTURES"));
        authorities.add(auth("ROLE_ADMIN_VIEW_STRUCTURE_DETAIL"));
        authorities.add(auth("ROLE_ADMIN_PURGE_STRUCTURE"));
        authorities.add(auth(ROLE_MANAGE_STRUCTURES));
        authorities.add(auth("ROLE_ADMIN_VIEW_BUSINESS_USERS"));
        authorities.add(auth("ROLE_ADMIN_VIEW_BUSINESS_USER_DETAIL"));
        authorities.add(auth("ROLE_ADMIN_VIEW_BUSINESS_ROLES"));
        authorities.add(auth("ROLE_ADMIN_VIEW_BUSINESS_ROLE_DETAIL"));
        authorities.add(auth("ROLE_ADMIN_MANAGE_BUSINESS_USERS"));
        authorities.add(auth("ROLE_ADMIN_MANAGE_BUSINESS_ROLES"));
        authorities.add(auth("ROLE_ADMIN_VIEW_CLIENT_MESSAGES"));
        authorities.add(auth("ROLE_ADMIN_MANAGE_CLIENT_MESSAGES"));
        authorities.add(auth(ROLE_MANAGE_SUPPORT));
        authorities.add(auth("ROLE_ADMIN_SUPPORT_VIEW"));
        authorities.add(auth("ROLE_ADMIN_SUPPORT_CREATE"));
        authorities.add(auth("ROLE_ADMIN_SUPPORT_CHANGE_STATUS"));
        authorities.add(auth("ROLE_ADMIN_SUPPORT_ASSIGN"));
        authorities.add(auth("ROLE_ADMIN_SUPPORT_MESSAGES"));
        authorities.add(auth("ROLE_ADMIN_SUPPORT_INTERNAL_NOTES"));
        authorities.add(auth("ROLE_ADMIN_SUPPORT_EDIT"));
        authorities.add(auth("ROLE_ADMIN_SUPPORT_CLOSE"));
        authorities.add(auth("ROLE_ADMIN_SUPPORT_SUBSCRIBE"));
        // Local partners.
        authorities.add(auth("ROLE_ADMIN_VIEW_LOCAL_PARTNERS"));
        authorities.add(auth("ROLE_ADMIN_MANAGE_LOCAL_PARTNERS"));
        // SuitePay.
        authorities.add(auth("ROLE_ADMIN_VIEW_SUITE_PAY"));
        authorities.add(auth("ROLE_ADMIN_MANAGE_SUITE_PAY"));
        authorities.add(auth("ROLE_ADMIN_MANAGE_SUITE_PAY_FEES"));
        authorities.add(auth("ROLE_ADMIN_VIEW_SUITE_PAY_TRANSACTIONS"));
    }

    /**
     * Renew, activate, purge and the legacy manage flag each imply both view roles and the MANAGE
     * alias.
     */
    private static void grantSubscription(List<GrantedAuthority> authorities, AdminAccount account) {
        boolean renew = account.isSubscriptionRenew();
        boolean activate = account.isSubscriptionActivateLicence();
        boolean purge = account.isSubscriptionPurge();
        boolean legacyManage = account.isManageSubscriptions();
        // The detail flag also implies the list role, but the list flag does not imply detail.
        boolean viewList = account.isViewSubscriptions() || account.isViewSubscriptionDetail()
                || renew || activate || purge || legacyManage;
        boolean viewDetail = account.isViewSubscriptionDetail()
                || renew || activate || purge || legacyManage;
        if (viewList)   authorities.add(auth("ROLE_ADMIN_VIEW_SUBSCRIPTIONS"));
        if (viewDetail) authorities.add(auth("ROLE_ADMIN_VIEW_SUBSCRIPTION_DETAIL"));
        if (renew)      authorities.add(auth("ROLE_ADMIN_RENEW_SUBSCRIPTION"));
        if (activate)   authorities.add(auth("ROLE_ADMIN_ACTIVATE_SUBSCRIPTION_LICENCE"));
        if (purge)      authorities.add(auth("ROLE_ADMIN_PURGE_SUBSCRIPTION"));
        // Example: legacyManage alone yields VIEW_SUBSCRIPTIONS, VIEW_SUBSCRIPTION_DETAIL and
        // MANAGE_SUBSCRIPTIONS. It yields none of the renew, activate or purge roles, which come
        // only from their own flags.
        if (renew || activate || purge || legacyManage) {
            authorities.add(auth(ROLE_MANAGE_SUBSCRIPTIONS));
        }
    }

    /**
     * Manage implies view. View alone grants only the view role.
     */
    private static void grantPayments(List<GrantedAuthority> authorities, AdminAccount account) {
        boolean manage = account.isManagePayments();
        boolean view = account.isViewPayments() || manage;
        if (view) authorities.add(auth("ROLE_ADMIN_VIEW_PAYMENTS"));
        if (manage) authorities.add(auth("ROLE_ADMIN_MANAGE_PAYMENTS"));
    }

    /**
     * Same view/manage rule as payments: manage adds both roles, view adds one.
     */
    private static void grantPromoCodes(List<GrantedAuthority> authorities, AdminAccount account) {
        boolean manage = account.isManagePromoCodes();
        boolean view = account.isViewPromoCodes() || manage;
        if (view) authorities.add(auth("ROLE_ADMIN_VIEW_PROMO_CODES"));
        if (manage) authorities.add(auth("ROLE_ADMIN_MANAGE_PROMO_CODES"));
    }

    /**
     * Granulele Support Tickets. Atomic role set + legacy
     * aliasul MANAGE_SUPPORT pentru backward compat:
     *   - dacă account-ul are MANAGE_SUPPORT legacy → toate atomic-urile + alias
     *   - altfel → atomic role-urile corespunzătoare flag-urilor setate
     */
    private static void grantSupport(List<GrantedAuthority> authorities, AdminAccount account) {
        // Dacă legacy manage-support e ON, dă toate atomic + alias
        boolean full = account.isManageSupport();
        // Only the legacy flag grants the MANAGE_SUPPORT alias. Setting all nine atomic flags
        // still leaves it out.
        if (full) authorities.add(auth(ROLE_MANAGE_SUPPORT));
        // With full set, each of the nine lines below adds its role, so the legacy flag yields the
        // alias plus nine atomic roles. Otherwise each atomic flag maps to exactly one role.
        if (full || account.isSupportViewTickets())        authorities.add(auth("ROLE_ADMIN_SUPPORT_VIEW"));
        if (full || account.isSupportCreateTickets())      authorities.add(auth("ROLE_ADMIN_SUPPORT_CREATE"));
        if (full || account.isSupportChangeStatus())       authorities.add(auth("ROLE_ADMIN_SUPPORT_CHANGE_STATUS"));
        if (full || account.isSupportAssignTickets())      authorities.add(auth("ROLE_ADMIN_SUPPORT_ASSIGN"));
        if (full || account.isSupportTicketMessages())     authorities.add(auth("ROLE_ADMIN_SUPPORT_MESSAGES"));
        if (full || account.isSupportInternalNotes())      authorities.add(auth("ROLE_ADMIN_SUPPORT_INTERNAL_NOTES"));
        if (full || account.isSupportEditTicket())         authorities.add(auth("ROLE_ADMIN_SUPPORT_EDIT"));
        if (full || account.isSupportCloseTickets())       authorities.add(auth("ROLE_ADMIN_SUPPORT_CLOSE"));
        if (full || account.isSupportSubscribeTickets())   authorities.add(auth("ROLE_ADMIN_SUPPORT_SUBSCRIBE"));
    }

    /**
     * Mirrors the subscription rules with a single action flag, purge.
     */
    private static void grantStructures(List<GrantedAuthority> authorities, AdminAccount account) {
        boolean purge = account.isStructurePurge();
        boolean legacyManage = account.isManageStructures();
        boolean viewList = account.isViewStructures() || account.isViewStructureDetail()
                || purge || legacyManage;
        // The list flag alone does not reach detail. Example: viewStructures only gives
        // VIEW_STRUCTURES, while viewStructureDetail only gives both VIEW_STRUCTURES and
        // VIEW_STRUCTURE_DETAIL.
        boolean viewDetail = account.isViewStructureDetail() || purge || legacyManage;
        if (viewList)   authorities.add(auth("ROLE_ADMIN_VIEW_STRUCTURES"));
        if (viewDetail) authorities.add(auth("ROLE_ADMIN_VIEW_STRUCTURE_DETAIL"));
        if (purge)      authorities.add(auth("ROLE_ADMIN_PURGE_STRUCTURE"));
        // The legacy manage flag yields the MANAGE alias and both view roles, but not
        // PURGE_STRUCTURE, which needs the purge flag itself.
        if (purge || legacyManage) {
            authorities.add(auth(ROLE_MANAGE_STRUCTURES));
        }
    }

    /**
     * A new instance is created per call. SimpleGrantedAuthority compares by role string, so
     * repeated instances match the same checks.
     */
    private static SimpleGrantedAuthority auth(String role) {
        return new SimpleGrantedAuthority(role);
    }

    /**
     * Spring compares the submitted password against this stored hash with its configured password
     * encoder.
     */
    @Override public String getPassword() { return account.getPasswordHash(); }
    @Override public String getUsername() { return account.getUsername(); }
    /**
     * Always true, so account expiry is never a reason to reject a login here.
     */
    @Override public boolean isAccountNonExpired() { return true; }
    @Override public boolean isAccountNonLocked() {
        // A null ban date means the account is not locked.
        OffsetDateTime ban = account.getBannedUntil();
        // The account is locked until the ban moment has passed. With bannedUntil at 10:00, a
        // check at 09:59, or at exactly 10:00, gives false (locked), and one at 10:01 gives true.
        // isBefore compares instants, so differing offsets do not change the outcome.
        return ban == null || ban.isBefore(OffsetDateTime.now());
    }
    /**
     * Credential expiry is not modelled, so this is always true.
     */
    @Override public boolean isCredentialsNonExpired() { return true; }
    /**
     * The account's own enabled flag is returned unchanged. Spring rejects login for a disabled
     * account before any role is checked.
     */
    @Override public boolean isEnabled() { return account.isEnabled(); }
}
