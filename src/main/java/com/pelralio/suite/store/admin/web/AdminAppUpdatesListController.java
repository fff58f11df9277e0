/*
 * Serves the admin pages for app update releases. It renders a filtered, sorted, paginated list,
 * exports the same query as a downloadable file, and deletes a release, then redirects back to the
 * list. The list and export handlers resolve sorting and blank filters the same way. Both always
 * pin the first filter to "DUKA" and leave the third filter empty, so the file matches what the
 * list shows.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.service.AdminExportService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.services.UpdateReleasePublicationService;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/admin/app-updates")
public class AdminAppUpdatesListController {

	private final UpdateReleasePublicationService updateReleasePublicationService;
	private final AdminExportService adminExportService;

	public AdminAppUpdatesListController(UpdateReleasePublicationService updateReleasePublicationService,
			AdminExportService adminExportService) {
		this.updateReleasePublicationService = updateReleasePublicationService;
		this.adminExportService = adminExportService;
	}

	@GetMapping
	@PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_APP_UPDATES','ADMIN_UPLOAD_APP_UPDATE','ADMIN_DELETE_APP_UPDATE')")
	public String list(@RequestParam(value = "app", required = false) String app,
			@RequestParam(value = "extension", required = false) String extension,
			@RequestParam(defaultValue = "0") int page, @RequestParam(defaultValue = "20") int size,
			@RequestParam(required = false) String sort, @RequestParam(required = false) String dir, Model model) {
		// The requested sort field is checked against the UPDATE_CONFIG set and falls back to
		// createAt. The default direction handed to parseDirection is DESC for createAt, so newest
		// come first, and ASC for any other column.
		String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.UPDATE_CONFIG, "createAt");
		Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
				sortCol.equals("createAt") ? Sort.Direction.DESC : Sort.Direction.ASC);
		Pageable pg = AdminListSortHelper.pageable(page, size, AdminListSortHelper.singleSort(sortCol, sortDir));
		// blankToNull turns "" or "   " into null, so Optional.ofNullable gives an empty filter
		// rather than a match on blank text; " ios " becomes "ios".
		Page<UpdateConfig> data = updateReleasePublicationService.listReleasesPage(Optional.of("DUKA"),
				Optional.ofNullable(blankToNull(app)), Optional.empty(), Optional.ofNullable(blankToNull(extension)),
				pg);
		model.addAttribute("page", data);
		// The raw, untrimmed input is echoed back so the form shows what was typed; null becomes
		// "" so the view always gets a string.
		model.addAttribute("filterApp", app != null ? app : "");
		model.addAttribute("filterExtension", extension != null ? extension : "");
		model.addAttribute("sortCol", sortCol);
		// The enum name is lowercased for the view, so DESC is exposed as "desc".
		model.addAttribute("sortDir", sortDir.name().toLowerCase());
		return "admin/app-updates-list";
	}

	@GetMapping("/export")
	@PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_APP_UPDATES','ADMIN_UPLOAD_APP_UPDATE','ADMIN_DELETE_APP_UPDATE')")
	public ResponseEntity<byte[]> export(@RequestParam(defaultValue = "csv") String format,
			@RequestParam(value = "app", required = false) String app,
			@RequestParam(value = "extension", required = false) String extension, @RequestParam(required = false) String sort, @RequestParam(required = false) String dir) {
		String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.UPDATE_CONFIG, "createAt");
		Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir, sortCol.equals("createAt") ? Sort.Direction.DESC : Sort.Direction.ASC);
		// The export skips the shared page helper and reads one page of at most 50000 rows from
		// page 0, so a larger result set is cut at that count.
		Pageable pg = PageRequest.of(0, 50000, AdminListSortHelper.singleSort(sortCol, sortDir));
		Page<UpdateConfig> data = updateReleasePublicationService.listReleasesPage(Optional.of("DUKA"),
				Optional.ofNullable(blankToNull(app)), Optional.empty(), Optional.ofNullable(blankToNull(extension)),
				pg);
		// Header order must match the order of the nine values built per row below.
		List<String> headers = List.of("ID", "Version", "Version courte", "Produit", "App", "Plateforme", "Extension",
				"Créé le", "Lien téléchargement");
		List<List<String>> rows = data.getContent().stream()
				.map(u -> List.of(AdminExportService.str(u.getId()), AdminExportService.str(u.getVersion()),
						AdminExportService.str(u.getShortVersion()), AdminExportService.str(u.getSuiteProduct()),
						AdminExportService.str(u.getApp()), AdminExportService.str(u.getAppPlatform()),
						AdminExportService.str(u.getExtension()), AdminExportService.fmt(u.getCreateAt()),
						AdminExportService.str(u.getDownloadLink())))
				.toList();
		// The format string goes to the export service unchanged and defaults to "csv".
		return adminExportService.download("mises-a-jour-app", format, headers, rows);
	}

	/**
	 * Deleting needs a narrower set of roles than viewing or exporting.
	 */
	@PostMapping("/delete")
	@PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_DELETE_APP_UPDATE')")
	public String deleteRelease(@RequestParam("id") String id, RedirectAttributes redirectAttributes) {
		// Only IllegalArgumentException is turned into a flashError with its message; any other
		// exception propagates. Flash attributes survive the redirect to the list.
		try {
			updateReleasePublicationService.deleteRelease(id);
			redirectAttributes.addFlashAttribute("flashSuccess",
					"Version supprimée de la base de données. Le fichier a été effacé du stockage s'il était présent localement.");
		} catch (IllegalArgumentException e) {
			redirectAttributes.addFlashAttribute("flashError", e.getMessage());
		}
		return "redirect:/admin/app-updates";
	}

	/**
	 * Returns null for null or all-whitespace input, otherwise the trimmed text.
	 */
	private static String blankToNull(String s) {
		if (s == null || s.isBlank())
			return null;
		return s.trim();
	}
}
