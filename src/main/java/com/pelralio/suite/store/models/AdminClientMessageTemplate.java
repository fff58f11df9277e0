/*
 * Persists a reusable admin-to-client message that holds one optional text per delivery channel:
 * email subject and HTML body, in-app title, subtitle and content, WhatsApp body and plain text.
 * Lombok generates the accessors and both constructors. The JPA lifecycle callbacks fill in the
 * identifier and timestamps, so callers need not set them before saving.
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
@Table(name = "admin_client_message_template")
public class AdminClientMessageTemplate {

    @Id
    @Column(length = 36)
    private String id;

    @Column(nullable = false, length = 160)
    private String name;

    @Column(columnDefinition = "TEXT")
    private String description;

    /**
     * Defaults to true in Java for objects built with the no-argument constructor, and in the
     * column definition for rows inserted outside JPA.
     */
    @Column(nullable = false, columnDefinition = "boolean not null default true")
    private boolean active = true;

    @Column(name = "email_subject", length = 255)
    private String emailSubject;

    @Column(name = "email_body_html", columnDefinition = "TEXT")
    private String emailBodyHtml;

    @Column(name = "in_app_title", length = 255)
    private String inAppTitle;

    @Column(name = "in_app_subtitle", length = 255)
    private String inAppSubtitle;

    @Column(name = "in_app_content", columnDefinition = "TEXT")
    private String inAppContent;

    @Column(name = "whatsapp_body", columnDefinition = "TEXT")
    private String whatsappBody;

    @Column(name = "text_body", columnDefinition = "TEXT")
    private String textBody;

    @Column(name = "created_by_admin_id", length = 36)
    private String createdByAdminId;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    /**
     * This is the only timestamp column allowed to be null, and no code in this class sets it.
     */
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // Only a null or blank id is replaced with a random UUID, so an id assigned before
        // persisting is kept. A UUID string is 36 characters, which matches the column length.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        OffsetDateTime now = OffsetDateTime.now();
        // Both timestamps share one clock reading, so a new row starts with equal create and
        // update times. Any createAt set beforehand is overwritten.
        createAt = now;
        updateAt = now;
    }

    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
