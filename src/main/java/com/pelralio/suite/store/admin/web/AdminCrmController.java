/*
 * Handles the CRM admin pages, all restricted to ADMIN_SUPER, which work on folders of two types,
 * CLIENT and PROSPECTION. The overview shows a count per type, and each type's list page goes
 * through the shared foldersPage for search, sorting and paging. The save and delete posts
 * redirect back to the list matching the posted type. Save creates a folder when the id is blank
 * and updates it otherwise. An IllegalArgumentException, or an EntityNotFoundException on delete,
 * becomes a flashError message; any other exception propagates.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.dto.AdminTabLink;
import com.pelralio.suite.store.admin.service.AdminCrmFolderService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.models.CrmFolder;
import com.pelralio.suite.store.models.enums.CrmFolderType;

import jakarta.persistence.EntityNotFoundException;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/admin/crm")
public class AdminCrmController {

    private final AdminCrmFolderService adminCrmFolderService;

    public AdminCrmController(AdminCrmFolderService adminCrmFolderService) {
        this.adminCrmFolderService = adminCrmFolderService;
    }

    @GetMapping
    @PreAuthorize("hasRole('ADMIN_SUPER')")
    public String index(Model model) {
        model.addAttribute("clientFolderCount", adminCrmFolderService.count(CrmFolderType.CLIENT));
        model.addAttribute("prospectionFolderCount", adminCrmFolderService.count(CrmFolderType.PROSPECTION));
        // The overview page uses "overview" as its tab id, while the list pages use "clients" or
        // "prospections".
        model.addAttribute("tabs", crmTabs("overview"));
        return "admin/crm-index";
    }

    @GetMapping("/dossiers-clients")
    @PreAuthorize("hasRole('ADMIN_SUPER')")
    public String clientFolders(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) String sort,
            @RequestParam(required = false) String dir,
            Model model) {
        return foldersPage(CrmFolderType.CLIENT, "clients", page, size, q, sort, dir, model);
    }

    @GetMapping("/dossiers-prospections")
    @PreAuthorize("hasRole('ADMIN_SUPER')")
    public String prospectionFolders(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) String sort,
            @RequestParam(required = false) String dir,
            Model model) {
        return foldersPage(CrmFolderType.PROSPECTION, "prospections", page, size, q, sort, dir, model);
    }

    @PostMapping("/dossiers/save")
    @PreAuthorize("hasRole('ADMIN_SUPER')")
    public String saveFolder(
            @RequestParam CrmFolderType type,
            @RequestParam(required = false) String id,
            @RequestParam String name,
            @RequestParam(required = false) String description,
            @RequestParam(required = false) Integer sortOrder,
            @RequestParam(required = false) String color,
            @RequestParam(required = false) Boolean active,
            RedirectAttributes redirectAttributes) {
        // The active flag is resolved before the try block, and whether an id is present decides
        // how a missing value is read.
        boolean isActive = resolveActive(id, active);
        try {
            // A blank id counts as a create; on update the posted type is not passed to the
            // service and only picks the redirect target.
            if (id != null && !id.isBlank()) {
                adminCrmFolderService.update(id, name, description, sortOrder, color, isActive);
                redirectAttributes.addFlashAttribute("flashSuccess", "Dossier mis à jour.");
            } else {
                adminCrmFolderService.create(type, name, description, sortOrder, color, isActive);
                redirectAttributes.addFlashAttribute("flashSuccess", "Dossier créé.");
            }
        } catch (IllegalArgumentException e) {
            redirectAttributes.addFlashAttribute("flashError", e.getMessage());
        }
        // The redirect follows the posted type, whether or not the save succeeded.
        return "redirect:" + listPathFor(type);
    }

    @PostMapping("/dossiers/delete")
    @PreAuthorize("hasRole('ADMIN_SUPER')")
    public String deleteFolder(
            @RequestParam String id,
            @RequestParam CrmFolderType type,
            RedirectAttributes redirectAttributes) {
        try {
            adminCrmFolderService.delete(id);
            redirectAttributes.addFlashAttribute("flashSuccess", "Dossier supprimé.");
        } catch (IllegalArgumentException | EntityNotFoundException e) {
            redirectAttributes.addFlashAttribute("flashError", e.getMessage());
        }
        return "redirect:" + listPathFor(type);
    }

    private String foldersPage(
            CrmFolderType type,
            String tabId,
            int page,
            int size,
            String q,
            String sort,
            String dir,
            Model model) {
        // The sort column must be in the CRM_FOLDER whitelist, otherwise it defaults to sortOrder.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.CRM_FOLDER, "sortOrder");
        // Both branches give ascending, so the default direction is ascending for every column
        // unless dir is parsed to something else.
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("name") ? Sort.Direction.ASC : Sort.Direction.ASC);
        Pageable pg = AdminListSortHelper.pageable(page, size,
                AdminListSortHelper.singleSort(sortCol, sortDir));
        // The service receives the folder type along with the search text, so each tab lists only
        // its own type.
        Page<CrmFolder> data = adminCrmFolderService.list(type, q, pg);
        model.addAttribute("page", data);
        model.addAttribute("folderType", type);
        model.addAttribute("activeTab", tabId);
        model.addAttribute("filterQ", q != null ? q : "");
        model.addAttribute("sortCol", sortCol);
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
        model.addAttribute("tabs", crmTabs(tabId));
        model.addAttribute("listPath", listPathFor(type));
        // Every type other than CLIENT gets the prospections title.
        model.addAttribute("pageTitle", type == CrmFolderType.CLIENT ? "Dossiers clients" : "Dossiers prospections");
        return "admin/crm-folders";
    }

    private static List<AdminTabLink> crmTabs(String activeTab) {
        return List.of(
                new AdminTabLink("overview", "Vue d'ensemble", "/admin/crm"),
                new AdminTabLink("clients", "Dossiers clients", "/admin/crm/dossiers-clients"),
                new AdminTabLink("prospections", "Dossiers prospections", "/admin/crm/dossiers-prospections"));
    }

    private static String listPathFor(CrmFolderType type) {
        // Every type other than CLIENT maps to the prospections list path.
        return type == CrmFolderType.CLIENT ? "/admin/crm/dossiers-clients" : "/admin/crm/dossiers-prospections";
    }

    // New folders default to active; on update a missing value means inactive.
    private static boolean resolveActive(String id, Boolean active) {
        // For example, an update with active=null gives false, while a create with active=null
        // gives true.
        if (id != null && !id.isBlank()) {
            return Boolean.TRUE.equals(active);
        }
        return active == null || active;
    }
}
