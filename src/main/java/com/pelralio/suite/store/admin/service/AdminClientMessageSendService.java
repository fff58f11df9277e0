/*
 * Queues an admin message campaign for a chosen set of client recipients, then sends it by email,
 * WhatsApp and in-app notification. It saves one delivery row per recipient and keeps success and
 * failure counters per channel on the campaign. queueCampaign checks the request, saves a PENDING
 * campaign and returns its id. Only after that transaction commits does it hand sendCampaignAsync
 * to the task executor, through the lazily injected self reference. sendCampaignAsync reloads the
 * campaign, template and recipients, marks the campaign RUNNING, sends over each selected channel,
 * and ends with PARTIAL or COMPLETED. The read methods page campaigns and deliveries into row DTOs
 * and sum the counters.
 */
package com.pelralio.suite.store.admin.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.admin.dto.AdminClientMessageCampaignRow;
import com.pelralio.suite.store.admin.dto.AdminClientMessageDeliveryRow;
import com.pelralio.suite.store.admin.dto.AdminClientMessageRecipientRow;
import com.pelralio.suite.store.messaging.core.EmailService;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.models.AdminClientMessageCampaign;
import com.pelralio.suite.store.models.AdminClientMessageDelivery;
import com.pelralio.suite.store.models.AdminClientMessageTemplate;
import com.pelralio.suite.store.models.NotificationMessage;
import com.pelralio.suite.store.repositories.AdminClientMessageCampaignRepository;
import com.pelralio.suite.store.repositories.AdminClientMessageDeliveryRepository;
import com.pelralio.suite.store.repositories.AdminClientMessageTemplateRepository;
import com.pelralio.suite.store.services.NotificationMessageService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class AdminClientMessageSendService {

    private final AdminClientMessageCampaignRepository campaignRepository;
    private final AdminClientMessageDeliveryRepository deliveryRepository;
    private final AdminClientMessageTemplateRepository templateRepository;
    private final AdminClientMessageAudienceService audienceService;
    private final AdminClientMessageVariableRenderer variableRenderer;
    private final EmailService emailService;
    private final WhatsAppService whatsAppService;
    private final NotificationMessageService notificationMessageService;
    private final ObjectMapper objectMapper;

    @Autowired
    @Lazy
    private AdminClientMessageSendService self;

    /**
     * Runs the send job once the queueing transaction has committed.
     */
    @Autowired
    private TaskExecutor taskExecutor;

    public AdminClientMessageSendService(
            AdminClientMessageCampaignRepository campaignRepository,
            AdminClientMessageDeliveryRepository deliveryRepository,
            AdminClientMessageTemplateRepository templateRepository,
            AdminClientMessageAudienceService audienceService,
            AdminClientMessageVariableRenderer variableRenderer,
            EmailService emailService,
            WhatsAppService whatsAppService,
            NotificationMessageService notificationMessageService,
            ObjectMapper objectMapper
    ) {
        this.campaignRepository = campaignRepository;
        this.deliveryRepository = deliveryRepository;
        this.templateRepository = templateRepository;
        this.audienceService = audienceService;
        this.variableRenderer = variableRenderer;
        this.emailService = emailService;
        this.whatsAppService = whatsAppService;
        this.notificationMessageService = notificationMessageService;
        this.objectMapper = objectMapper;
    }

    /**
     * Fails before anything is saved in three cases: the selected ids resolve to no recipient, no
     * channel is selected, or the template is not found as active. It returns the new campaign id
     * at once, without waiting for any message to be sent.
     */
    @Transactional
    public String queueCampaign(String adminId, CampaignRequest req) {
        // This lookup is used here only to validate the request and store the recipient count.
        // sendCampaignAsync runs the same lookup again, so the stored count can differ from the
        // rows actually sent if the lookup later returns a different set.
        List<AdminClientMessageRecipientRow> recipients = audienceService.findSelectedRecipients(req.recipientIds());
        if (recipients.isEmpty()) throw new IllegalArgumentException("Aucun destinataire sélectionné.");
        if (!req.sendEmail() && !req.sendWhatsApp() && !req.sendInApp()) {
            throw new IllegalArgumentException("Sélectionnez au moins un canal d'envoi.");
        }

        AdminClientMessageTemplate template = templateRepository.findActiveById(req.templateId())
                .orElseThrow(() -> new EntityNotFoundException("Template introuvable."));

        AdminClientMessageCampaign campaign = new AdminClientMessageCampaign();
        campaign.setTemplateId(template.getId());
        campaign.setCreatedByAdminId(adminId);
        campaign.setTemplateNameSnapshot(template.getName());
        // Stores the audience filter as a JSON snapshot. A null filter or a serialization error
        // both give "{}".
        campaign.setFilterSnapshot(serializeFilter(req.audienceFilter()));
        // For example, email plus in-app gives "Email, In-app".
        campaign.setChannels(String.join(", ", channelLabels(req)));
        campaign.setRecipientCount(recipients.size());
        campaign.setStatus("PENDING");
        // campaign.getId() is read just after this save, so the id must already be set on this
        // instance by then.
        campaignRepository.save(campaign);

        // Once this transaction commits, the sends are handed to the task executor and go through
        // the Spring proxy, so they run in their own transaction and the id is returned without
        // waiting.
        String campaignId = campaign.getId();
        // If the transaction rolls back, afterCommit never runs, so no send is started for a
        // campaign that was never stored.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                // The request record captured here is the only source of template id, overrides
                // and recipient ids for the send.
                taskExecutor.execute(() -> self.sendCampaignAsync(campaignId, req));
            }
        });
        return campaignId;
    }

    /**
     * All delivery rows and counter changes commit together at the end. Any unchecked exception
     * that escapes, for example from the email or WhatsApp calls, which are not wrapped in
     * try/catch, rolls back everything, including the RUNNING status and every delivery row saved
     * so far.
     */
    @Async
    @Transactional
    public void sendCampaignAsync(String campaignId, CampaignRequest req) {
        AdminClientMessageCampaign campaign = campaignRepository.findById(campaignId)
                .orElseThrow(() -> new EntityNotFoundException("Campagne introuvable."));
        AdminClientMessageTemplate template = templateRepository.findActiveById(req.templateId())
                .orElseThrow(() -> new EntityNotFoundException("Template introuvable."));
        List<AdminClientMessageRecipientRow> recipients = audienceService.findSelectedRecipients(req.recipientIds());

        // The counters are incremented in memory on this entity, starting from their stored
        // values, and written by the final save.
        campaign.setStatus("RUNNING");
        campaignRepository.save(campaign);

        for (AdminClientMessageRecipientRow recipient : recipients) {
            AdminClientMessageDelivery delivery = new AdminClientMessageDelivery();
            delivery.setCampaignId(campaignId);
            delivery.setUserAccountId(recipient.userAccountId());
            delivery.setStructureId(recipient.structureId());
            delivery.setFirstName(recipient.firstName());
            delivery.setLastName(recipient.lastName());
            delivery.setEmail(recipient.email());
            delivery.setPhone(recipient.phone());

            // Gathers one failure text per channel for this recipient. They are joined into a
            // single error field after all channels have run.
            List<String> errors = new ArrayList<>();

            if (req.sendEmail()) {
                // A recipient without an email is marked SKIPPED and changes no counter, so skips
                // count as neither success nor failure.
                if (!recipient.hasEmail()) {
                    delivery.setEmailStatus("SKIPPED");
                } else {
                    // A non-blank override, trimmed, wins over the template text. A null template
                    // field becomes "", so an empty subject or body is sent rather than failing.
                    String subject = contentOr(req.emailSubjectOverride(), template.getEmailSubject());
                    String body = contentOr(req.emailBodyOverride(), template.getEmailBodyHtml());

                    MessagingResponse emailResponse = emailService.sendHtmlEmail(
                            recipient.email(),
                            variableRenderer.render(subject, recipient),
                            variableRenderer.render(body, recipient)
                    );
                    // The provider message id is stored whatever the outcome, so on failure it
                    // holds whatever the response carried.
                    delivery.setEmailStatus(emailResponse.isSuccess() ? "SENT" : "FAILED");
                    delivery.setEmailMessageId(emailResponse.getMessageId());
                    if (emailResponse.isSuccess()) campaign.setEmailOk(campaign.getEmailOk() + 1);
                    else {
                        campaign.setEmailFail(campaign.getEmailFail() + 1);
                        errors.add("Email: " + emailResponse.getErrorDetails());
                    }
                }
            }

            // Same pattern as email, with the phone check deciding whether the recipient is
            // SKIPPED.
            if (req.sendWhatsApp()) {
                if (!recipient.hasPhone()) {
                    delivery.setWhatsappStatus("SKIPPED");
                } else {
                    String body = contentOr(req.whatsAppBodyOverride(), template.getWhatsappBody());
                    MessagingResponse waResponse = whatsAppService.sendFreeTextMessage(
                            recipient.phone(),
                            variableRenderer.render(body, recipient)
                    );
                    delivery.setWhatsappStatus(waResponse.isSuccess() ? "SENT" : "FAILED");
                    delivery.setWhatsappMessageId(waResponse.getMessageId());
                    if (waResponse.isSuccess()) campaign.setWhatsappOk(campaign.getWhatsappOk() + 1);
                    else {
                        campaign.setWhatsappFail(campaign.getWhatsappFail() + 1);
                        errors.add("WhatsApp: " + waResponse.getErrorDetails());
                    }
                }
            }

            // In-app has no skip check, so each recipient gets an attempt. Any exception is caught
            // so one failed notification does not stop the loop.
            if (req.sendInApp()) {
                try {
                    NotificationMessage msg = new NotificationMessage();
                    msg.setStructureId(recipient.structureId());
                    msg.setUserId(recipient.userAccountId());
                    // The sender is set to the recipient's own account id, the same value as the
                    // user id.
                    msg.setSenderId(recipient.userAccountId());
                    msg.setType("ADMIN_BROADCAST");
                    msg.setLabel(template.getName());
                    // Title, subtitle and content each follow the same override-then-template rule
                    // before placeholders are filled.
                    msg.setTitle(variableRenderer.render(contentOr(req.inAppTitleOverride(), template.getInAppTitle()), recipient));
                    msg.setSubtitle(variableRenderer.render(contentOr(req.inAppSubtitleOverride(), template.getInAppSubtitle()), recipient));
                    msg.setContent(variableRenderer.render(contentOr(req.inAppContentOverride(), template.getInAppContent()), recipient));
                    msg.setRoute("/notifications");
                    NotificationMessage saved = notificationMessageService.createNotificationMessage(msg);
                    delivery.setInAppStatus("SENT");
                    delivery.setInAppMessageId(saved.getId());
                    campaign.setInAppOk(campaign.getInAppOk() + 1);
                } catch (Exception e) {
                    delivery.setInAppStatus("FAILED");
                    campaign.setInAppFail(campaign.getInAppFail() + 1);
                    errors.add("In-app: " + e.getMessage());
                }
            }

            // Example: an email failure and an in-app exception with no message give "Email:
            // <details> | In-app: null". String concatenation writes a null message as "null".
            if (!errors.isEmpty()) {
                delivery.setErrorMessage(String.join(" | ", errors));
            }
            // A row is saved for each recipient, even when every channel was skipped.
            deliveryRepository.save(delivery);
        }

        // A single failure on any channel gives PARTIAL, for example 1 failed email out of 10.
        // Skips alone still give COMPLETED.
        campaign.setStatus(campaign.getEmailFail() > 0 || campaign.getWhatsappFail() > 0 || campaign.getInAppFail() > 0
                ? "PARTIAL" : "COMPLETED");
        campaign.setCompletedAt(OffsetDateTime.now());
        campaignRepository.save(campaign);
    }

    @Transactional(readOnly = true)
    public Page<AdminClientMessageCampaignRow> searchCampaigns(String q, Pageable pageable) {
        // The query text is passed to the repository untrimmed.
        return campaignRepository.search(q, pageable).map(this::toCampaignRow);
    }

    @Transactional(readOnly = true)
    public AdminClientMessageCampaign findCampaign(String id) {
        return campaignRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Campagne introuvable."));
    }

    @Transactional(readOnly = true)
    public Page<AdminClientMessageDeliveryRow> findDeliveries(String campaignId, Pageable pageable) {
        // Deliveries are returned newest first within the requested page.
        return deliveryRepository.findByCampaignIdOrderByCreateAtDesc(campaignId, pageable)
                .map(this::toDeliveryRow);
    }

    /**
     * Sums only the counters on the given object and does not reload it. For example, emailOk 8,
     * emailFail 2 and inAppOk 10 give (18, 2). Skipped channels appear in neither total.
     */
    @Transactional(readOnly = true)
    public CampaignStats computeStats(AdminClientMessageCampaign c) {
        int fails = c.getEmailFail() + c.getWhatsappFail() + c.getInAppFail();
        int ok = c.getEmailOk() + c.getWhatsappOk() + c.getInAppOk();
        return new CampaignStats(ok, fails);
    }

    private AdminClientMessageCampaignRow toCampaignRow(AdminClientMessageCampaign c) {
        return new AdminClientMessageCampaignRow(
                c.getId(),
                c.getTemplateNameSnapshot(),
                c.getStatus(),
                c.getChannels(),
                c.getRecipientCount(),
                c.getEmailOk(), c.getEmailFail(),
                c.getWhatsappOk(), c.getWhatsappFail(),
                c.getInAppOk(), c.getInAppFail(),
                c.getCreateAt(),
                c.getCompletedAt()
        );
    }

    /**
     * The display name joins the first and last names and trims the result. For example, "Amina"
     * with a null last name gives "Amina". If that is blank, it falls back to the phone, then the
     * email, which may itself be null.
     */
    private AdminClientMessageDeliveryRow toDeliveryRow(AdminClientMessageDelivery d) {
        String fullName = ((d.getFirstName() != null ? d.getFirstName() : "") + " " +
                (d.getLastName() != null ? d.getLastName() : "")).trim();
        if (fullName.isBlank()) fullName = d.getPhone() != null ? d.getPhone() : d.getEmail();
        return new AdminClientMessageDeliveryRow(
                d.getId(), d.getUserAccountId(), d.getStructureId(),
                fullName,
                d.getEmail(), d.getPhone(),
                d.getEmailStatus(), d.getWhatsappStatus(), d.getInAppStatus(),
                d.getErrorMessage(), d.getCreateAt()
        );
    }

    /**
     * LinkedHashMap keeps the keys in this fixed order in the JSON. With a null filter the map
     * stays empty and serializes as "{}".
     */
    private String serializeFilter(com.pelralio.suite.store.admin.service.AdminClientMessageAudienceService.AudienceFilter f) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (f != null) {
            map.put("q", f.q());
            map.put("filterCountry", f.filterCountry());
            map.put("filterVille", f.filterVille());
            map.put("filterMode", f.filterMode());
            map.put("filterStatus", f.filterStatus());
            map.put("staleStruct72h", f.staleStruct72h());
            map.put("filterAbonnementId", f.filterAbonnementId());
        }
        try {
            return objectMapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }

    /**
     * Labels come out in a fixed order, Email, WhatsApp, In-app, whatever order the flags were set
     * in.
     */
    private List<String> channelLabels(CampaignRequest req) {
        List<String> out = new ArrayList<>();
        if (req.sendEmail()) out.add("Email");
        if (req.sendWhatsApp()) out.add("WhatsApp");
        if (req.sendInApp()) out.add("In-app");
        return out;
    }

    /**
     * A blank or whitespace-only override counts as absent. The chosen override is returned
     * trimmed, while the fallback is returned as stored.
     */
    private static String contentOr(String overrideValue, String fallback) {
        if (overrideValue != null && !overrideValue.trim().isBlank()) return overrideValue.trim();
        return fallback != null ? fallback : "";
    }

    /**
     * Captured by queueCampaign and reused for the later send. Null or blank override fields mean
     * the template text is used.
     */
    public record CampaignRequest(
            String templateId,
            boolean sendEmail,
            boolean sendWhatsApp,
            boolean sendInApp,
            String emailSubjectOverride,
            String emailBodyOverride,
            String whatsAppBodyOverride,
            String inAppTitleOverride,
            String inAppSubtitleOverride,
            String inAppContentOverride,
            Collection<String> recipientIds,
            com.pelralio.suite.store.admin.service.AdminClientMessageAudienceService.AudienceFilter audienceFilter
    ) {}

    /**
     * Totals across all three channels, as computed by computeStats.
     */
    public record CampaignStats(int totalSuccess, int totalFailures) {}
}
