/*
 * Shows and exports the synchronisation status of each structure. The page and the export both
 * load every row from the portal service, copy them into a mutable list and sort them in memory
 * with the same sort helper and defaults. The page then slices one page out of the sorted list,
 * while the export turns each row into ten strings that line up with a fixed header list and hands
 * them to the export service.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.dto.AdminStructureSyncRow;
import com.pelralio.suite.store.admin.service.AdminExportService;
import com.pelralio.suite.store.admin.service.AdminPortalService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/admin/sync")
public class AdminSyncStatusController {

    private final AdminPortalService adminPortalService;
    private final AdminExportService adminExportService;

    public AdminSyncStatusController(AdminPortalService adminPortalService, AdminExportService adminExportService) {
        this.adminPortalService = adminPortalService;
        this.adminExportService = adminExportService;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SYNC_STATUS')")
    public String page(@RequestParam(defaultValue = "0") int page,
                       @RequestParam(defaultValue = "24") int size,
                       @RequestParam(required = false) String sort,
                       @RequestParam(required = false) String dir,
                       Model model) {
        // structureName is passed as the fallback column. The default direction is ascending for
        // the name column and descending for every other column, and it applies when dir does not
        // give one.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.STRUCTURE_SYNC, "structureName");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("structureName") ? Sort.Direction.ASC : Sort.Direction.DESC);
        Comparator<AdminStructureSyncRow> cmp = AdminListSortHelper.structureSyncComparator(sortCol, sortDir);
        // The rows are copied into an ArrayList so they can be sorted in place whatever kind of
        // list the service returns.
        List<AdminStructureSyncRow> allRows = new ArrayList<>(adminPortalService.loadStructureSyncRows());
        allRows.sort(cmp);

        // The active count is taken over all rows, not just the current page, and 24 is passed to
        // the template as the window in hours.
        model.addAttribute("structureSyncActiveWindowHours", 24);
        model.addAttribute("structureSyncActiveCount", allRows.stream().filter(AdminStructureSyncRow::syncActive).count());
        // A negative page becomes 0 and the size is clamped to 1..100, so page -2 with size 500
        // becomes page 0 with size 100.
        Pageable pg = PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 100));
        model.addAttribute("sortCol", sortCol);
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
        int total = allRows.size();
        int start = (int) pg.getOffset();
        // An offset at or past the end yields an empty page that still reports the real total:
        // with 30 rows and size 24, page 2 has offset 48 and comes back empty.
        if (start >= total || total == 0) {
            model.addAttribute("page", new PageImpl<>(List.of(), pg, total));
        } else {
            // With 30 rows and size 24, page 1 has start 24 and end min(48, 30) = 30, which gives
            // six rows.
            int end = Math.min(start + pg.getPageSize(), total);
            model.addAttribute("page", new PageImpl<>(allRows.subList(start, end), pg, total));
        }
        return "admin/sync-status";
    }

    @GetMapping("/export")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SYNC_STATUS')")
    public ResponseEntity<byte[]> export(@RequestParam(defaultValue = "csv") String format,
                                         @RequestParam(required = false) String sort,
                                         @RequestParam(required = false) String dir) {
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.STRUCTURE_SYNC, "structureName");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("structureName") ? Sort.Direction.ASC : Sort.Direction.DESC);
        Comparator<AdminStructureSyncRow> cmp = AdminListSortHelper.structureSyncComparator(sortCol, sortDir);
        List<AdminStructureSyncRow> rows = new ArrayList<>(adminPortalService.loadStructureSyncRows());
        rows.sort(cmp);
        // The order of these headers must match the order of the values built for each row below.
        List<String> headers = List.of(
                "Structure", "ID", "Expiration abonnement", "Abonnement expiré",
                "Dernier pull", "Dernier push", "Changements", "Version", "Sync actif", "Conflits 24h");
        // Booleans are written as Oui or Non, timestamps go through fmt and other values through
        // str, giving exactly ten cells per row.
        List<List<String>> data = rows.stream()
                .map(r -> List.of(
                        AdminExportService.str(r.structureName()),
                        AdminExportService.str(r.structureId()),
                        AdminExportService.fmt(r.abonnementExpireAt()),
                        r.abonnementExpired() ? "Oui" : "Non",
                        AdminExportService.fmt(r.lastSuccessPullAt()),
                        AdminExportService.fmt(r.lastSuccessPushAt()),
                        AdminExportService.str(r.totalChanges()),
                        AdminExportService.str(r.lastVersion()),
                        r.syncActive() ? "Oui" : "Non",
                        AdminExportService.str(r.conflictsLast24h())))
                .toList();
        // The requested format is passed through unchanged, with "sync-structures" as the export
        // base name.
        return adminExportService.download("sync-structures", format, headers, data);
    }
}
