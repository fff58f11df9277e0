/*
 * Serves the database statistics page with a media-compression tab and a schema tab, plus two JSON
 * POST endpoints. The page loads every table's statistics, marks protected tables, sorts the whole
 * list in memory, then cuts out the requested page by hand. Totals are computed over all tables.
 * One endpoint truncates a table with CASCADE and is limited to ADMIN_SUPER. The other runs a
 * recompression batch over stored media. Both answer with an "ok" flag: 400 for
 * IllegalArgumentException on truncation, 500 for other failures.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.dto.AdminTabLink;
import com.pelralio.suite.store.admin.dto.FileRecompressionResultRow;
import com.pelralio.suite.store.admin.dto.TableStatRow;
import com.pelralio.suite.store.admin.service.AdminDatabaseTableAdminService;
import com.pelralio.suite.store.admin.service.AdminMediaCompressionAdminService;
import com.pelralio.suite.store.admin.service.AdminPortalService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.services.media.TargetSizeMediaCompressionService;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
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
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/admin/database-stats")
public class AdminDatabaseStatsController {

    private static final Logger log =
            LoggerFactory.getLogger(AdminDatabaseStatsController.class);

    private final AdminPortalService adminPortalService;
    private final AdminDatabaseTableAdminService databaseTableAdminService;
    private final AdminMediaCompressionAdminService mediaCompressionAdminService;
    private final TargetSizeMediaCompressionService mediaCompressionService;

    public AdminDatabaseStatsController(AdminPortalService adminPortalService,
                                        AdminDatabaseTableAdminService databaseTableAdminService,
                                        AdminMediaCompressionAdminService mediaCompressionAdminService,
                                        TargetSizeMediaCompressionService mediaCompressionService) {
        this.adminPortalService = adminPortalService;
        this.databaseTableAdminService = databaseTableAdminService;
        this.mediaCompressionAdminService = mediaCompressionAdminService;
        this.mediaCompressionService = mediaCompressionService;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_DATABASE_STATS')")
    public String page(@RequestParam(defaultValue = "0") int page,
                       @RequestParam(defaultValue = "30") int size,
                       @RequestParam(required = false) String sort,
                       @RequestParam(required = false) String dir,
                       @RequestParam(required = false) String flash,
                       @RequestParam(defaultValue = "schema") String tab,
                       Model model) {
        // Any tab value other than "compression", ignoring case, falls back to "schema". This way
        // the template only ever receives one of the two known tab ids.
        String activeTab = "compression".equalsIgnoreCase(tab) ? "compression" : "schema";
        model.addAttribute("activeTab", activeTab);
        model.addAttribute("tabs", List.of(
                new AdminTabLink("compression", "Compression médias", "/admin/database-stats?tab=compression"),
                new AdminTabLink("schema", "Schéma & tables", "/admin/database-stats?tab=schema")));
        // The target size is shown in KB using integer division. For example, 204800 bytes gives
        // 200, and any remainder is dropped.
        model.addAttribute("compressionTargetKo", mediaCompressionService.getTargetBytes() / 1024);
        // The requested sort field is checked by AdminListSortHelper against the TABLE_STAT set,
        // with "name" as the fallback.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.TABLE_STAT, "name");
        // The default direction depends on the column: ascending when sorting by name, descending
        // for any other column, unless dir overrides it.
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(
                dir, sortCol.equals("name") ? Sort.Direction.ASC : Sort.Direction.DESC);
        Comparator<TableStatRow> cmp = AdminListSortHelper.tableStatComparator(sortCol, sortDir);
        // Each row is rebuilt to add the protected flag, so isProtectedTable is called once per
        // table on every page view. Sorting happens before paging, so page boundaries follow the
        // chosen order.
        List<TableStatRow> all = adminPortalService.loadTableStats().stream()
                .map(r -> new TableStatRow(r.name(), r.liveRows(), databaseTableAdminService.isProtectedTable(r.name())))
                .sorted(cmp)
                .toList();
        // Both inputs are clamped: page -3 becomes 0, size 0 becomes 1, and size 500 becomes 100.
        Pageable pg = PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 100));
        model.addAttribute("sortCol", sortCol);
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
        int total = all.size();
        // The offset is page times size. For example, page 2 with size 30 gives start 60.
        int start = (int) pg.getOffset();
        // When the offset lies past the last row, an empty page is returned that still carries the
        // real total, so the pager can show the count.
        if (start >= total || total == 0) {
            model.addAttribute("page", new PageImpl<>(List.of(), pg, total));
        } else {
            // The end is capped at total. With 75 tables, start 60 and size 30, end is 75 and the
            // page holds 15 rows.
            int end = Math.min(start + pg.getPageSize(), total);
            model.addAttribute("page", new PageImpl<>(all.subList(start, end), pg, total));
        }
        // These totals cover every table, not only the rows on the current page.
        long totalRows = all.stream().mapToLong(TableStatRow::liveRows).sum();
        model.addAttribute("schemaTableCount", all.size());
        model.addAttribute("schemaTotalRows", totalRows);
        // The flash text comes straight from the query string and is only added when it is not
        // blank.
        if (flash != null && !flash.isBlank()) {
            model.addAttribute("flashMessage", flash);
        }
        return "admin/database-stats";
    }

    @PostMapping("/tables/{tableName}/truncate")
    @PreAuthorize("hasRole('ADMIN_SUPER')")
    @ResponseBody
    public ResponseEntity<?> truncateTable(@PathVariable String tableName,
                                          @RequestParam("confirmation") String confirmation) {
        try {
            // The request is logged before the call, so attempts are recorded even when they fail.
            log.info("TRUNCATE CASCADE demandé pour table={}", tableName);
            // The confirmation value is passed to the service, which decides whether it is
            // acceptable. Its IllegalArgumentException is turned into a 400 below.
            databaseTableAdminService.truncateTableCascade(tableName, confirmation);
            log.info("TRUNCATE CASCADE réussi pour table={}", tableName);
            return ResponseEntity.ok(Map.of(
                    "ok", true,
                    "message", "Table « " + tableName + " » vidée (TRUNCATE … CASCADE).",
                    "tableName", tableName));
        } catch (IllegalArgumentException e) {
            // The service's own message is returned as is, so the client can show why the request
            // was rejected.
            return ResponseEntity.badRequest()
                    .body(Map.of("ok", false, "error", e.getMessage()));
        } catch (Exception e) {
            // Any other failure becomes a 500, with the exception message prefixed so the client
            // can tell it apart from a rejected confirmation.
            return ResponseEntity.internalServerError()
                    .body(Map.of("ok", false, "error", "Échec TRUNCATE : " + e.getMessage()));
        }
    }

    @PostMapping("/compress-media")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_DATABASE_STATS')")
    @ResponseBody
    public ResponseEntity<?> compressAllMedia() {
        // The whole batch runs inside this request, so the response is only sent once every stored
        // file has been handled.
        log.info("POST /admin/database-stats/compress-media — démarrage batch file_storage");
        try {
            AdminMediaCompressionAdminService.CompressionReport report =
                    mediaCompressionAdminService.compressAllStoredMedia();
            List<Map<String, Object>> rowMaps = report.rows().stream()
                    .map(this::toRowMap)
                    .collect(Collectors.toList());
            // The message reports processed against scanned files. For example, 8, 10 and 2 give
            // "8 fichier(s) traité(s) sur 10 parcouru(s) — 2 erreur(s)". When errors is 0 the
            // suffix is left out.
            String message = report.processed() + " fichier(s) traité(s) sur " + report.scanned() + " parcouru(s)"
                    + (report.errors() > 0 ? " — " + report.errors() + " erreur(s)" : "");
            log.info("POST /admin/database-stats/compress-media — terminé: {}", message);
            // LinkedHashMap keeps the keys in insertion order, so the JSON fields appear in this
            // order.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("ok", true);
            body.put("message", message);
            body.put("scanned", report.scanned());
            body.put("processed", report.processed());
            body.put("errors", report.errors());
            body.put("rows", rowMaps);
            return ResponseEntity.ok(body);
        } catch (Exception e) {
            log.error("POST /admin/database-stats/compress-media — échec", e);
            // The failure body includes an empty rows list so the client can read the same fields
            // on success and on failure.
            return ResponseEntity.internalServerError()
                    .body(Map.of("ok", false, "error", e.getMessage(), "rows", List.of()));
        }
    }

    /**
     * Copies a result row into an ordered map for the JSON response. LinkedHashMap, unlike Map.of,
     * accepts null values, so null fields are written out instead of failing.
     */
    private Map<String, Object> toRowMap(FileRecompressionResultRow row) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fileId", row.fileId());
        m.put("fileName", row.fileName());
        m.put("structureId", row.structureId());
        m.put("structureName", row.structureName());
        m.put("oldBytes", row.oldBytes());
        m.put("newBytes", row.newBytes());
        m.put("compressionRatePercent", row.compressionRatePercent());
        m.put("status", row.status());
        m.put("errorMessage", row.errorMessage());
        return m;
    }
}
