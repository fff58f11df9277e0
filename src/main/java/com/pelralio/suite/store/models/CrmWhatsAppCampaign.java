/*
 * JPA entity for one immediate WhatsApp bulk send in crm_whatsapp_campaign. It holds a copy of the
 * message body, the creator id, a status and send counters. The four counters are primitive ints
 * starting at 0, and the class sets none of them itself. onCreate fills a missing id, keeps a
 * caller-set createAt, stamps updateAt, and defaults a null suiteDataVersion to 0 and a null or
 * blank status to RUNNING. onUpdate refreshes updateAt.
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
 * Envoi groupé WhatsApp immédiat (une ligne crm_whatsapp_delivery par destinataire).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "crm_whatsapp_campaign")
public class CrmWhatsAppCampaign {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "structure_id", nullable = false, length = 36)
    private String structureId;

    /**
     * Nullable TEXT, so its length is not capped by the mapping.
     */
    @Column(name = "body_snapshot", columnDefinition = "TEXT")
    private String bodySnapshot;

    /**
     * A 36-character id, like the other ids, and nullable.
     */
    @Column(name = "created_by", length = 36)
    private String createdBy;

    /** RUNNING, COMPLETED, PARTIAL or FAILED. */
    @Column(nullable = false, length = 20)
    private String status = "RUNNING";

    /**
     * recipientCount and the three sent counters are independent columns; no code here keeps
     * sentOk + sentFail + sentSkipped in step with it.
     */
    @Column(name = "recipient_count", nullable = false)
    private int recipientCount;

    @Column(name = "sent_ok", nullable = false)
    private int sentOk;

    @Column(name = "sent_fail", nullable = false)
    private int sentFail;

    @Column(name = "sent_skipped", nullable = false)
    private int sentSkipped;

    /**
     * Null until a caller sets it; onUpdate does not fill it.
     */
    @Column(name = "completed_at")
    private OffsetDateTime completedAt;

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
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        updateAt = now;
        if (suiteDataVersion == null) suiteDataVersion = 0;
        // Restores RUNNING when status was cleared after construction or passed as null through
        // the all-args constructor.
        if (status == null || status.isBlank()) status = "RUNNING";
    }

    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
