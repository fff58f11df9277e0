/*
 * Reads the current thread's Spring Security context to find the signed-in admin and the admin
 * authorities they hold, and turns those answers into access checks and a landing URL. Every role
 * check goes through hasRole, where ROLE_ADMIN_SUPER matches any requested role, so a super admin
 * passes the composite checks, the require methods and the landing-path ladder. The require
 * methods throw Spring's AccessDeniedException, while the OrThrow accessors throw
 * IllegalStateException when no AdminPrincipal is present.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.security.AdminPrincipal;
import com.pelralio.suite.store.admin.support.PartnerScopeHelper;

import java.util.Arrays;
import java.util.Optional;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public final class AdminSecurityUtils {

  private AdminSecurityUtils() {}

  /**
   * Returns empty in three cases: there is no authentication, it is not marked authenticated, or
   * its principal is not an AdminPrincipal, as with an anonymous token.
   */
  public static Optional<AdminPrincipal> currentAdmin() {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    if (auth != null && auth.isAuthenticated() && auth.getPrincipal() instanceof AdminPrincipal p) {
      return Optional.of(p);
    }
    return Optional.empty();
  }

  public static String currentUsernameOrThrow() {
    return currentAdmin()
        .map(a -> a.getAccount().getUsername())
        .orElseThrow(() -> new IllegalStateException("Non authentifié"));
  }

  public static String currentAdminIdOrThrow() {
    return currentAdmin()
        .map(a -> a.getAccount().getId())
        .orElseThrow(() -> new IllegalStateException("Non authentifié"));
  }

  /**
   * One pass over the authorities sets two flags, and the result is true if the exact role string
   * is present or ROLE_ADMIN_SUPER is. For example, hasRole("ROLE_ADMIN_MANAGE_ADMINS") is true
   * for a super admin who holds no other authority. Matching is exact and case-sensitive, and no
   * ROLE_ prefix is added. A null role throws as soon as it is compared with an authority.
   */
  public static boolean hasRole(String role) {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    if (auth == null || !auth.isAuthenticated()) {
      return false;
    }
    boolean isSuper = false;
    boolean hasRole = false;
    for (GrantedAuthority ga : auth.getAuthorities()) {
      String authority = ga.getAuthority();
      if ("ROLE_ADMIN_SUPER".equals(authority)) {
        isSuper = true;
      }
      if (role.equals(authority)) {
        hasRole = true;
      }
    }
    return isSuper || hasRole;
  }

  /**
   * Stops at the first role that matches, and an empty argument list gives false. Each call to
   * hasRole reads the security context again.
   */
  public static boolean hasAnyRole(String... roles) {
    return Arrays.stream(roles).anyMatch(AdminSecurityUtils::hasRole);
  }

  /**
   * An empty roles array always throws, because hasAnyRole returns false for it.
   */
  public static void requireAnyRole(String... roles) {
    if (!hasAnyRole(roles)) {
      throw new AccessDeniedException("Droits insuffisants.");
    }
  }

  /** Compte partenaire « pur » : dashboard limité, sans accès à la console staff complète. */
  public static boolean isPartnerOnlyAccount() {
    // All three steps must pass in order: the partner-admin check, no staff-console permission,
    // and at least one partner permission. A super admin always fails the second step, because
    // ROLE_ADMIN_SUPER is in the staff list.
    if (!PartnerScopeHelper.isPartnerAdmin()) {
      return false;
    }
    if (hasStaffConsoleAccess()) {
      return false;
    }
    return hasAnyRole(
        "ROLE_ADMIN_PARTNER_VIEW_CLIENTS",
        "ROLE_ADMIN_PARTNER_VIEW_PAYMENTS",
        "ROLE_ADMIN_PARTNER_VIEW_COMMISSIONS",
        "ROLE_ADMIN_PARTNER_MANAGE_PROMO_CODES");
  }

  /**
   * Accès aux pages de la console standard (abonnements, paiements staff, messages, etc.).
   * Les permissions purement partenaires ne suffisent pas.
   */
  public static boolean hasStaffConsoleAccess() {
    // None of the ROLE_ADMIN_PARTNER_* authorities is in this list, so partner permissions alone
    // give false. A permission left out of the list does not open the console by itself.
    return hasAnyRole(
        "ROLE_ADMIN_SUPER",
        "ROLE_ADMIN_MANAGE_ADMINS",
        "ROLE_ADMIN_MANAGE_MIGRATION",
        "ROLE_ADMIN_VIEW_APP_UPDATES",
        "ROLE_ADMIN_UPLOAD_APP_UPDATE",
        "ROLE_ADMIN_DELETE_APP_UPDATE",
        "ROLE_ADMIN_VIEW_SYNC_STATUS",
        "ROLE_ADMIN_VIEW_INSTANCES",
        "ROLE_ADMIN_VIEW_DATABASE_STATS",
        "ROLE_ADMIN_VIEW_SUBSCRIPTIONS",
        "ROLE_ADMIN_VIEW_SUBSCRIPTION_DETAIL",
        "ROLE_ADMIN_RENEW_SUBSCRIPTION",
        "ROLE_ADMIN_ACTIVATE_SUBSCRIPTION_LICENCE",
        "ROLE_ADMIN_PURGE_SUBSCRIPTION",
        "ROLE_ADMIN_VIEW_PAYMENTS",
        "ROLE_ADMIN_MANAGE_PAYMENTS",
        "ROLE_ADMIN_VIEW_PROMO_CODES",
        "ROLE_ADMIN_MANAGE_PROMO_CODES",
        "ROLE_ADMIN_VIEW_STRUCTURES",
        "ROLE_ADMIN_VIEW_STRUCTURE_DETAIL",
        "ROLE_ADMIN_PURGE_STRUCTURE",
        "ROLE_ADMIN_VIEW_BUSINESS_USERS",
        "ROLE_ADMIN_VIEW_BUSINESS_USER_DETAIL",
        "ROLE_ADMIN_MANAGE_BUSINESS_USERS",
        "ROLE_ADMIN_VIEW_CLIENT_MESSAGES",
        "ROLE_ADMIN_MANAGE_CLIENT_MESSAGES",
        "ROLE_ADMIN_SUPPORT_VIEW",
        "ROLE_ADMIN_VIEW_LOCAL_PARTNERS",
        "ROLE_ADMIN_MANAGE_LOCAL_PARTNERS");
  }

  public static void requireStaffConsoleAccess() {
    if (!hasStaffConsoleAccess()) {
      throw new AccessDeniedException("Droits insuffisants.");
    }
  }

  /** Page d'accueil console selon les droits, ou page d'accès refusé à défaut. */
  public static String defaultLandingPath() {
    // Branches are tried top to bottom and the first match wins, so their order sets the priority.
    // Someone holding both ROLE_ADMIN_VIEW_PAYMENTS and ROLE_ADMIN_SUPPORT_VIEW lands on /admin,
    // not /admin/tickets. A super admin always lands on /admin, because hasRole matches every role
    // for them.
    if (hasAnyRole(
        "ROLE_ADMIN_SUPER",
        "ROLE_ADMIN_VIEW_SUBSCRIPTIONS",
        "ROLE_ADMIN_VIEW_STRUCTURES",
        "ROLE_ADMIN_VIEW_BUSINESS_USERS",
        "ROLE_ADMIN_VIEW_CLIENT_MESSAGES",
        "ROLE_ADMIN_VIEW_SYNC_STATUS",
        "ROLE_ADMIN_VIEW_INSTANCES",
        "ROLE_ADMIN_VIEW_DATABASE_STATS",
        "ROLE_ADMIN_VIEW_PAYMENTS",
        "ROLE_ADMIN_VIEW_PROMO_CODES")) {
      return "/admin";
    }
    if (hasAnyRole("ROLE_ADMIN_VIEW_LOCAL_PARTNERS", "ROLE_ADMIN_MANAGE_LOCAL_PARTNERS")) {
      return "/admin/local-partners";
    }
    if (hasAnyRole(
        "ROLE_ADMIN_PARTNER_VIEW_CLIENTS",
        "ROLE_ADMIN_PARTNER_VIEW_PAYMENTS",
        "ROLE_ADMIN_PARTNER_VIEW_COMMISSIONS",
        "ROLE_ADMIN_PARTNER_MANAGE_PROMO_CODES")) {
      return "/admin/partner";
    }
    if (hasAnyRole("ROLE_ADMIN_SUPPORT_VIEW")) {
      return "/admin/tickets";
    }
    if (hasAnyRole(
        "ROLE_ADMIN_VIEW_SUBSCRIPTION_DETAIL",
        "ROLE_ADMIN_RENEW_SUBSCRIPTION",
        "ROLE_ADMIN_ACTIVATE_SUBSCRIPTION_LICENCE",
        "ROLE_ADMIN_PURGE_SUBSCRIPTION")) {
      return "/admin/abonnements";
    }
    if (hasAnyRole("ROLE_ADMIN_MANAGE_PAYMENTS")) {
      return "/admin/payments";
    }
    if (hasAnyRole("ROLE_ADMIN_MANAGE_PROMO_CODES")) {
      return "/admin/promo-codes";
    }
    if (hasAnyRole("ROLE_ADMIN_VIEW_STRUCTURE_DETAIL", "ROLE_ADMIN_PURGE_STRUCTURE")) {
      return "/admin/structures";
    }
    if (hasAnyRole("ROLE_ADMIN_VIEW_BUSINESS_USER_DETAIL")) {
      return "/admin/accounts";
    }
    if (hasAnyRole(
        "ROLE_ADMIN_VIEW_CLIENT_MESSAGES",
        "ROLE_ADMIN_MANAGE_CLIENT_MESSAGES")) {
      return "/admin/client-messages";
    }
    if (hasAnyRole("ROLE_ADMIN_VIEW_APP_UPDATES", "ROLE_ADMIN_UPLOAD_APP_UPDATE")) {
      return "/admin/app-updates";
    }
    if (hasAnyRole("ROLE_ADMIN_MANAGE_MIGRATION")) {
      return "/admin/migration";
    }
    if (hasAnyRole("ROLE_ADMIN_MANAGE_ADMINS")) {
      return "/admin/users";
    }
    // Reached only when the admin holds none of the authorities checked above. An example is an
    // account whose only authority is ROLE_ADMIN_DELETE_APP_UPDATE.
    return "/admin/access-denied";
  }
}
