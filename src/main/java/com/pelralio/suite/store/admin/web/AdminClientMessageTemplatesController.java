/*
 * Handles the admin screens for client message templates: a paged search list, create and edit
 * forms, duplication and archiving. Every form render puts three things in the model: the form, an
 * edit flag, and a preview that the service computes from the form's current contents. A
 * successful create or update redirects with a flash message. On failure, the same form view is
 * rendered again from the submitted data, with the error set as a plain model attribute, so the
 * admin's input is kept. Create and duplicate pass the current admin's id from AdminSecurityUtils,
 * while update and archive pass only the template id.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.dto.AdminClientMessageTemplateForm;
import com.pelralio.suite.store.admin.service.AdminClientMessageTemplateService;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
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
@RequestMapping("/admin/client-messages/templates")
public class AdminClientMessageTemplatesController {

    private final AdminClientMessageTemplateService templateService;

    public AdminClientMessageTemplatesController(AdminClientMessageTemplateService templateService) {
        this.templateService = templateService;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_CLIENT_MESSAGES','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String list(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String q,
            Model model
    ) {
        // Paging input is clamped before use: a negative page becomes 0, and size is kept between
        // 1 and 100, so size=0 gives 1 and size=500 gives 100. Results are ordered by updateAt,
        // most recent first.
        Pageable pageable = PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 100), Sort.by(Sort.Direction.DESC, "updateAt"));
        // q is passed as received, possibly null or blank, so the service decides how an empty
        // search behaves.
        Page<?> templates = templateService.searchActive(q, pageable);
        model.addAttribute("page", templates);
        model.addAttribute("q", q != null ? q : "");
        return "admin/client-messages/templates/list";
    }

    @GetMapping("/new")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String createForm(Model model) {
        // The new form starts empty, and its preview is computed from that empty form.
        AdminClientMessageTemplateForm form = new AdminClientMessageTemplateForm();
        model.addAttribute("form", form);
        model.addAttribute("edit", false);
        model.addAttribute("preview", templateService.preview(form));
        return "admin/client-messages/templates/form";
    }

    @PostMapping("/new")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String create(AdminClientMessageTemplateForm form, RedirectAttributes ra, Model model) {
        try {
            // The admin id lookup sits inside the try block, so if it throws, the error is shown
            // on the form like any other failure.
            templateService.create(AdminSecurityUtils.currentAdminIdOrThrow(), form);
            ra.addFlashAttribute("adminMsgOk", "Template créé.");
            return "redirect:/admin/client-messages/templates";
        } catch (Exception e) {
            // There is no redirect on this path, so the error goes into the Model rather than into
            // flash attributes, and the submitted form is rendered back unchanged.
            model.addAttribute("form", form);
            model.addAttribute("edit", false);
            model.addAttribute("adminMsgErr", e.getMessage());
            model.addAttribute("preview", templateService.preview(form));
            return "admin/client-messages/templates/form";
        }
    }

    @GetMapping("/{id}/edit")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String editForm(@PathVariable String id, Model model) {
        // The form is filled from the entity that findActiveById returns for this id.
        AdminClientMessageTemplateForm form = AdminClientMessageTemplateForm.fromEntity(templateService.findActiveById(id));
        model.addAttribute("form", form);
        model.addAttribute("edit", true);
        model.addAttribute("preview", templateService.preview(form));
        return "admin/client-messages/templates/form";
    }

    @PostMapping("/{id}/edit")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String update(@PathVariable String id, AdminClientMessageTemplateForm form, RedirectAttributes ra, Model model) {
        try {
            templateService.update(id, form);
            ra.addFlashAttribute("adminMsgOk", "Template mis à jour.");
            return "redirect:/admin/client-messages/templates";
        } catch (Exception e) {
            // The path id is copied onto the bound form so the re-rendered edit form still targets
            // this template.
            form.setId(id);
            model.addAttribute("form", form);
            model.addAttribute("edit", true);
            model.addAttribute("adminMsgErr", e.getMessage());
            model.addAttribute("preview", templateService.preview(form));
            return "admin/client-messages/templates/form";
        }
    }

    @PostMapping("/{id}/duplicate")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String duplicate(@PathVariable String id, RedirectAttributes ra) {
        // Duplicate has no try/catch of its own, so a failure here is not turned into an admin
        // message by this method.
        templateService.duplicate(id, AdminSecurityUtils.currentAdminIdOrThrow());
        ra.addFlashAttribute("adminMsgOk", "Template dupliqué.");
        return "redirect:/admin/client-messages/templates";
    }

    @PostMapping("/{id}/archive")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String archive(@PathVariable String id, RedirectAttributes ra) {
        // Like duplicate, archive redirects with a success flash only when the service call
        // returns normally.
        templateService.archive(id);
        ra.addFlashAttribute("adminMsgOk", "Template archivé.");
        return "redirect:/admin/client-messages/templates";
    }
}
