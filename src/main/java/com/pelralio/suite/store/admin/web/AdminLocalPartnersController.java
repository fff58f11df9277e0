/*
 * Serves the admin pages for local partner applications: a filtered, sorted, paged list, a detail
 * view and an edit view, plus POST actions that change a partner. Each GET fills the Spring model
 * and returns a view name. Each POST delegates to AdminLocalPartnerService or
 * LocalPartnerLogoService, sets a "msg" or "error" flash attribute and redirects to the detail or
 * edit page, so refreshing the browser repeats no action. Viewing needs one of three roles, while
 * every change needs ADMIN_SUPER or ADMIN_MANAGE_LOCAL_PARTNERS. Detail and edit share one helper
 * that fills the logo attributes.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.security.AdminPrincipal;
import com.pelralio.suite.store.admin.service.AdminLocalPartnerService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.models.LocalPartner;
import com.pelralio.suite.store.models.enums.LocalPartnerStatus;
import com.pelralio.suite.store.services.LocalPartnerLogoService;
import com.pelralio.suite.store.services.media.PublicLogoUrlResolver;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/admin/local-partners")
@RequiredArgsConstructor
public class AdminLocalPartnersController {

    private final AdminLocalPartnerService adminLocalPartnerService;
    private final LocalPartnerLogoService localPartnerLogoService;
    private final PublicLogoUrlResolver publicLogoUrlResolver;

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_LOCAL_PARTNERS','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String list(@RequestParam(defaultValue = "pending") String tab,
                       @RequestParam(required = false) String q,
                       @RequestParam(required = false) String filterCountry,
                       @RequestParam(required = false) String filterVille,
                       @RequestParam(defaultValue = "0") int page,
                       @RequestParam(defaultValue = "20") int size,
                       @RequestParam(required = false) String sort,
                       @RequestParam(required = false) String dir,
                       Model model) {
        // The sort parameter is checked by the helper against the LOCAL_PARTNER field set, and
        // "createAt" is the fallback column.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.LOCAL_PARTNER, "createAt");
        // The default direction depends on the chosen column: creation date defaults to DESC so
        // the newest entries come first, and every other column defaults to ASC. With neither sort
        // nor dir given, the result is createAt DESC.
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir, sortCol.equals("createAt") ? Sort.Direction.DESC : Sort.Direction.ASC);
        Pageable pageable = AdminListSortHelper.pageable(page, size, AdminListSortHelper.singleSort(sortCol, sortDir));
        // The tab defaults to "pending". The service receives the raw filter strings, which may be
        // null.
        Page<LocalPartner> data = adminLocalPartnerService.listByTab(tab, q, filterCountry, filterVille, pageable);
        model.addAttribute("page", data);
        model.addAttribute("tab", tab);
        // Null filters become "" so the view's inputs show empty text instead of null.
        model.addAttribute("q", q != null ? q : "");
        model.addAttribute("filterCountry", filterCountry != null ? filterCountry : "");
        model.addAttribute("filterVille", filterVille != null ? filterVille : "");
        model.addAttribute("sortCol", sortCol);
        // The view expects lowercase, for example DESC becomes "desc".
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
        // The country and city options come from the service on each request and do not depend on
        // the current filters.
        model.addAttribute("countryOptions", adminLocalPartnerService.listCountries());
        model.addAttribute("villeOptions", adminLocalPartnerService.listCities());
        return "admin/local-partners/list";
    }

    @GetMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_LOCAL_PARTNERS','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String detail(@PathVariable String id, Model model) {
        LocalPartner partner = adminLocalPartnerService.getById(id);
        model.addAttribute("partner", partner);
        // The detail and edit views get the same logo attributes.
        addPartnerLogoAttributes(partner, model);
        return "admin/local-partners/detail";
    }

    @GetMapping("/{id}/edit")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String editForm(@PathVariable String id, Model model) {
        LocalPartner partner = adminLocalPartnerService.getById(id);
        model.addAttribute("partner", partner);
        addPartnerLogoAttributes(partner, model);
        return "admin/local-partners/form";
    }

    @PostMapping(value = "/{id}/logo", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String uploadLogo(
            @PathVariable String id,
            @RequestParam(value = "file", required = false) MultipartFile file,
            RedirectAttributes ra) {
        try {
            // The file parameter is optional, so it may be null here. Only
            // IllegalArgumentException is caught; any other exception propagates out of the
            // handler.
            localPartnerLogoService.uploadForFiche(id, file);
        } catch (IllegalArgumentException ex) {
            ra.addFlashAttribute("error", ex.getMessage());
            // A failed upload goes back to the edit form with the exception message, while a
            // successful one goes to the detail page.
            return "redirect:/admin/local-partners/" + id + "/edit";
        }
        ra.addFlashAttribute("msg", "Logo enregistré.");
        return "redirect:/admin/local-partners/" + id;
    }

    @PostMapping("/{id}/edit")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String editSubmit(@PathVariable String id, @ModelAttribute LocalPartner form, RedirectAttributes ra) {
        // The form is a LocalPartner bound from the request fields. This handler has no try block,
        // so any exception from update propagates.
        adminLocalPartnerService.update(id, form);
        ra.addFlashAttribute("msg", "Partenaire mis à jour.");
        return "redirect:/admin/local-partners/" + id;
    }

    @PostMapping("/{id}/approve")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String approve(@PathVariable String id, @ModelAttribute ApproveForm form,
                          @AuthenticationPrincipal AdminPrincipal principal,
                          RedirectAttributes ra) {
        try {
            // The admin's account id comes from the authenticated principal. The key validity
            // defaults to 7 days when the field is absent, and tauxRistourne is passed on
            // unchanged, even when it is null.
            adminLocalPartnerService.approve(id, principal.getAccount().getId(), form.getTauxRistourne(),
                    form.getKeyValidityDays() != null ? form.getKeyValidityDays() : 7);
            ra.addFlashAttribute("msg", "Candidature approuvée. Clé envoyée au candidat.");
        } catch (Exception e) {
            // Any exception is caught and its message is flashed, so the redirect happens whether
            // approval succeeds or fails.
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/local-partners/" + id;
    }

    @PostMapping("/{id}/reject")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String reject(@PathVariable String id, @RequestParam(required = false) String motif, RedirectAttributes ra) {
        // The motif is optional and reaches the service as null when it is omitted.
        adminLocalPartnerService.reject(id, motif);
        ra.addFlashAttribute("msg", "Candidature refusée.");
        return "redirect:/admin/local-partners/" + id;
    }

    @PostMapping("/{id}/suspend")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String suspend(@PathVariable String id, RedirectAttributes ra) {
        adminLocalPartnerService.suspend(id);
        ra.addFlashAttribute("msg", "Partenaire suspendu.");
        return "redirect:/admin/local-partners/" + id;
    }

    @PostMapping("/{id}/reactivate")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String reactivate(@PathVariable String id, RedirectAttributes ra) {
        adminLocalPartnerService.reactivate(id);
        ra.addFlashAttribute("msg", "Partenaire réactivé.");
        return "redirect:/admin/local-partners/" + id;
    }

    @PostMapping("/{id}/resend-key")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String resendKey(@PathVariable String id, @AuthenticationPrincipal AdminPrincipal principal, RedirectAttributes ra) {
        try {
            // The validity is fixed at 7 days here, the same as the default approve uses.
            adminLocalPartnerService.resendActivationKey(id, principal.getAccount().getId(), 7);
            ra.addFlashAttribute("msg", "Clé renvoyée.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/local-partners/" + id;
    }

    /**
     * partnerLogoRecorded is true when logoUrl has any character other than a space, so "  " gives
     * false. The display URL is added only when the partner has no deleteAt, has status ACTIVE and
     * the resolver returns a value; otherwise the attribute is absent from the model.
     */
    private void addPartnerLogoAttributes(LocalPartner partner, Model model) {
        String trimmed = btrimSpaces(partner.getLogoUrl());
        model.addAttribute("partnerLogoRecorded", !trimmed.isEmpty());
        if (partner.getDeleteAt() == null && partner.getStatut() == LocalPartnerStatus.ACTIVE) {
            // The resolver receives the untrimmed logoUrl, not the trimmed copy.
            publicLogoUrlResolver.partnerLogoUrl(partner.getLogoUrl(), partner.getId())
                    .ifPresent(url -> model.addAttribute("partnerLogoDisplayUrl", url));
        }
    }

    /**
     * Only the character ' ' is removed, unlike String.trim, so tabs and newlines stay. For
     * example, "  a.png " becomes "a.png", and null becomes "".
     */
    private static String btrimSpaces(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        int start = 0;
        int end = value.length();
        while (start < end && value.charAt(start) == ' ') {
            start++;
        }
        // Because this loop stops at start, an all-space string gives start equal to end and so
        // returns "".
        while (end > start && value.charAt(end - 1) == ' ') {
            end--;
        }
        return value.substring(start, end);
    }

    /**
     * Binds the approve form's fields. Both are boxed types, so a missing field is null rather
     * than zero, which lets approve apply its 7-day default.
     */
    @Data
    @NoArgsConstructor
    public static class ApproveForm {
        private Double tauxRistourne;
        private Integer keyValidityDays;
    }
}
