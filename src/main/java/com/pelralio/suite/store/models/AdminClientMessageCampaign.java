/*
 * Maps one admin_client_message_campaign row: a snapshot of the template name and filter used, the
 * channels and status, and per-channel success and failure counts for email, WhatsApp and in-app
 * delivery. onCreate supplies an id, a PENDING status and empty channels before insert, and sets
 * both timestamps; onUpdate refreshes updateAt on every update.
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

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "admin_client_message_campaign")
public class AdminClientMessageCampaign {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "template_id", length = 36)
    private String templateId;

    @Column(name = "created_by_admin_id", length = 36)
    private String createdByAdminId;

    @Column(name = "template_name_snapshot", length = 255)
    private String templateNameSnapshot;

    @Column(name = "filter_snapshot", columnDefinition = "TEXT")
    private String filterSnapshot;

    @Column(nullable = false, length = 64)
    private String status;

    @Column(nullable = false, length = 64)
    private String channels;

    /**
     * The counts are primitive ints, so a new instance starts at 0 and satisfies these non-null
     * columns without being set.
     */
    @Column(name = "recipient_count", nullable = false)
    private int recipientCount;

    @Column(name = "email_ok", nullable = false)
    private int emailOk;

    @Column(name = "email_fail", nullable = false)
    private int emailFail;

    @Column(name = "whatsapp_ok", nullable = false)
    private int whatsappOk;

    @Column(name = "whatsapp_fail", nullable = false)
    private int whatsappFail;

    @Column(name = "in_app_ok", nullable = false)
    private int inAppOk;

    @Column(name = "in_app_fail", nullable = false)
    private int inAppFail;

    @Column(name = "completed_at")
    private OffsetDateTime completedAt;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @PrePersist
    protected void onCreate() {
        // isBlank also replaces whitespace-only values, so an id or status of "  " gets a UUID or
        // PENDING in the same way as null.
        if (id == null || id.isBlank()) {
            id = java.util.UUID.randomUUID().toString();
        }
        if (status == null || status.isBlank()) {
            status = "PENDING";
        }
        if (channels == null) {
            channels = "";
        }
        // One shared now() makes createAt and updateAt equal on insert; there is no import check
        // here, so supplied timestamps are always overwritten.
        OffsetDateTime now = OffsetDateTime.now();
        createAt = now;
        updateAt = now;
    }

    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
