/*
 * Maps an anonymous product suggestion onto product_suggestion: a public code, the text, a
 * workflow status and, for each step, the admin and time of validation, taking and closing.
 * onCreate gives a new suggestion a UUID, the RECU status and equal createdAt and updatedAt unless
 * those were preset. onUpdate resets updatedAt on every update. Unlike most entities here, it
 * never checks MigrationImportContext.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.ProductSuggestionStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * Suggestion produit anonyme, suivie par un code public ; le workflow est gardé par la contrainte
 * product_suggestion_workflow_chk (UniqueIndexMigration).
 */
@Entity
@Table(name = "product_suggestion")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProductSuggestion {

    @Id
    @Column(length = 36)
    private String id;

    /**
     * Non-null and at most 16 characters. This entity neither generates nor checks it, so the
     * caller must set it before saving.
     */
    @Column(name = "public_code", nullable = false, length = 16)
    private String publicCode;

    @Column(name = "body", columnDefinition = "TEXT")
    private String body;

    /**
     * Stored by constant name; a null status is replaced on insert.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 16)
    private ProductSuggestionStatus status;

    @Column(name = "refusal_reason", columnDefinition = "TEXT")
    private String refusalReason;

    @Column(name = "report", columnDefinition = "TEXT")
    private String report;

    @Column(name = "validated_by_admin_id", length = 36)
    private String validatedByAdminId;

    @Column(name = "taken_by_admin_id", length = 36)
    private String takenByAdminId;

    @Column(name = "closed_by_admin_id", length = 36)
    private String closedByAdminId;

    @Column(name = "validated_at")
    private OffsetDateTime validatedAt;

    @Column(name = "taken_at")
    private OffsetDateTime takenAt;

    @Column(name = "closed_at")
    private OffsetDateTime closedAt;

    @Column(name = "created_at")
    private OffsetDateTime createdAt;

    @Column(name = "updated_at")
    private OffsetDateTime updatedAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        if (status == null) status = ProductSuggestionStatus.RECU;
        OffsetDateTime now = OffsetDateTime.now();
        if (createdAt == null) createdAt = now;
        // Both timestamps keep preset values on insert; only onUpdate overwrites updatedAt.
        if (updatedAt == null) updatedAt = now;
    }

    @PreUpdate
    protected void onUpdate() {
        updatedAt = OffsetDateTime.now();
    }
}
