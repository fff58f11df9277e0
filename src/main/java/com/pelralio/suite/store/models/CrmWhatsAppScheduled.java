/*
 * JPA entity for one row of crm_whatsapp_scheduled: a WhatsApp message queued for a client under a
 * structure and due at scheduledAt. The message is either a plain body or a template with a
 * language and parameters. Lombok generates the accessors, equals/hashCode and both constructors.
 * Lifecycle callbacks fill the id and timestamps before insert and refresh updateAt before each
 * update, so callers need not set them.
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
 * Mensaje de WhatsApp programado.
 */
@Entity
@Table(name = "crm_whatsapp_scheduled")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CrmWhatsAppScheduled {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "structure_id", nullable = false, length = 36)
    private String structureId;

    @Column(name = "client_id", nullable = false, length = 36)
    private String clientId;

    /** Cuerpo del mensaje. */
    @Column(columnDefinition = "TEXT")
    private String body;

    @Column(name = "template_id", length = 36)
    private String templateId;

    @Column(name = "scheduled_at", nullable = false)
    private OffsetDateTime scheduledAt;

    /**
     * The initializer applies only when the caller leaves the field unset; the all-args
     * constructor overwrites it with whatever value is passed.
     */
    @Column(nullable = false, length = 20)
    private String status = "PENDING";

    /**
     * The columnDefinition gives the database its own 'TEXT' default for rows inserted outside
     * JPA, while the field initializer covers objects created in Java.
     */
    @Column(name = "send_kind", nullable = false, length = 20,
            columnDefinition = "varchar(20) not null default 'TEXT'")
    private String sendKind = "TEXT";

    @Column(length = 180)
    private String subject;

    @Column(name = "internal_note", columnDefinition = "TEXT")
    private String internalNote;

    @Column(name = "meta_template_id", length = 36)
    private String metaTemplateId;

    @Column(name = "template_language", length = 16)
    private String templateLanguage;

    @Column(name = "template_parameters", columnDefinition = "TEXT")
    private String templateParameters;

    @Column(name = "recipient_phone", length = 40)
    private String recipientPhone;

    @Column(name = "rendered_body", columnDefinition = "TEXT")
    private String renderedBody;

    @Column(name = "assigned_to_id", length = 36)
    private String assignedToId;

    @Column(name = "whatsapp_status", length = 20)
    private String whatsappStatus;

    @Column(name = "whatsapp_message_id", length = 120)
    private String whatsappMessageId;

    @Column(name = "claimed_at")
    private OffsetDateTime claimedAt;

    /**
     * A primitive int cannot be null, so it starts at 0 in Java, matching the column default.
     */
    @Column(name = "attempt_count", nullable = false,
            columnDefinition = "integer not null default 0")
    private int attemptCount;

    @Column(name = "birthday_mode", nullable = false,
            columnDefinition = "boolean not null default false")
    private boolean birthdayMode;

    @Column(name = "created_by", length = 36)
    private String createdBy;

    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    @Column(name = "sent_at")
    private OffsetDateTime sentAt;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /**
     * A wrapper type, so onCreate can tell when the value is unset and store 0 instead.
     */
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @PrePersist
    protected void onCreate() {
        // A null or blank id gets a random UUID string, whose 36 characters fit the column length;
        // an id supplied by the caller is kept.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        // Both timestamps take one instant, so a new row has equal createAt and updateAt, and any
        // createAt set earlier is overwritten.
        OffsetDateTime now = OffsetDateTime.now();
        createAt = now;
        updateAt = now;
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Only updateAt changes here; createAt keeps the value from insert.
        updateAt = OffsetDateTime.now();
    }
}
