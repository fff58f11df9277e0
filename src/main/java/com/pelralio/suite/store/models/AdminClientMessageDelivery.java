/*
 * JPA entity for one row of admin_client_message_delivery. It holds a copy of the recipient's name
 * and contact details and, for each of the email, WhatsApp and in-app channels, a status and a
 * message id. campaignId is the only required reference; userAccountId and structureId may be
 * null. onCreate runs before insert: it assigns a random UUID when no id is set and stamps both
 * timestamps. onUpdate refreshes updateAt before each update.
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
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One recipient of an admin message campaign, with the outcome of each channel.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "admin_client_message_delivery")
public class AdminClientMessageDelivery {

    @Id
    @Column(length = 36)
    private String id;

    /**
     * Not-null, so a delivery cannot be saved without its campaign id.
     */
    @Column(name = "campaign_id", nullable = false, length = 36)
    private String campaignId;

    @Column(name = "user_account_id", length = 36)
    private String userAccountId;

    @Column(name = "structure_id", length = 36)
    private String structureId;

    @Column(name = "first_name", length = 255)
    private String firstName;

    @Column(name = "last_name", length = 255)
    private String lastName;

    @Column(length = 255)
    private String email;

    /**
     * Capped at 40 characters, shorter than the 255 allowed for email and names.
     */
    @Column(length = 40)
    private String phone;

    /** SENT, FAILED or SKIPPED; null when the channel was not used. */
    @Column(name = "email_status", length = 16)
    private String emailStatus;

    @Column(name = "email_message_id", length = 255)
    private String emailMessageId;

    @Column(name = "whatsapp_status", length = 16)
    private String whatsappStatus;

    @Column(name = "whatsapp_message_id", length = 255)
    private String whatsappMessageId;

    @Column(name = "in_app_status", length = 16)
    private String inAppStatus;

    @Column(name = "in_app_message_id", length = 255)
    private String inAppMessageId;

    /**
     * TEXT column, so unlike the 255-character fields its length is not capped by the mapping.
     */
    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    /**
     * createAt is overwritten here on each persist, even when the caller already set it. Both
     * stamps come from one now() call, so they are equal on a new row.
     */
    @PrePersist
    protected void onCreate() {
        // A blank id counts as missing, so an id of only spaces is replaced by a UUID as well.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        OffsetDateTime now = OffsetDateTime.now();
        createAt = now;
        updateAt = now;
    }

    /**
     * createAt is not touched here, so it keeps the insert time.
     */
    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
