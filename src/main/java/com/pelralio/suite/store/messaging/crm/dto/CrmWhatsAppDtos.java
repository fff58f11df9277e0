package com.pelralio.suite.store.messaging.crm.dto;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * DTOs for the CRM WhatsApp templating & bulk send API.
 */
public final class CrmWhatsAppDtos {

    /** Préfixe des contacts « hors base client ». */
    public static final String ORPHAN_CLIENT_PREFIX = "orphan:";
    /** Préfixe standard d'identifiant conversation pour tout contact : "contact:&lt;téléphone&gt;". */
    public static final String CONTACT_KEY_PREFIX = "contact:";

    /**
     * Holder of nested DTO types and static helpers only, so it is never instantiated.
     */
    private CrmWhatsAppDtos() {}

    /* ── Templates ─────────────────────────────────────────────────────── */

    public record TemplateRequest(String name, String body) {}

    /**
     * active reports whether the stored template is enabled.
     */
    public record TemplateResponse(
            String id, String structureId, String name, String body, boolean active) {}

    public record VariableInfo(
            String key, String label, String group, String description) {}

    /* ── Preview / Send ────────────────────────────────────────────────── */

    /** Bodies provided inline OR a stored templateId. */
    public record PreviewRequest(
            String structureId, String body, String templateId,
            String clientId, List<String> clientIds) {}

    public record PreviewItem(
            String clientId, String clientName, String phone,
            String renderedBody, boolean valid) {}

    public record PreviewResponse(
            String bodyTemplate, int validCount, int skippedCount,
            List<PreviewItem> previews) {}

    /**
     * peerType and replyToProviderMessageId are optional; the shorter constructors below fill them
     * with defaults.
     */
    public record SendRequest(
            String structureId, String body, String templateId,
            String clientId, List<String> clientIds, String createdBy,
            // Message précédent auquel répondre (mode réponse quotée) — optionnel
            String replyToProviderMessageId,
            // "CLIENT" par défaut
            String peerType) {
        /** Backward-compatible constructor sans réponse quotée (peerType=CLIENT par défaut). */
        public SendRequest(String structureId, String body, String templateId,
                           String clientId, List<String> clientIds, String createdBy) {
            // Existing callers get no quoted reply and the CLIENT peer type, matching what the
            // record held before those fields were added.
            this(structureId, body, templateId, clientId, clientIds, createdBy, null, "CLIENT");
        }
        /** Backward-compatible sans peerType (CLIENT par défaut). */
        public SendRequest(String structureId, String body, String templateId,
                           String clientId, List<String> clientIds, String createdBy,
                           String replyToProviderMessageId) {
            // Only the peer type is defaulted here; the reply id passes through unchanged.
            this(structureId, body, templateId, clientId, clientIds, createdBy, replyToProviderMessageId, "CLIENT");
        }
    }

    public record DeliveryResult(
            String clientId, String clientName, String phone,
            String status,
            String renderedBody,     // message effectivement envoyé (variables résolues)
            String providerMessageId, // wamid du premier segment — conservé pour compatibilité
            String errorMessage,
            // Tous les wamid Meta de l'envoi.
            List<String> providerMessageIds,
            // Payload envoyé à Meta et réponse brute.
            String graphRequest,
            String graphResponse) {
        /** Constructeur compact : liste vide si absente, copie immuable sinon. */
        public DeliveryResult {
            // Null becomes an empty list and any other list is copied immutably, so
            // providerMessageIds is never null and later changes to the caller's list do not leak
            // in.
            providerMessageIds = providerMessageIds == null ? List.of() : List.copyOf(providerMessageIds);
        }
        /** Backward-compatible constructor sans payloads Meta (null). */
        public DeliveryResult(String clientId, String clientName, String phone, String status,
                              String renderedBody, String providerMessageId, String errorMessage,
                              List<String> providerMessageIds) {
            // The Meta request and response payloads are left null when this shorter form is used.
            this(clientId, clientName, phone, status, renderedBody,
                    providerMessageId, errorMessage, providerMessageIds, null, null);
        }
        /** Backward-compatible constructor (avant providerMessageIds). */
        public DeliveryResult(String clientId, String clientName, String phone,
                              String status, String renderedBody,
                              String providerMessageId, String errorMessage) {
            // A single non-blank providerMessageId is lifted into a one-element list; null or
            // blank gives an empty list. For example "w1" becomes ["w1"] and " " becomes [].
            this(clientId, clientName, phone, status, renderedBody, providerMessageId, errorMessage,
                    providerMessageId != null && !providerMessageId.isBlank() ? List.of(providerMessageId) : List.of(),
                    null, null);
        }
    }

    /**
     * sentOk, sentFail and sentSkipped are separate counters next to recipientCount.
     */
    public record SendResponse(
            String campaignId, String status,
            int recipientCount, int sentOk, int sentFail, int sentSkipped,
            List<DeliveryResult> deliveries) {}

    /* ── Conversation history ──────────────────────────────────────────── */

    public record ConversationItem(
            String id, String clientId, String direction, String body, String phone,
            String status, String providerMessageId, String createAt, boolean read,
            String messageType, String mediaId, String mediaMime, String fileName,
            String replyToProviderMessageId,
            // Provenance Click-to-WhatsApp Ads — null on regular (non-ad) messages.
            String referralSourceId,
            String referralSourceType,
            String referralSourceUrl,
            String referralHeadline,
            String referralBody,
            String referralMediaType) {}

    /**
     * Normalized Click-to-WhatsApp Ads provenance. Every field is nullable;
     * {@link #present()} tells whether anything was captured.
     */
    public record AdReferral(
            String sourceUrl,
            String sourceId,
            String sourceType,
            String headline,
            String body,
            String mediaType,
            String imageUrl,
            String videoUrl,
            String thumbnailUrl) {

        /** True when at least one field is filled. */
        public boolean present() {
            // mediaType and sourceType are left out, so a referral carrying only those two counts
            // as absent.
            return filled(sourceId) || filled(headline) || filled(body)
                    || filled(imageUrl) || filled(videoUrl) || filled(thumbnailUrl)
                    || filled(sourceUrl);
        }

        /**
         * Null, empty and whitespace-only values all count as not filled.
         */
        private static boolean filled(String s) { return s != null && !s.isBlank(); }
    }

    /* ── Discussions list (conversations ↔ contacts) ──────────────────── */

    /**
     * One "Discussions" row — a contact annotated with their latest/unread
     * WhatsApp activity.
     */
    public record DiscussionRow(
            String clientId, String clientName, String phone,
            String lastMessage, String lastMessageAt, String lastDirection,
            long unreadCount, boolean hasPhone,
            // Photo de profil WhatsApp du contact, null si inconnue.
            String profileImage,
            // Nom WhatsApp saisi par le contact lui-même — distinct du clientName. Null si inconnu.
            String whatsappProfileName,
            // Famille de peer (CLIENT par défaut).
            String peerType) {
        /** Constructeur historique (sans photo ni nom WhatsApp). */
        public DiscussionRow(String clientId, String clientName, String phone,
                             String lastMessage, String lastMessageAt, String lastDirection,
                             long unreadCount, boolean hasPhone) {
            // The photo and WhatsApp name default to null and the peer type to CLIENT, so rows
            // built with the older shape stay valid.
            this(clientId, clientName, phone, lastMessage, lastMessageAt, lastDirection, unreadCount, hasPhone, null, null, "CLIENT");
        }
        /** Backward-compatible constructor (CLIENT par défaut). */
        public DiscussionRow(String clientId, String clientName, String phone,
                             String lastMessage, String lastMessageAt, String lastDirection,
                             long unreadCount, boolean hasPhone, String profileImage,
                             String whatsappProfileName) {
            // The peer type defaults to CLIENT when the caller gives the photo and name but no
            // peer type.
            this(clientId, clientName, phone, lastMessage, lastMessageAt, lastDirection, unreadCount, hasPhone, profileImage, whatsappProfileName, "CLIENT");
        }
    }

    /**
     * Marks one conversation of the structure as read.
     */
    public record MarkReadRequest(String structureId, String clientId) {}

    /**
     * Emoji reaction on a specific WhatsApp message. {@code messageId} is the id of
     * the message being reacted to.
     */
    public record ReactRequest(String structureId, String messageId, String emoji) {}

    /**
     * Send the render of a business event (tache) to one or more clients.
     */
    public record SendTacheEventRequest(
            String structureId,
            String tacheId,
            String clientId,
            List<String> clientIds,
            String createdBy) {}

    /**
     * Send a contact card to one or more clients.
     */
    public record SendContactRequest(
            String structureId,
            String clientId,
            List<String> clientIds,
            String contactName,
            String contactPhone,
            String createdBy,
            // Famille de peer (CLIENT par défaut).
            String peerType) {
        /** Backward-compatible constructor (CLIENT par défaut). */
        public SendContactRequest(String structureId, String clientId, List<String> clientIds,
                                  String contactName, String contactPhone, String createdBy) {
            // The peer type defaults to CLIENT for callers that do not give one.
            this(structureId, clientId, clientIds, contactName, contactPhone, createdBy, "CLIENT");
        }
    }

    /**
     * AI summary of a single client's tasks + WhatsApp history.
     */
    public record ClientSummaryResponse(
            String clientId,
            String summary,
            String nextTaskLabel,
            String nextTaskAt,
            String lastMessagePreview,
            String lastMessageAt) {}

    /* ── Scheduled WhatsApp messages ──────────────────────────────────── */

    public record ScheduleRequest(
            String structureId,
            String clientId,
            List<String> clientIds,
            String body,
            String templateId,
            String scheduledAt,
            boolean birthdayMode,
            String createdBy,
            /** Optional Meta-approved template id. */
            String metaTemplateId,
            String templateLanguage,
            List<String> bodyParams,
            List<String> headerParams,
            String subject,
            String internalNote,
            /** Collaborator assigned to follow up the contact. */
            String assignedToId,
            /** Optional recipient phone number. */
            String recipientPhone) {}

    /**
     * Edit a schedule in place.
     */
    public record ScheduleUpdateRequest(
            String structureId,
            String scheduledAt,
            String metaTemplateId,
            String templateLanguage,
            List<String> bodyParams,
            List<String> headerParams,
            String subject,
            String internalNote,
            String assignedToId,
            String recipientPhone) {}

    /* ── Unified CRM contacts ──────────────────────────────────────────── */

    public static String contactKey(String normalizedPhone) {
        // The phone is concatenated as given, so callers must normalize it first or the same
        // number can yield two different keys, for example "contact:+33..." and "contact:0033...".
        return CONTACT_KEY_PREFIX + normalizedPhone;
    }

    /**
     * True when {@code id} is already a contact-safe canonical identifier
     * (contact:&lt;phone&gt; / orphan:&lt;phone&gt;) — i.e. NOT a bare domain uuid.
     */
    public static boolean isContactKey(String id) {
        // Only the prefix is checked, so "contact:" with nothing after it still counts as a key.
        // Null returns false.
        return id != null && (id.startsWith(CONTACT_KEY_PREFIX) || id.startsWith(ORPHAN_CLIENT_PREFIX));
    }

    /** Extract the raw phone from {@code contact:<p>} / {@code orphan:<p>} identifiers. */
    public static String phoneFromContactKey(String contactKey) {
        // Null passes through as null, so callers can chain this without a separate check.
        if (contactKey == null) return null;
        // "contact:+33612" yields "+33612". The contact prefix is tested first, and the prefixes
        // do not overlap, so the order does not change the result.
        if (contactKey.startsWith(CONTACT_KEY_PREFIX)) return contactKey.substring(CONTACT_KEY_PREFIX.length());
        if (contactKey.startsWith(ORPHAN_CLIENT_PREFIX)) return contactKey.substring(ORPHAN_CLIENT_PREFIX.length());
        // Input without a known prefix comes back unchanged, so a bare phone or a domain id is
        // returned as is rather than rejected.
        return contactKey;
    }

    /**
     * One row in the unified CRM "Discussions" panel — a reachable number, with
     * the domain id(s) it relates to and the entity roles.
     */
    public record CrmWhatsAppContact(
            String contactKey, String phone, String displayName,
            String clientId, String fournisseurId, String collaborateurId, String codePromoId,
            List<String> roles,
            String lastMessage, String lastMessageAt, String lastDirection, long unreadCount,
            boolean hasPhone, String profileImage, String whatsappProfileName) {}

    /* ── Inbound webhook payload ───────────────────────────────────────── */

    public record InboundPayload(
            String fromPhone,
            String body,
            String providerMessageId,
            String messageType,
            String mediaId,
            String mimeType,
            String fileName,
            String phoneNumberId,
            // wamid du message auquel le contact a répondu, si présent
            String replyToProviderMessageId,
            // Horodatage fourni par Meta, si présent.
            OffsetDateTime timestamp,
            // Nom de profil WhatsApp du contact expéditeur. Null quand absent.
            String profileName,
            // "IN" (reçu) ou "OUT". Défaut "IN".
            String direction,
            // Statut Meta si l'événement est un callback de statut. Null sinon.
            String status,
            // Provenance Click-to-WhatsApp Ads, null for regular messages.
            AdReferral referral) {
        /** Backward-compatible constructor : message entrant, sans profil ni ad. */
        public InboundPayload(String fromPhone, String body, String providerMessageId, String messageType,
                              String mediaId, String mimeType, String fileName, String phoneNumberId,
                              String replyToProviderMessageId, OffsetDateTime timestamp) {
            // The direction defaults to "IN", and the profile name, status and referral default to
            // null.
            this(fromPhone, body, providerMessageId, messageType, mediaId, mimeType, fileName,
                    phoneNumberId, replyToProviderMessageId, timestamp, null, "IN", null, null);
        }
        /**
         * Same defaults as above, but keeps the sender's WhatsApp profile name.
         */
        public InboundPayload(String fromPhone, String body, String providerMessageId, String messageType,
                              String mediaId, String mimeType, String fileName, String phoneNumberId,
                              String replyToProviderMessageId, OffsetDateTime timestamp, String profileName) {
            this(fromPhone, body, providerMessageId, messageType, mediaId, mimeType, fileName,
                    phoneNumberId, replyToProviderMessageId, timestamp, profileName, "IN", null, null);
        }
        /**
         * The caller supplies the direction and status, for example for status callbacks, and only
         * the referral is left null.
         */
        public InboundPayload(String fromPhone, String body, String providerMessageId, String messageType,
                              String mediaId, String mimeType, String fileName, String phoneNumberId,
                              String replyToProviderMessageId, OffsetDateTime timestamp, String profileName,
                              String direction, String status) {
            // Direction and status are passed through as given, with no "IN" fallback when they
            // are null.
            this(fromPhone, body, providerMessageId, messageType, mediaId, mimeType, fileName,
                    phoneNumberId, replyToProviderMessageId, timestamp, profileName, direction, status, null);
        }
    }

    /* ── Pagination (Discussions, chargement progressif) ──────────────── */

    /** Une page du panneau Discussions. */
    public record DiscussionPage(
            List<CrmWhatsAppContact> items,
            boolean hasMore,
            String snapshotId) {}

    /** Une page de l'historique d'une conversation. */
    public record ConversationPage(
            List<ConversationItem> items,
            boolean hasMore) {}

    /* ── Scheduled messages list item ──────────────────────────────────── */

    public record ScheduledItem(
            String id, String structureId, String clientId, String clientName,
            String body, String scheduledAt, String status, boolean birthdayMode,
            String errorMessage,
            /** Kind of message. */
            String sendKind,
            String subject,
            String internalNote,
            /** Set for TEMPLATE rows. */
            String metaTemplateId,
            String templateLanguage,
            List<String> bodyParams,
            List<String> headerParams,
            /** Recipient phone number. */
            String recipientPhone,
            /** Rendered body preview. */
            String renderedBody,
            /** Collaborator assigned to follow up this contact (optional). */
            String assignedToId,
            /** Outcome of the WhatsApp send. Null while waiting to be sent. */
            String whatsappStatus,
            /** Provider message id (wamid) once the message has been accepted by Meta. */
            String whatsappMessageId) {}

    /* ── Version de rafraîchissement du CRM WhatsApp (polling léger) ───── */

    /** Version de rafraîchissement des discussions d'une structure. */
    public record WaSyncSignalResponse(String structureId, long signalVersion) {}

}
