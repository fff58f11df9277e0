/*
 * Manages admin message templates. It searches and looks up active templates, creates and updates
 * them from a form, duplicates them, archives them, and renders previews. Create and update share
 * applyForm, which trims every field, requires a name and stores blank optional fields as null.
 * Update, duplicate and archive all start from findActiveById, so they act only on templates that
 * lookup returns. Preview renders an unsaved form against a fixed sample recipient, using the same
 * placeholder renderer as real sends.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminClientMessageRecipientRow;
import com.pelralio.suite.store.admin.dto.AdminClientMessageTemplateForm;
import com.pelralio.suite.store.models.AdminClientMessageTemplate;
import com.pelralio.suite.store.repositories.AdminClientMessageTemplateRepository;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AdminClientMessageTemplateService {

    private final AdminClientMessageTemplateRepository templateRepository;
    private final AdminClientMessageVariableRenderer variableRenderer;

    public AdminClientMessageTemplateService(
            AdminClientMessageTemplateRepository templateRepository,
            AdminClientMessageVariableRenderer variableRenderer
    ) {
        this.templateRepository = templateRepository;
        this.variableRenderer = variableRenderer;
    }

    @Transactional(readOnly = true)
    public Page<AdminClientMessageTemplate> searchActive(String q, Pageable pageable) {
        // The query is trimmed, and null is passed through unchanged.
        return templateRepository.searchActive(q != null ? q.trim() : null, pageable);
    }

    @Transactional(readOnly = true)
    public List<AdminClientMessageTemplate> findAllActive() {
        // Pageable.unpaged() fetches every matching active template into one list.
        return templateRepository.searchActive(null, Pageable.unpaged()).getContent();
    }

    @Transactional(readOnly = true)
    public AdminClientMessageTemplate findActiveById(String id) {
        // Throws EntityNotFoundException when no active template has this id.
        return templateRepository.findActiveById(id)
                .orElseThrow(() -> new EntityNotFoundException("Template introuvable."));
    }

    @Transactional
    public AdminClientMessageTemplate create(String adminId, AdminClientMessageTemplateForm form) {
        AdminClientMessageTemplate entity = new AdminClientMessageTemplate();
        entity.setCreatedByAdminId(adminId);
        // applyForm throws on a blank name before the save, so nothing is stored.
        applyForm(entity, form);
        return templateRepository.save(entity);
    }

    @Transactional
    public AdminClientMessageTemplate update(String id, AdminClientMessageTemplateForm form) {
        // The existing entity is changed in place, so its creator id is kept and only the
        // form-backed fields are replaced.
        AdminClientMessageTemplate entity = findActiveById(id);
        applyForm(entity, form);
        return templateRepository.save(entity);
    }

    @Transactional
    public AdminClientMessageTemplate duplicate(String id, String adminId) {
        AdminClientMessageTemplate src = findActiveById(id);
        AdminClientMessageTemplate copy = new AdminClientMessageTemplate();
        copy.setCreatedByAdminId(adminId);
        // For example, "Relance" becomes "Relance (copie)". Duplicating a copy stacks the suffix
        // again.
        copy.setName(src.getName() + " (copie)");
        copy.setDescription(src.getDescription());
        // The copy takes the source's active flag and all content fields, but gets the duplicating
        // admin as its creator.
        copy.setActive(src.isActive());
        copy.setEmailSubject(src.getEmailSubject());
        copy.setEmailBodyHtml(src.getEmailBodyHtml());
        copy.setInAppTitle(src.getInAppTitle());
        copy.setInAppSubtitle(src.getInAppSubtitle());
        copy.setInAppContent(src.getInAppContent());
        copy.setWhatsappBody(src.getWhatsappBody());
        copy.setTextBody(src.getTextBody());
        return templateRepository.save(copy);
    }

    @Transactional
    public void archive(String id) {
        AdminClientMessageTemplate entity = findActiveById(id);
        // Soft archive: the row stays, with a deletion time set and the active flag cleared.
        entity.setDeleteAt(OffsetDateTime.now());
        entity.setActive(false);
        templateRepository.save(entity);
    }

    /**
     * Nothing is saved. The sample's dates are relative to now, so {{expireAt}} always previews 15
     * days ahead.
     */
    @Transactional(readOnly = true)
    public Preview preview(AdminClientMessageTemplateForm form) {
        AdminClientMessageRecipientRow sample = new AdminClientMessageRecipientRow(
                "sample-user",
                "Amina",
                "Essono",
                "Amina Essono",
                "amina@example.com",
                "237600000001",
                "structure-1",
                "Boutique Soleil",
                "Douala",
                "Cameroun",
                "abo-1",
                "LIC-1234-ABCD",
                "DIRECT_PAYMENT",
                OffsetDateTime.now().plusDays(15),
                OffsetDateTime.now().minusDays(1),
                true,
                true
        );
        // Each form field is trimmed, with null turned into "", before rendering. The sample's
        // variable map is returned too, so the values behind each placeholder can be shown.
        return new Preview(
                variableRenderer.render(trim(form.getEmailSubject()), sample),
                variableRenderer.render(trim(form.getEmailBodyHtml()), sample),
                variableRenderer.render(trim(form.getWhatsappBody()), sample),
                variableRenderer.render(trim(form.getInAppTitle()), sample),
                variableRenderer.render(trim(form.getInAppSubtitle()), sample),
                variableRenderer.render(trim(form.getInAppContent()), sample),
                variableRenderer.render(trim(form.getTextBody()), sample),
                variableRenderer.variables(sample)
        );
    }

    /**
     * Only the name is required. Every other text field that is blank after trimming is stored as
     * null.
     */
    private void applyForm(AdminClientMessageTemplate entity, AdminClientMessageTemplateForm form) {
        String name = trim(form.getName());
        if (name.isBlank()) throw new IllegalArgumentException("Le nom du template est requis.");
        entity.setName(name);
        entity.setDescription(trimToNull(form.getDescription()));
        entity.setActive(form.isActive());
        entity.setEmailSubject(trimToNull(form.getEmailSubject()));
        entity.setEmailBodyHtml(trimToNull(form.getEmailBodyHtml()));
        entity.setInAppTitle(trimToNull(form.getInAppTitle()));
        entity.setInAppSubtitle(trimToNull(form.getInAppSubtitle()));
        entity.setInAppContent(trimToNull(form.getInAppContent()));
        entity.setWhatsappBody(trimToNull(form.getWhatsappBody()));
        entity.setTextBody(trimToNull(form.getTextBody()));
    }

    /**
     * Null becomes "", so callers can call isBlank without a null check.
     */
    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * For example, "  " and null both give null, and " Hi " gives "Hi".
     */
    private static String trimToNull(String s) {
        String t = trim(s);
        return t.isBlank() ? null : t;
    }

    /**
     * Each rendered form field plus the sample variable map used to fill them.
     */
    public record Preview(
            String emailSubject,
            String emailBodyHtml,
            String whatsappBody,
            String inAppTitle,
            String inAppSubtitle,
            String inAppContent,
            String textBody,
            Map<String, String> sampleVariables
    ) {
    }
}
