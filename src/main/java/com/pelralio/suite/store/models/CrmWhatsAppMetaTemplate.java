/*
 * JPA entity for one row of crm_whatsapp_meta_template, holding a WhatsApp message template as
 * Meta reports it (name, language, category, status, components snapshot) tied to a structure,
 * plus audit timestamps. Lombok generates accessors and constructors. Lifecycle callbacks fill the
 * key, timestamps and version before insert and update, so callers need not set them.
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
 * The all-args constructor takes its parameters in field declaration order, so reordering fields
 * changes every positional call.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "crm_whatsapp_meta_template")
public class CrmWhatsAppMetaTemplate {

    /**
     * Thirty-six characters fits the random UUID string that onCreate assigns when no id is given.
     */
    @Id
    @Column(length = 36)
    private String id;

    /** UUID de la estructura a la que pertenece */
    @Column(name = "structure_id", nullable = false, length = 36)
    private String structureId;

    /** ID que Meta asigna a la plantilla */
    @Column(name = "meta_template_id", length = 64)
    private String metaTemplateId;

    @Column(nullable = false, length = 512)
    private String name;

    @Column(nullable = false, length = 16)
    private String language;

    /** Categoría Meta */
    @Column(nullable = false, length = 32)
    private String category;

    /** Estado en Meta */
    @Column(nullable = false, length = 32)
    private String status;

    @Column(name = "rejected_reason", columnDefinition = "TEXT")
    private String rejectedReason;

    /** Formato de parámetros del BODY */
    @Column(name = "parameter_format", length = 32)
    private String parameterFormat;

    /** Snapshot de los componentes (JSON) */
    @Column(name = "components_json", columnDefinition = "TEXT")
    private String componentsJson;

    /** Calidad de la plantilla */
    @Column(name = "quality_score", length = 32)
    private String qualityScore;

    /** Preview del cuerpo del BODY, para listar sin parsear el JSON */
    @Column(name = "body_preview", columnDefinition = "TEXT")
    private String bodyPreview;

    /** Formato del HEADER si lo hubo */
    @Column(name = "header_format", length = 32)
    private String headerFormat;

    @Column(columnDefinition = "TEXT")
    private String footer;

    @Column(name = "created_by", length = 36)
    private String createdBy;

    /**
     * Non-null is met by onCreate, which fills it when absent.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @PrePersist
    protected void onCreate() {
        // A blank id is replaced too, so an empty or whitespace key is never persisted.
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        OffsetDateTime now = OffsetDateTime.now();
        // A preset creation time is kept; when absent, createAt and updateAt get the same instant.
        if (createAt == null) createAt = now;
        updateAt = now;
        // Defaults to 0 only when unset; onUpdate leaves it unchanged.
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        // Only updateAt is refreshed; createAt keeps its insert value.
        updateAt = OffsetDateTime.now();
    }
}
