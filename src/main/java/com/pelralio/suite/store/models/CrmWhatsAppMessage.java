/*
 * Maps one WhatsApp message row in crm_whatsapp_message, tied to a required structure and
 * optionally to a CRM client, peer and campaign. It holds the text body, media details, the
 * provider id of the message being replied to, referral source data, delivery status, provider id,
 * error text and read time. JPA lifecycle callbacks fill the id, timestamps, version and peer
 * defaults before the first insert, and refresh updateAt before each update. Lombok generates
 * accessors, constructors, toString, and equals/hashCode over every field.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "crm_whatsapp_message")
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class CrmWhatsAppMessage {

    /**
     * Sized for the 36-character UUID string that onCreate generates when the id is null or blank.
     */
    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "structure_id", nullable = false, length = 36)
    private String structureId;

    /** Cliente CRM. */
    @Column(name = "client_id", length = 64)
    private String clientId;

    /** Tipo do peer; CLIENT quando vazio na criação. */
    @Column(name = "peer_type", length = 32)
    private String peerType;

    /** ID do peer; na criação assume o clientId quando vazio. */
    @Column(name = "peer_id", length = 64)
    private String peerId;

    @Column(name = "campaign_id", length = 36)
    private String campaignId;

    /**
     * Required; the allowed values are not checked here, only the 10-character limit.
     */
    @Column(nullable = false, length = 10)
    private String direction;

    @Column(columnDefinition = "TEXT")
    private String body;

    /**
     * The TEXT default applies only through the no-args constructor; the all-args constructor
     * assigns whatever is passed, null included.
     */
    @Column(name = "message_type", length = 20)
    private String messageType = "TEXT";

    @Column(name = "media_id", length = 120)
    private String mediaId;

    @Column(name = "media_mime", length = 120)
    private String mediaMime;

    @Column(name = "file_name", length = 255)
    private String fileName;

    @Column(name = "media_storage_path", length = 500)
    private String mediaStoragePath;

    @Column(name = "reply_to_provider_message_id", length = 120)
    private String replyToProviderMessageId;

    @Column(name = "wa_profile_name", length = 255)
    private String waProfileName;

    @Column(name = "referral_source_id", length = 128)
    private String referralSourceId;

    @Column(name = "referral_source_type", length = 32)
    private String referralSourceType;

    @Column(name = "referral_source_url", columnDefinition = "TEXT")
    private String referralSourceUrl;

    @Column(name = "referral_headline", columnDefinition = "TEXT")
    private String referralHeadline;

    @Column(name = "referral_body", columnDefinition = "TEXT")
    private String referralBody;

    @Column(name = "referral_media_type", length = 32)
    private String referralMediaType;

    @Column(name = "referral_image_url", columnDefinition = "TEXT")
    private String referralImageUrl;

    @Column(name = "referral_video_url", columnDefinition = "TEXT")
    private String referralVideoUrl;

    @Column(name = "referral_thumbnail_url", columnDefinition = "TEXT")
    private String referralThumbnailUrl;

    @Column(name = "referral_media_path", length = 500)
    private String referralMediaPath;

    @Column(name = "referral_media_mime", length = 120)
    private String referralMediaMime;

    @Column(length = 40)
    private String phone;

    /**
     * Defaults to SENT the same way; a null passed through the all-args constructor breaks the
     * not-null column on insert.
     */
    @Column(nullable = false, length = 40)
    private String status = "SENT";

    @Column(name = "provider_message_id", length = 120)
    private String providerMessageId;

    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    @Column(name = "read_at")
    private OffsetDateTime readAt;

    /**
     * A caller-supplied value survives persist; only a null is replaced.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        // One timestamp feeds both fields, so a new row has createAt equal to updateAt unless
        // createAt was preset.
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        updateAt = now;
        // Starts at 0 when unset; neither callback increments it afterwards.
        if (suiteDataVersion == null) suiteDataVersion = 0;
        if (peerType == null || peerType.isBlank()) {
            peerType = "CLIENT";
        }
        // Example: clientId "c-1" with a blank peerId gives peerId "c-1"; a null or blank clientId
        // leaves peerId unchanged.
        if ((peerId == null || peerId.isBlank()) && clientId != null && !clientId.isBlank()) {
            peerId = clientId;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Only updateAt changes on update; the id, createAt, version and peer defaults are not
        // revisited.
        updateAt = OffsetDateTime.now();
    }
}
