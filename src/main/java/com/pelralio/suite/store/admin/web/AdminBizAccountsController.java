/*
 * Serves the admin pages for business user accounts: a paged, sortable and searchable list, a file
 * export of the same query, and a detail page. The list and the export resolve the sort column and
 * direction the same way through AdminListSortHelper. The default is createAt in descending order,
 * and any other column defaults to ascending. Both then use the search query when q holds
 * non-blank text and the full listing otherwise. The export reads a single page of up to 50,000
 * rows and turns each row into eight text cells. The detail page loads a view from
 * AdminBizDetailService and builds a breadcrumb label from the account's name.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.dto.AdminBusinessAccountListRow;
import com.pelralio.suite.store.admin.dto.AdminNavLink;
import com.pelralio.suite.store.admin.service.AdminBizDetailService;
import com.pelralio.suite.store.admin.service.AdminExportService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.UserAccountRepository;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Comptes back-office métier — liste, détail, export.
 */
@Controller
@RequestMapping("/admin/accounts")
public class AdminBizAccountsController {

    private final UserAccountRepository userAccountRepository;
    private final AdminBizDetailService adminBizDetailService;
    private final AdminExportService adminExportService;

    public AdminBizAccountsController(
            UserAccountRepository userAccountRepository,
            AdminBizDetailService adminBizDetailService,
            AdminExportService adminExportService
    ) {
        this.userAccountRepository = userAccountRepository;
        this.adminBizDetailService = adminBizDetailService;
        this.adminExportService = adminExportService;
    }

    // ==================== LIST ====================

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_BUSINESS_USERS')")
    public String list(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "24") int size,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) String sort,
            @RequestParam(required = false) String dir,
            Model model
    ) {
        // The allow-list BIZ_USER_ACCOUNTS limits which columns may be sorted on, and createAt is
        // passed as the fallback column.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.BIZ_USER_ACCOUNTS, "createAt");
        // The default direction depends on the resolved column and applies only when dir does not
        // override it. For example, sort=lastName with no dir gives ASC, while no sort at all
        // gives createAt DESC, so the newest accounts come first.
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("createAt") ? Sort.Direction.DESC : Sort.Direction.ASC);
        Sort s = AdminListSortHelper.singleSort(sortCol, sortDir);
        // Page and size go through the helper here, while the export builds its own fixed
        // PageRequest.
        Pageable pg = AdminListSortHelper.pageable(page, size, s);
        // A q of only spaces, such as "   ", counts as no search and falls through to the full
        // listing. A real term is trimmed before it is passed on.
        Page<AdminBusinessAccountListRow> data = (q != null && !q.isBlank())
                ? userAccountRepository.searchActiveForAdminList(q.trim(), pg)
                : userAccountRepository.findAllForAdminList(pg);
        model.addAttribute("page", data);
        // Null q is echoed as "" so the template's search box always has a string to render.
        model.addAttribute("q", q != null ? q : "");
        model.addAttribute("sortCol", sortCol);
        // The enum name is lowercased to "asc" or "desc", presumably the form the view uses for
        // its sort links.
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
        return "admin/biz/accounts";
    }

    // ==================== EXPORT ====================

    @GetMapping("/export")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_BUSINESS_USERS')")
    public ResponseEntity<byte[]> export(
            @RequestParam(defaultValue = "csv") String format,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) String sort,
            @RequestParam(required = false) String dir
    ) {
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.BIZ_USER_ACCOUNTS, "createAt");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("createAt") ? Sort.Direction.DESC : Sort.Direction.ASC);
        // The export always reads page 0 with a size of 50,000, so only the first 50,000 matching
        // rows, in the chosen sort order, are exported.
        Pageable pg = PageRequest.of(0, 50_000, AdminListSortHelper.singleSort(sortCol, sortDir));
        Page<AdminBusinessAccountListRow> data = (q != null && !q.isBlank())
                ? userAccountRepository.searchActiveForAdminList(q.trim(), pg)
                : userAccountRepository.findAllForAdminList(pg);

        // The header order must match the cell order in the mapping below, one header per cell.
        List<String> headers = List.of("ID", "Prénom", "Nom", "Téléphone", "Structure", "Structure ID", "Créé le", "Dernière connexion");
        // List.of rejects null elements, so every cell relies on str and fmt returning a non-null
        // string. Identifiers and text go through str, and the two timestamps go through fmt.
        List<List<String>> rows = data.getContent().stream().map(r -> List.of(
                AdminExportService.str(r.getId()),
                AdminExportService.str(r.getFirstName()),
                AdminExportService.str(r.getLastName()),
                AdminExportService.str(r.getPhone()),
                AdminExportService.str(r.getStructureName()),
                AdminExportService.str(r.getStructureId()),
                AdminExportService.fmt(r.getCreateAt()),
                AdminExportService.fmt(r.getLastConnectedAt())
        )).toList();

        // The requested format and the base name "comptes-metier" are handed to the export
        // service, which builds the download response.
        return adminExportService.download("comptes-metier", format, headers, rows);
    }

    // ==================== DETAIL ====================

    @GetMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_BUSINESS_USER_DETAIL')")
    public String detail(@PathVariable String id, Model model) {
        AdminBizDetailService.AccountDetailView view = adminBizDetailService.loadAccountDetail(id);
        UserAccount u = view.user();
        // Missing name parts become "" before trimming. For example, first name "Ana" with a null
        // last name gives "Ana " and then "Ana".
        String name = ((u.getFirstName() != null ? u.getFirstName() : "")
                + " " + (u.getLastName() != null ? u.getLastName() : "")).trim();
        // When both name parts are null, the label trims from " " to "", so the phone is used, and
        // "Compte" if the phone is also null.
        if (name.isBlank()) name = u.getPhone() != null ? u.getPhone() : "Compte";
        model.addAttribute("detail", view);
        // The last breadcrumb entry has a null link, marking the current page, and the first links
        // back to the list.
        model.addAttribute("breadcrumb", List.of(
                new AdminNavLink("Comptes métier", "/admin/accounts"),
                new AdminNavLink(name, null)
        ));
        return "admin/biz/account-detail";
    }
}
