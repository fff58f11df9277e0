/*
 * Maps one WhatsApp send to a single phone number onto the crm_whatsapp_delivery table, holding
 * the rendered text, a status string and the times of delivery, reading and a button click. The
 * JPA hooks fill the bookkeeping fields: onCreate runs once before the first insert, and onUpdate
 * runs before each later update. Campaign, run, structure and client are plain string ids with no
 * mapped relation, so loading a delivery loads no related rows.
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
 * Envoi WhatsApp à un destinataire : ligne d'une campagne (campaignId) et, pour les diffusions
 * programmées, d'un run (runId).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "crm_whatsapp_delivery")
public class CrmWhatsAppDelivery {

    /**
     * A 36-character UUID string that callers may preset; if it is left null or blank, onCreate
     * generates one.
     */
    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "campaign_id", length = 36)
    private String campaignId;

    @Column(name = "run_id", length = 36)
    private String runId;

    @Column(name = "structure_id", length = 36)
    private String structureId;

    @Column(name = "client_id", length = 64)
    private String clientId;

    @Column(length = 40)
    private String phone;

    @Column(name = "body_rendered", columnDefinition = "TEXT")
    private String bodyRendered;

    /** QUEUED, SENDING, SENT, DELIVERED, READ, FAILED or SKIPPED. */
    @Column(length = 20)
    private String status;

    @Column(name = "provider_message_id", length = 120)
    private String providerMessageId;

    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    @Column(name = "delivered_at")
    private OffsetDateTime deliveredAt;

    @Column(name = "read_at")
    private OffsetDateTime readAt;

    @Column(name = "clicked_button", length = 255)
    private String clickedButton;

    @Column(name = "clicked_at")
    private OffsetDateTime clickedAt;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @PrePersist
    protected void onCreate() {
        // A blank id counts as missing, so an id of only spaces is replaced by a fresh UUID.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        OffsetDateTime now = OffsetDateTime.now();
        // createAt keeps any value the caller set, but updateAt is always reset, so a new row with
        // no preset createAt starts with createAt equal to updateAt.
        if (createAt == null) createAt = now;
        updateAt = now;
        // A null version starts at 0.
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
