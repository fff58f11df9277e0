/*
 * Shows the admin page of business types together with their preset application keys, and saves a
 * new preset set for one type. The list step reads every type, loads its presets, and builds one
 * row per type. Each row pairs the stored app keys with display labels resolved through
 * AppKey.fromName, using "?" when a key has no match. A GET on a type's apps path only redirects
 * back to the list. The POST checks that the type exists, replaces its presets, reports the
 * outcome through flash attributes, and always redirects back to the list.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.models.BusinessTypeAppPreset;
import com.pelralio.suite.store.models.BusinessTypeModel;
import com.pelralio.suite.store.models.enums.AppKey;
import com.pelralio.suite.store.models.enums.BusinessCategory;
import com.pelralio.suite.store.services.BusinessTypeAppPresetService;
import com.pelralio.suite.store.services.BusinessTypeService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/admin/business-types")
public class AdminBizBusinessTypesController {

    private final BusinessTypeService businessTypeService;
    private final BusinessTypeAppPresetService businessTypeAppPresetService;

    public AdminBizBusinessTypesController(
            BusinessTypeService businessTypeService,
            BusinessTypeAppPresetService businessTypeAppPresetService
    ) {
        this.businessTypeService = businessTypeService;
        this.businessTypeAppPresetService = businessTypeAppPresetService;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SUBSCRIPTIONS','ADMIN_MANAGE_SUBSCRIPTIONS')")
    public String list(Model model) {
        List<BusinessTypeModel> types = businessTypeService.getAllBusinessTypes();
        List<BusinessTypePresetRow> rows = new ArrayList<>();
        for (BusinessTypeModel type : types) {
            // Presets are fetched once per type, so the number of preset lookups grows with the
            // number of business types.
            List<BusinessTypeAppPreset> presets = businessTypeAppPresetService.listPresets(type.getId());
            List<String> keys = presets.stream().map(BusinessTypeAppPreset::getAppKey).toList();
            // The labels are mapped from the same keys list in the same order, so appKeys and
            // appLabels stay aligned by index. A stored key that fromName does not resolve shows
            // as "?".
            List<String> labels = keys.stream()
                    .map(AppKey::fromName)
                    .map(k -> k != null ? k.getLabel() : "?")
                    .toList();
            rows.add(new BusinessTypePresetRow(type, keys, labels));
        }
        model.addAttribute("rows", rows);
        // Every AppKey value and business category is passed so the page can offer them as
        // choices.
        model.addAttribute("allAppKeys", AppKey.values());
        model.addAttribute("categories", BusinessCategory.values());
        return "admin/biz/business-types";
    }

    @GetMapping("/{id}/apps")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SUBSCRIPTIONS','ADMIN_MANAGE_SUBSCRIPTIONS')")
    public String editApps(@PathVariable String id) {
        // Redirects straight to the list page, and no separate edit view is rendered for the type.
        return "redirect:/admin/business-types";
    }

    @PostMapping("/{id}/apps")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_SUBSCRIPTIONS')")
    public String saveApps(
            @PathVariable String id,
            @RequestParam(name = "appKeys", required = false) List<String> appKeys,
            RedirectAttributes redirectAttributes
    ) {
        // An unknown id stops here with an error flash, before replacePresets is ever reached.
        if (!businessTypeService.existsBusinessType(id)) {
            redirectAttributes.addFlashAttribute("adminMsgErr", "Type d’activité introuvable.");
            return "redirect:/admin/business-types";
        }
        try {
            // When no appKeys values are submitted, Spring binds null, which becomes an empty
            // list. The type's presets are then replaced with none.
            businessTypeAppPresetService.replacePresets(id, appKeys != null ? appKeys : List.of());
            redirectAttributes.addFlashAttribute("adminMsgOk", "Presets d’applications enregistrés.");
        } catch (Exception e) {
            // Any failure while replacing is shown to the admin with the exception message
            // appended, and the request still redirects.
            redirectAttributes.addFlashAttribute("adminMsgErr", "Échec de l’enregistrement : " + e.getMessage());
        }
        return "redirect:/admin/business-types";
    }

    /**
     * A view row holding a type, its preset keys, and the matching labels at the same indexes.
     */
    public record BusinessTypePresetRow(
            BusinessTypeModel type,
            List<String> appKeys,
            List<String> appLabels
    ) {}
}
