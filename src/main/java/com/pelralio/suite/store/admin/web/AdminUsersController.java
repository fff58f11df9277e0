/*
 * Serves the admin console pages that list, export, create and edit console admin accounts. Each
 * mutating POST handler first resolves the acting admin's username, then delegates to
 * AdminAccountService and reports the outcome through a flash attribute before redirecting
 * (post-redirect-get). The list and export handlers resolve sort column and direction the same way
 * through AdminListSortHelper: username defaults to ascending, any other column to descending.
 * Permission checkboxes travel from request parameters through
 * AdminUserPermissionBinding.fromParams into the service; for display, AdminUserForm.fromAccount
 * maps AdminAccountPermissions back onto form fields. Every handler requires ADMIN_SUPER or
 * ADMIN_MANAGE_ADMINS, except delete, which requires ADMIN_SUPER alone.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.dto.AdminAccountPermissions;
import com.pelralio.suite.store.admin.service.AdminExportService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.config.security.StringUtils;
import com.pelralio.suite.store.models.AdminAccount;
import com.pelralio.suite.store.services.AdminAccountService;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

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
 * Stateless Spring MVC controller mounted under /admin/users; its only state is the two services
 * injected at construction.
 */
@Controller
@RequestMapping("/admin/users")
public class AdminUsersController {
  private final AdminAccountService adminAccountService;
  private final AdminExportService adminExportService;

  /**
   * Constructor injection, so both services are final and set once when Spring builds the
   * controller.
   */
  public AdminUsersController(AdminAccountService adminAccountService, AdminExportService adminExportService) {
    this.adminAccountService = adminAccountService;
    this.adminExportService = adminExportService;
  }

  /**
   * Renders one page of console admins. Page and size default to 0 and 20, so a bare GET shows the
   * first twenty accounts.
   */
  @GetMapping
  @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_ADMINS')")
  public String list(@RequestParam(defaultValue = "0") int page, @RequestParam(defaultValue = "20") int size,
      @RequestParam(required = false) String sort, @RequestParam(required = false) String dir, Model model) {
    // The requested sort is checked against the ADMIN_ACCOUNT field set, with username as the
    // fallback, so an unknown or missing sort value sorts by username.
    String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.ADMIN_ACCOUNT, "username");
    // The default direction depends on the resolved column. With no parameters the list is
    // username ascending; with sort=createdAt and no dir it is newest first (DESC).
    Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
        sortCol.equals("username") ? Sort.Direction.ASC : Sort.Direction.DESC);
    // The page request carries a single sort key, so there is no secondary ordering when values
    // tie.
    Pageable pg = AdminListSortHelper.pageable(page, size, AdminListSortHelper.singleSort(sortCol, sortDir));
    Page<AdminAccount> data = adminAccountService.findConsoleAdmins(pg);
    model.addAttribute("page", data);
    model.addAttribute("sortCol", sortCol);
    // The template gets the direction as lowercase "asc" or "desc", not the enum constant name.
    model.addAttribute("sortDir", sortDir.name().toLowerCase());
    return "admin/users-list";
  }

  /**
   * Produces a downloadable file of console admins, CSV by default, sorted with the same rules as
   * the list page but in memory instead of through a Pageable.
   */
  @GetMapping("/export")
  @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_ADMINS')")
  public ResponseEntity<byte[]> export(
      @RequestParam(defaultValue = "csv") String format,
      @RequestParam(required = false) String sort, @RequestParam(required = false) String dir) {
    String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.ADMIN_ACCOUNT, "username");
    Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
        sortCol.equals("username") ? Sort.Direction.ASC : Sort.Direction.DESC);
    // Loads the unpaged list of console admins; sorting and the row cap are applied after loading.
    List<AdminAccount> accounts = adminAccountService.findConsoleAdmins();
    // The comparator is chosen by sortCol inside the lambda. Ascending order is the comparator's
    // natural order, and DESC reverses it by negating the result.
    accounts = accounts.stream().sorted((a, b) -> {
      Comparator<AdminAccount> cmp = switch (sortCol) {
        // Booleans compare false before true, so ascending puts non-super admins first and DESC
        // puts super admins first.
        case "superAdmin"  -> Comparator.comparing(AdminAccount::isSuperAdmin);
        case "enabled"     -> Comparator.comparing(AdminAccount::isEnabled);
        // Null ban dates go last in ascending order. Because DESC negates the whole comparison,
        // nulls come first in descending order: accounts A (null), B (later) and C (earlier) sort
        // C, B, A ascending and A, B, C descending.
        case "bannedUntil" -> Comparator.comparing(AdminAccount::getBannedUntil, Comparator.nullsLast(Comparator.naturalOrder()));
        case "createdAt"   -> Comparator.comparing(AdminAccount::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder()));
        // Covers username and any other column pickField may return. The case-insensitive order
        // makes "alice" and "Bob" sort as a, b instead of putting uppercase first.
        default            -> Comparator.comparing(AdminAccount::getUsername, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
      };
      int r = cmp.compare(a, b);
      // Negation rather than reversed() keeps one comparator path for both directions. It also
      // flips null placement, as noted above.
      return sortDir == Sort.Direction.DESC ? -r : r;
    }).limit(50_000).toList();
    // Column titles are in French, and their order must match the cell order built for each row
    // below.
    List<String> headers = List.of("Identifiant", "Super admin", "Actif", "Banni jusqu\u2019au", "Cr\u00e9\u00e9 le");
    // Each account becomes five text cells in header order. Booleans render as Oui/Non, and
    // strings and timestamps go through AdminExportService's formatting helpers.
    List<List<String>> data = accounts.stream().map(a -> List.of(
        AdminExportService.str(a.getUsername()),
        a.isSuperAdmin() ? "Oui" : "Non",
        a.isEnabled() ? "Oui" : "Non",
        AdminExportService.fmt(a.getBannedUntil()),
        AdminExportService.fmt(a.getCreatedAt())
    )).toList();
    // The base name "administrateurs" and the requested format are passed on; building the
    // response body and headers is left to the export service.
    return adminExportService.download("administrateurs", format, headers, data);
  }

  /**
   * Opens the shared user-form template in create mode with an empty form object.
   */
  @GetMapping("/new")
  @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_ADMINS')")
  public String createForm(Model model) {
    model.addAttribute("form", new AdminUserForm());
    // The edit flag tells the shared template which mode to render: false here, true in editForm.
    model.addAttribute("edit", false);
    return "admin/user-form";
  }

  /**
   * Creates an account. Each permission checkbox defaults to false, so an unchecked box (which
   * browsers omit from the post) means the permission is not granted.
   */
  @PostMapping("/new")
  @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_ADMINS')")
  public String create(@RequestParam String username, @RequestParam String password, @RequestParam String secretKey,
      @RequestParam(defaultValue = "false") boolean manageAdmins, @RequestParam(defaultValue = "false") boolean manageMigration,
      @RequestParam(defaultValue = "false") boolean viewAppUpdates, @RequestParam(defaultValue = "false") boolean appUpload,
      @RequestParam(defaultValue = "false") boolean appDelete, @RequestParam(defaultValue = "false") boolean viewSyncStatus,
      @RequestParam(defaultValue = "false") boolean viewInstances, @RequestParam(defaultValue = "false") boolean viewDatabaseStats,
      @RequestParam(defaultValue = "false") boolean viewSubscriptions, @RequestParam(defaultValue = "false") boolean viewSubscriptionDetail,
      @RequestParam(defaultValue = "false") boolean subscriptionRenew,
      @RequestParam(defaultValue = "false") boolean subscriptionActivateLicence,
      @RequestParam(defaultValue = "false") boolean subscriptionPurge,
      @RequestParam(defaultValue = "false") boolean viewPayments, @RequestParam(defaultValue = "false") boolean managePayments,
      @RequestParam(defaultValue = "false") boolean viewPromoCodes, @RequestParam(defaultValue = "false") boolean managePromoCodes,
      @RequestParam(defaultValue = "false") boolean viewStructures, @RequestParam(defaultValue = "false") boolean viewStructureDetail,
      @RequestParam(defaultValue = "false") boolean structurePurge,
      @RequestParam(defaultValue = "false") boolean viewBusinessUsers,
      @RequestParam(defaultValue = "false") boolean viewBusinessUserDetail,
      @RequestParam(defaultValue = "false") boolean viewClientMessages,
      @RequestParam(defaultValue = "false") boolean manageClientMessages,
      @RequestParam(defaultValue = "false") boolean manageSupport,
      @RequestParam(defaultValue = "false") boolean supportViewTickets,
      @RequestParam(defaultValue = "false") boolean supportCreateTickets,
      @RequestParam(defaultValue = "false") boolean supportChangeStatus,
      @RequestParam(defaultValue = "false") boolean supportAssignTickets,
      @RequestParam(defaultValue = "false") boolean supportTicketMessages,
      @RequestParam(defaultValue = "false") boolean supportInternalNotes,
      @RequestParam(defaultValue = "false") boolean supportEditTicket,
      @RequestParam(defaultValue = "false") boolean supportCloseTickets,
      @RequestParam(defaultValue = "false") boolean supportSubscribeTickets,
      @RequestParam(defaultValue = "false") boolean viewLocalPartners,
      @RequestParam(defaultValue = "false") boolean manageLocalPartners,
      @RequestParam(defaultValue = "false") boolean viewSuitePay,
      @RequestParam(defaultValue = "false") boolean manageSuitePay,
      @RequestParam(defaultValue = "false") boolean manageSuitePayFees,
      @RequestParam(defaultValue = "false") boolean viewSuitePayTransactions,
      RedirectAttributes ra) {
    try {
      // Resolving the actor inside the try means a failure to find the current user also becomes a
      // flash error instead of an error page.
      String actor = AdminSecurityUtils.currentUsernameOrThrow();
      // fromParams takes the flags by position, so this argument order must match its signature.
      // The same order is used in updatePermissions, and adding a permission means changing both
      // calls, fromParams and AdminUserForm together.
      adminAccountService.create(actor, username, password, secretKey, AdminUserPermissionBinding.fromParams(
          manageAdmins, manageMigration, viewAppUpdates, appUpload, appDelete, viewSyncStatus,
          viewInstances, viewDatabaseStats, viewSubscriptions, viewSubscriptionDetail,
          subscriptionRenew, subscriptionActivateLicence, subscriptionPurge,
          viewPayments, managePayments, viewPromoCodes, managePromoCodes,
          viewStructures, viewStructureDetail, structurePurge, viewBusinessUsers, viewBusinessUserDetail,
          viewClientMessages, manageClientMessages,
          manageSupport, supportViewTickets, supportCreateTickets, supportChangeStatus,
          supportAssignTickets, supportTicketMessages, supportInternalNotes, supportEditTicket,
          supportCloseTickets, supportSubscribeTickets, viewLocalPartners, manageLocalPartners,
          viewSuitePay, manageSuitePay, manageSuitePayFees, viewSuitePayTransactions));
      // On success the user goes back to the list, where the flash message is shown once.
      ra.addFlashAttribute("msg", "Compte créé.");
      return "redirect:/admin/users";
    } catch (Exception e) {
      // Any exception's message is shown to the operator. The redirect reloads createForm, which
      // builds a fresh empty form, so the values that were entered are not carried back.
      ra.addFlashAttribute("error", e.getMessage());
      return "redirect:/admin/users/new";
    }
  }

  /**
   * Loads an account for editing. An unknown id makes orElseThrow throw NoSuchElementException
   * outside any try, so no flash message is produced for that case.
   */
  @GetMapping("/{id}/edit")
  @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_ADMINS')")
  public String editForm(@PathVariable String id, Model model, RedirectAttributes ra) {
    AdminAccount a = adminAccountService.findById(id).orElseThrow();
    // Accounts linked to a local partner are refused and sent back to the list with a message, not
    // shown in this form.
    if (isPartnerAccount(a)) {
      ra.addFlashAttribute("error", "Ce compte appartient au portail partenaire.");
      return "redirect:/admin/users";
    }
    // The form is filled from the stored account so checkboxes reflect the current grants.
    model.addAttribute("form", AdminUserForm.fromAccount(a));
    model.addAttribute("edit", true);
    return "admin/user-form";
  }

  /**
   * Replaces an account's permission set. Because absent checkboxes default to false, every
   * permission not posted is revoked, not left unchanged.
   */
  @PostMapping("/{id}/permissions")
  @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_ADMINS')")
  public String updatePermissions(@PathVariable String id,
      @RequestParam(defaultValue = "false") boolean manageAdmins, @RequestParam(defaultValue = "false") boolean manageMigration,
      @RequestParam(defaultValue = "false") boolean viewAppUpdates, @RequestParam(defaultValue = "false") boolean appUpload,
      @RequestParam(defaultValue = "false") boolean appDelete, @RequestParam(defaultValue = "false") boolean viewSyncStatus,
      @RequestParam(defaultValue = "false") boolean viewInstances, @RequestParam(defaultValue = "false") boolean viewDatabaseStats,
      @RequestParam(defaultValue = "false") boolean viewSubscriptions, @RequestParam(defaultValue = "false") boolean viewSubscriptionDetail,
      @RequestParam(defaultValue = "false") boolean subscriptionRenew,
      @RequestParam(defaultValue = "false") boolean subscriptionActivateLicence,
      @RequestParam(defaultValue = "false") boolean subscriptionPurge,
      @RequestParam(defaultValue = "false") boolean viewPayments, @RequestParam(defaultValue = "false") boolean managePayments,
      @RequestParam(defaultValue = "false") boolean viewPromoCodes, @RequestParam(defaultValue = "false") boolean managePromoCodes,
      @RequestParam(defaultValue = "false") boolean viewStructures, @RequestParam(defaultValue = "false") boolean viewStructureDetail,
      @RequestParam(defaultValue = "false") boolean structurePurge,
      @RequestParam(defaultValue = "false") boolean viewBusinessUsers,
      @RequestParam(defaultValue = "false") boolean viewBusinessUserDetail,
      @RequestParam(defaultValue = "false") boolean viewClientMessages,
      @RequestParam(defaultValue = "false") boolean manageClientMessages,
      @RequestParam(defaultValue = "false") boolean manageSupport,
      @RequestParam(defaultValue = "false") boolean supportViewTickets,
      @RequestParam(defaultValue = "false") boolean supportCreateTickets,
      @RequestParam(defaultValue = "false") boolean supportChangeStatus,
      @RequestParam(defaultValue = "false") boolean supportAssignTickets,
      @RequestParam(defaultValue = "false") boolean supportTicketMessages,
      @RequestParam(defaultValue = "false") boolean supportInternalNotes,
      @RequestParam(defaultValue = "false") boolean supportEditTicket,
      @RequestParam(defaultValue = "false") boolean supportCloseTickets,
      @RequestParam(defaultValue = "false") boolean supportSubscribeTickets,
      @RequestParam(defaultValue = "false") boolean viewLocalPartners,
      @RequestParam(defaultValue = "false") boolean manageLocalPartners,
      @RequestParam(defaultValue = "false") boolean viewSuitePay,
      @RequestParam(defaultValue = "false") boolean manageSuitePay,
      @RequestParam(defaultValue = "false") boolean manageSuitePayFees,
      @RequestParam(defaultValue = "false") boolean viewSuitePayTransactions,
      RedirectAttributes ra) {
    try {
      String actor = AdminSecurityUtils.currentUsernameOrThrow();
      // Same positional flag order as in create; the service receives the actor so it can apply
      // its own rules about who may change what.
      adminAccountService.updatePermissions(actor, id, AdminUserPermissionBinding.fromParams(
          manageAdmins, manageMigration, viewAppUpdates, appUpload, appDelete, viewSyncStatus,
          viewInstances, viewDatabaseStats, viewSubscriptions, viewSubscriptionDetail,
          subscriptionRenew, subscriptionActivateLicence, subscriptionPurge,
          viewPayments, managePayments, viewPromoCodes, managePromoCodes,
          viewStructures, viewStructureDetail, structurePurge, viewBusinessUsers, viewBusinessUserDetail,
          viewClientMessages, manageClientMessages,
          manageSupport, supportViewTickets, supportCreateTickets, supportChangeStatus,
          supportAssignTickets, supportTicketMessages, supportInternalNotes, supportEditTicket,
          supportCloseTickets, supportSubscribeTickets, viewLocalPartners, manageLocalPartners,
          viewSuitePay, manageSuitePay, manageSuitePayFees, viewSuitePayTransactions));
      ra.addFlashAttribute("msg", "Permissions mises à jour.");
    } catch (Exception e) {
      ra.addFlashAttribute("error", e.getMessage());
    }
    // Success and failure both return to the edit page, with either msg or error set.
    return "redirect:/admin/users/" + id + "/edit";
  }

  /**
   * Sets a password chosen by the operator; any checks on the new value are left to the service.
   */
  @PostMapping("/{id}/password")
  @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_ADMINS')")
  public String updatePassword(@PathVariable String id, @RequestParam String newPassword, RedirectAttributes ra) {
    try {
      String actor = AdminSecurityUtils.currentUsernameOrThrow();
      adminAccountService.updatePassword(actor, id, newPassword);
      ra.addFlashAttribute("msg", "Mot de passe mis à jour.");
    } catch (Exception e) {
      ra.addFlashAttribute("error", e.getMessage());
    }
    return "redirect:/admin/users/" + id + "/edit";
  }

  /**
   * Replaces the password with a random twelve-character value generated here.
   */
  @PostMapping("/{id}/reset-password")
  @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_ADMINS')")
  public String resetPassword(@PathVariable String id, RedirectAttributes ra) {
    try {
      String actor = AdminSecurityUtils.currentUsernameOrThrow();
      // Sets a random password through the same service path as a manual change, so the same actor
      // checks apply. The flash message shows that value to the operator.
      String tempPassword = StringUtils.generateRandomString(12);
      adminAccountService.updatePassword(actor, id, tempPassword);
      ra.addFlashAttribute("msg", "Mot de passe réinitialisé à " + tempPassword + ".");
    } catch (Exception e) {
      ra.addFlashAttribute("error", e.getMessage());
    }
    return "redirect:/admin/users/" + id + "/edit";
  }

  /**
   * Replaces the account's secret key with the posted value through the service.
   */
  @PostMapping("/{id}/secret")
  @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_ADMINS')")
  public String updateSecret(@PathVariable String id, @RequestParam String newSecret, RedirectAttributes ra) {
    try {
      String actor = AdminSecurityUtils.currentUsernameOrThrow();
      adminAccountService.updateSecretKey(actor, id, newSecret);
      ra.addFlashAttribute("msg", "Clé secrète mise à jour.");
    } catch (Exception e) {
      ra.addFlashAttribute("error", e.getMessage());
    }
    return "redirect:/admin/users/" + id + "/edit";
  }

  /**
   * enabled has no default, so a post without it fails parameter binding before this method runs
   * and never reaches the try block.
   */
  @PostMapping("/{id}/enabled")
  @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_ADMINS')")
  public String setEnabled(@PathVariable String id, @RequestParam boolean enabled, RedirectAttributes ra) {
    try {
      String actor = AdminSecurityUtils.currentUsernameOrThrow();
      adminAccountService.setEnabled(actor, id, enabled);
      ra.addFlashAttribute("msg", "État du compte mis à jour.");
    } catch (Exception e) {
      ra.addFlashAttribute("error", e.getMessage());
    }
    return "redirect:/admin/users/" + id + "/edit";
  }

  /**
   * Handles three cases: clearBan true lifts the ban, a blank date bans for a hundred years, and a
   * non-blank date bans until that instant.
   */
  @PostMapping("/{id}/ban")
  @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_ADMINS')")
  public String ban(@PathVariable String id,
      @RequestParam(required = false) String bannedUntil,
      @RequestParam(required = false, defaultValue = "false") boolean clearBan,
      RedirectAttributes ra) {
    try {
      String actor = AdminSecurityUtils.currentUsernameOrThrow();
      // null is what is passed to the service when clearBan is set, which lifts the ban; any
      // bannedUntil sent alongside clearBan is ignored.
      OffsetDateTime until = null;
      if (!clearBan) {
        if (bannedUntil == null || bannedUntil.isBlank()) {
          // Empty = permanent ban (100 years)
          until = OffsetDateTime.now().plusYears(100);
        } else {
          try {
            // OffsetDateTime.parse needs ISO-8601 text that includes a UTC offset. A local
            // date-time without an offset fails, and the message below is shown instead.
            until = OffsetDateTime.parse(bannedUntil);
          } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Date/heure invalides (ISO-8601 attendu).");
          }
        }
      }
      // The value passed here is null only when clearBan is set; every other path has set it.
      adminAccountService.setBannedUntil(actor, id, until);
      // The success message is chosen by clearBan alone, so a permanent ban also reads as banned
      // until the given date.
      ra.addFlashAttribute("msg", clearBan ? "Bannissement levé." : "Compte banni jusqu'à la date indiquée.");
    } catch (Exception e) {
      ra.addFlashAttribute("error", e.getMessage());
    }
    return "redirect:/admin/users/" + id + "/edit";
  }

  /**
   * Deletion alone is limited to ADMIN_SUPER; ADMIN_MANAGE_ADMINS is not enough here.
   */
  @PostMapping("/{id}/delete")
  @PreAuthorize("hasRole('ADMIN_SUPER')")
  public String delete(@PathVariable String id, RedirectAttributes ra) {
    try {
      String actor = AdminSecurityUtils.currentUsernameOrThrow();
      adminAccountService.delete(actor, id);
      ra.addFlashAttribute("msg", "Compte supprimé.");
      // On success the list is shown, because the deleted account's edit page no longer exists; on
      // failure the operator returns to that edit page.
      return "redirect:/admin/users";
    } catch (Exception e) {
      ra.addFlashAttribute("error", e.getMessage());
      return "redirect:/admin/users/" + id + "/edit";
    }
  }

  /**
   * Treats a non-blank localPartnerId as a partner account; a null or blank one counts as a
   * console account. Used by editForm.
   */
  private static boolean isPartnerAccount(AdminAccount a) {
    return a.getLocalPartnerId() != null && !a.getLocalPartnerId().isBlank();
  }

  /**
   * Backing object for the user-form template. Lombok generates the getters and setters the
   * template binds to, and the no-arg constructor gives the all-false blank form used by
   * createForm.
   */
  @Data
  @NoArgsConstructor
  public static class AdminUserForm {
    /**
     * Stays null for a new account; fromAccount sets it when editing.
     */
    private String id;
    private String username;
    private boolean manageAdmins; private boolean manageMigration; private boolean viewAppUpdates; private boolean appUpload; private boolean appDelete;
    private boolean viewSyncStatus; private boolean viewInstances; private boolean viewDatabaseStats;
    private boolean viewSubscriptions; private boolean viewSubscriptionDetail; private boolean subscriptionRenew;
    private boolean subscriptionActivateLicence;
    private boolean subscriptionPurge;
    private boolean viewPayments; private boolean managePayments; private boolean viewPromoCodes; private boolean managePromoCodes;
    private boolean viewStructures; private boolean viewStructureDetail; private boolean structurePurge;
    private boolean viewBusinessUsers; private boolean viewBusinessUserDetail;
    private boolean viewClientMessages; private boolean manageClientMessages;
    private boolean manageSupport; private boolean supportViewTickets; private boolean supportCreateTickets; private boolean supportChangeStatus; private boolean supportAssignTickets;
    private boolean supportTicketMessages; private boolean supportInternalNotes; private boolean supportEditTicket; private boolean supportCloseTickets; private boolean supportSubscribeTickets;
    private boolean viewLocalPartners; private boolean manageLocalPartners;
    private boolean viewSuitePay; private boolean manageSuitePay; private boolean manageSuitePayFees; private boolean viewSuitePayTransactions;
    /**
     * enabled and superAdmin come straight from the account rather than from
     * AdminAccountPermissions, and no permission POST handler accepts them as flags.
     */
    private boolean enabled;
    private boolean superAdmin;

    /**
     * Builds the edit form from a stored account. Every permission flag is copied from
     * AdminAccountPermissions.fromAccount, so the form shows the same derived values the
     * permission model reports, not raw account columns.
     */
    public static AdminUserForm fromAccount(AdminAccount a) {
      AdminUserForm f = new AdminUserForm();
      f.setId(a.getId());
      f.setUsername(a.getUsername());
      AdminAccountPermissions p = AdminAccountPermissions.fromAccount(a);
      f.setManageAdmins(p.manageAdmins()); f.setManageMigration(p.manageMigration());
      f.setViewAppUpdates(p.viewAppUpdates()); f.setAppUpload(p.appUpload()); f.setAppDelete(p.appDelete());
      f.setViewSyncStatus(p.viewSyncStatus()); f.setViewInstances(p.viewInstances()); f.setViewDatabaseStats(p.viewDatabaseStats());
      f.setViewSubscriptions(p.viewSubscriptions()); f.setViewSubscriptionDetail(p.viewSubscriptionDetail()); f.setSubscriptionRenew(p.subscriptionRenew());
      f.setSubscriptionActivateLicence(p.subscriptionActivateLicence());
      f.setSubscriptionPurge(p.subscriptionPurge());
      f.setViewPayments(p.viewPayments()); f.setManagePayments(p.managePayments());
      f.setViewPromoCodes(p.viewPromoCodes()); f.setManagePromoCodes(p.managePromoCodes());
      f.setViewStructures(p.viewStructures()); f.setViewStructureDetail(p.viewStructureDetail());
      f.setStructurePurge(p.structurePurge());
      f.setViewBusinessUsers(p.viewBusinessUsers()); f.setViewBusinessUserDetail(p.viewBusinessUserDetail());
      f.setViewClientMessages(p.viewClientMessages()); f.setManageClientMessages(p.manageClientMessages());
      f.setManageSupport(p.manageSupport()); f.setSupportViewTickets(p.supportViewTickets()); f.setSupportCreateTickets(p.supportCreateTickets());
      f.setSupportChangeStatus(p.supportChangeStatus()); f.setSupportAssignTickets(p.supportAssignTickets());
      f.setSupportTicketMessages(p.supportTicketMessages()); f.setSupportInternalNotes(p.supportInternalNotes());
      f.setSupportEditTicket(p.supportEditTicket());
      f.setSupportCloseTickets(p.supportCloseTickets());
      f.setSupportSubscribeTickets(p.supportSubscribeTickets());
      f.setViewLocalPartners(p.viewLocalPartners()); f.setManageLocalPartners(p.manageLocalPartners());
      f.setViewSuitePay(p.viewSuitePay()); f.setManageSuitePay(p.manageSuitePay());
      f.setManageSuitePayFees(p.manageSuitePayFees()); f.setViewSuitePayTransactions(p.viewSuitePayTransactions());
      f.setEnabled(a.isEnabled());
      f.setSuperAdmin(a.isSuperAdmin());
      return f;
    }
  }
}
