package com.pelralio.suite.store.messaging.crm.dto;

import java.util.List;
import java.util.Map;

/**
 * DTO contracts for WhatsApp template management via the Meta Cloud API,
 * distinct from {@link CrmWhatsAppDtos} (local variable-substitution templates).
 */
public final class CrmWhatsAppMetaTemplateDtos {

    /**
     * Static holder of DTO records only.
     */
    private CrmWhatsAppMetaTemplateDtos() {}

    /* ── Submission ────────────────────────────────────────────────── */

    /**
     * One Meta-supported button.
     */
    public record ButtonRequest(
            String type,        // QUICK_REPLY | PHONE_NUMBER | URL | FLOW | COPY_CODE | OTP
            String text,
            String url,         // URL buttons only (static or with {{1}} placeholder)
            String phoneNumber, // PHONE_NUMBER buttons
            String example,
            // ── FLOW type fields ──────────────────────────────────
            String flowId,      // Meta Flow ID
            String flowAction,
            // ── OTP type fields ───────────────────────────────────
            String otpType
    ) {
        /** Constructor for non-FLOW / non-OTP buttons (backward compatible). */
        public ButtonRequest(String type, String text, String url, String phoneNumber, String example) {
            // The FLOW and OTP fields default to null for the plain button types.
            this(type, text, url, phoneNumber, example, null, null, null);
        }
    }

    /**
     * Component spec: HEADER, BODY, FOOTER, or BUTTONS.
     */
    public record ComponentRequest(
            String type,                  // HEADER | BODY | FOOTER | BUTTONS
            String format,                // for HEADER: TEXT | IMAGE | VIDEO | DOCUMENT
            String text,                  // for HEADER | BODY | FOOTER
            List<String> example,         // leaf values for {{N}} placeholders
            List<ButtonRequest> buttons   // for BUTTONS components
    ) {}

    /**
     * Create a new Meta WhatsApp template.
     */
    public record CreateRequest(
            String name,
            String language,
            String category,
            List<ComponentRequest> components
    ) {}

    /* ── Read-after-create + GET listing ───────────────────────────── */

    /**
     * Stored Meta template. {@code status} is the cached Meta approval status.
     */
    public record MetaTemplateResponse(
            String id,
            String structureId,
            String metaTemplateId,
            String name,
            String language,
            String category,
            String status,
            String rejectedReason,
            String parameterFormat,
            String qualityScore,
            /** Body text preview (without variable substitution). */
            String bodyPreview,
            /** Header format (null = no header). */
            String headerFormat,
            /** Footer text when present. */
            String footer,
            /** Raw components. */
            Object components,
            String updatedAt
    ) {}

    /**
     * Minimal projection of a Meta Flow.
     */
    public record MetaFlowResponse(
            String id,
            String name,
            String status,
            String categories
    ) {}

    /* ── Send a Meta-approved template ─────────────────────────────── */

    /**
     * @param structureId           owning structure
     * @param templateId            id of the stored Meta template
     * @param clientId              single recipient
     * @param clientIds             multiple recipients
     * @param bodyParams            positional values for BODY placeholders
     * @param headerParams          positional values for HEADER placeholders
     * @param headerMediaId         Meta-uploaded media id (media headers only)
     * @param headerMediaType       IMAGE / VIDEO / DOCUMENT
     * @param buttonParams          button placeholder values
     * @param recipientBodyParams   optional per-recipient {@code bodyParams}, keyed by recipient
     * @param recipientHeaderParams same as above but for {@code headerParams}.
     */
    public record SendMetaTemplateRequest(
            String structureId,
            String templateId,
            String clientId,
            List<String> clientIds,
            String createdBy,
            // Famille de peer.
            String peerType,
            List<String> bodyParams,
            List<String> headerParams,
            String headerMediaId,
            String headerMediaType,
            Map<String, String> buttonParams,
            Map<String, List<String>> recipientBodyParams,
            Map<String, List<String>> recipientHeaderParams
    ) {}
}
