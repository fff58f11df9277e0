/*
 * Serves the admin pages for client messaging campaigns: a paged campaign list, newest first; a
 * compose page; a send action; and a campaign detail page with stats and deliveries. The compose
 * page shows a filterable, sortable recipient list next to the active templates, plus a preview
 * when a template is chosen. Sending queues a campaign from the template, the chosen channels,
 * optional text overrides, the checked recipient ids and the same audience filter fields the
 * compose page uses. Viewing needs one of three roles, while sending needs the super or manage
 * role. A successful send redirects to the new campaign's detail page; a failed one returns to
 * compose with the error message as a flash attribute.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.dto.AdminClientMessageTemplateForm;
import com.pelralio.suite.store.admin.service.AdminClientMessageAudienceService;
import com.pelralio.suite.store.admin.service.AdminClientMessageSendService;
import com.pelralio.suite.store.admin.service.AdminClientMessageTemplateService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.models.AdminClientMessageCampaign;

import java.util.List;
import java.util.Set;

import lombok.Data;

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
@RequestMapping("/admin/client-messages")
public class AdminClientMessagesController {

    /**
     * Whitelist of recipient columns the compose page may sort by; any requested column is checked
     * against it by pickField, with lastConnectedAt as the fallback.
     */
    private static final Set<String> ALLOWED_RECIPIENT_SORTS = Set.of(
            "lastConnectedAt",
            "firstName",
            "lastName",
            "phone",
            "email",
            "structureName",
            "structureVille",
            "structurePays",
            "subscriptionMode",
            "expireAt");

    private final AdminClientMessageAudienceService audienceService;
    private final AdminClientMessageTemplateService templateService;
    private final AdminClientMessageSendService sendService;

    public AdminClientMessagesController(
            AdminClientMessageAudienceService audienceService,
            AdminClientMessageTemplateService templateService,
            AdminClientMessageSendService sendService) {
        this.audienceService = audienceService;
        this.templateService = templateService;
        this.sendService = sendService;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_CLIENT_MESSAGES','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String campaigns(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String q,
            Model model) {
        // Page is clamped to at least 0 and size to 1..100, so page=-3 becomes 0, size=0 becomes 1
        // and size=500 becomes 100; the order is always createAt descending and is not
        // user-selectable.
        Pageable pageable = PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 100),
                Sort.by(Sort.Direction.DESC, "createAt"));
        model.addAttribute("page", sendService.searchCampaigns(q, pageable));
        // A missing query is replaced by an empty string so the view gets a non-null search value.
        model.addAttribute("q", q != null ? q : "");
        return "admin/client-messages/campaigns";
    }

    @GetMapping("/compose")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_CLIENT_MESSAGES','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String compose(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "24") int size,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) String filterCountry,
            @RequestParam(required = false) String filterVille,
            @RequestParam(required = false) String filterMode,
            @RequestParam(required = false) String filterStatus,
            @RequestParam(required = false) Boolean staleStruct72h,
            @RequestParam(required = false) String filterAbonnementId,
            @RequestParam(required = false) String sort,
            @RequestParam(required = false) String dir,
            @RequestParam(required = false) String templateId,
            Model model) {
        String sortCol = AdminListSortHelper.pickField(sort, ALLOWED_RECIPIENT_SORTS, "lastConnectedAt");
        // The default direction is descending only for lastConnectedAt (most recent first) and
        // ascending for every other column; a dir value read by parseDirection takes precedence.
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("lastConnectedAt") ? Sort.Direction.DESC : Sort.Direction.ASC);
        Pageable pageable = AdminListSortHelper.pageable(page, size,
                AdminListSortHelper.singleSort(sortCol, sortDir));

        // The send action rebuilds this same filter from its own request parameters, so the
        // compose form has to post these fields back for the send to target the same audience.
        AdminClientMessageAudienceService.AudienceFilter filter = new AdminClientMessageAudienceService.AudienceFilter(
                q, filterCountry, filterVille, filterMode, filterStatus, staleStruct72h, filterAbonnementId);

        Page<?> recipients = audienceService.loadPage(filter, pageable);

        model.addAttribute("page", recipients);
        model.addAttribute("templates", templateService.findAllActive());
        model.addAttribute("selectedTemplateId", templateId != null ? templateId : "");
        model.addAttribute("sortCol", sortCol);
        // The direction is exposed in lowercase, e.g. DESC becomes "desc".
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
        model.addAttribute("q", q != null ? q : "");
        model.addAttribute("filterCountry", filterCountry != null ? filterCountry : "");
        model.addAttribute("filterVille", filterVille != null ? filterVille : "");
        model.addAttribute("filterMode", filterMode != null ? filterMode : "");
        model.addAttribute("filterStatus", filterStatus != null ? filterStatus : "");
        // A null staleStruct72h is treated as false.
        model.addAttribute("staleStruct72h", Boolean.TRUE.equals(staleStruct72h));
        model.addAttribute("filterAbonnementId", filterAbonnementId != null ? filterAbonnementId : "");
        model.addAttribute("countryOptions", audienceService.findDistinctCountries());
        // City options are narrowed by the currently selected country, which may be null.
        model.addAttribute("villeOptions", audienceService.findDistinctVilles(filterCountry));
        // A fresh ComposeForm starts with all three channels enabled and no overrides.
        model.addAttribute("composeForm", new ComposeForm());

        // The preview is built only for a non-blank templateId, by turning the active template
        // entity into a form and passing that to preview.
        if (templateId != null && !templateId.isBlank()) {
            var preview = templateService.preview(AdminClientMessageTemplateForm.fromEntity(
                    templateService.findActiveById(templateId)));
            model.addAttribute("templatePreview", preview);
        }
        return "admin/client-messages/compose";
    }

    @PostMapping("/compose/send")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String send(
            @RequestParam String templateId,
            @RequestParam(name = "recipientIds", required = false) List<String> recipientIds,
            @RequestParam(defaultValue = "false") boolean sendEmail,
            @RequestParam(defaultValue = "false") boolean sendWhatsApp,
            @RequestParam(defaultValue = "false") boolean sendInApp,
            @RequestParam(required = false) String emailSubjectOverride,
            @RequestParam(required = false) String emailBodyOverride,
            @RequestParam(required = false) String whatsAppBodyOverride,
            @RequestParam(required = false) String inAppTitleOverride,
            @RequestParam(required = false) String inAppSubtitleOverride,
            @RequestParam(required = false) String inAppContentOverride,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) String filterCountry,
            @RequestParam(required = false) String filterVille,
            @RequestParam(required = false) String filterMode,
            @RequestParam(required = false) String filterStatus,
            @RequestParam(required = false) Boolean staleStruct72h,
            @RequestParam(required = false) String filterAbonnementId,
            RedirectAttributes ra) {
        // Every exception, including one from currentAdminIdOrThrow, is caught here, and only its
        // message reaches the user.
        try {
            // The recipient ids list is null when none were posted; it is passed together with the
            // audience filter, and the returned campaign id builds the redirect target.
            String campaignId = sendService.queueCampaign(
                    AdminSecurityUtils.currentAdminIdOrThrow(),
                    new AdminClientMessageSendService.CampaignRequest(
                            templateId,
                            sendEmail,
                            sendWhatsApp,
                            sendInApp,
                            emailSubjectOverride,
                            emailBodyOverride,
                            whatsAppBodyOverride,
                            inAppTitleOverride,
                            inAppSubtitleOverride,
                            inAppContentOverride,
                            recipientIds,
                            new AdminClientMessageAudienceService.AudienceFilter(
                                    q,
                                    filterCountry,
                                    filterVille,
                                    filterMode,
                                    filterStatus,
                                    staleStruct72h,
                                    filterAbonnementId)));
            ra.addFlashAttribute("adminMsgOk", "Campagne lancée.");
            return "redirect:/admin/client-messages/" + campaignId;
        } catch (Exception e) {
            ra.addFlashAttribute("adminMsgErr", e.getMessage());
            return "redirect:/admin/client-messages/compose";
        }
    }

    @GetMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_CLIENT_MESSAGES','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String detail(
            @PathVariable String id,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "24") int size,
            Model model) {
        // Uses the same clamping as the campaign list, but with a default size of 24; the
        // deliveries are ordered by createAt descending.
        Pageable pageable = PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 100),
                Sort.by(Sort.Direction.DESC, "createAt"));
        // The campaign is loaded once and reused both for the model and for computing stats.
        AdminClientMessageCampaign campaign = sendService.findCampaign(id);
        model.addAttribute("campaign", campaign);
        model.addAttribute("stats", sendService.computeStats(campaign));
        model.addAttribute("page", sendService.findDeliveries(id, pageable));
        return "admin/client-messages/campaign-detail";
    }

    /**
     * Form object for the compose view: the three channel flags default to true and the override
     * texts to null.
     */
    @Data
    public static class ComposeForm {
        private boolean sendEmail = true;
        private boolean sendWhatsApp = true;
        private boolean sendInApp = true;
        private String emailSubjectOverride;
        private String emailBodyOverride;
        private String whatsAppBodyOverride;
        private String inAppTitleOverride;
        private String inAppSubtitleOverride;
        private String inAppContentOverride;
    }
}
