/*
 * Maps a structure's WhatsApp message template onto crm_whatsapp_template, with a name, a
 * free-text body, an active flag and a nullable deleteAt. onCreate fills the id, timestamps and
 * version before the first insert, and onUpdate refreshes updateAt before each update.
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
 * Modèle de message WhatsApp en texte libre d'une structure (soft delete + drapeau active).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "crm_whatsapp_template")
public class CrmWhatsAppTemplate {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "structure_id", nullable = false, length = 36)
    private String structureId;

    @Column(nullable = false, length = 180)
    private String name;

    @Column(columnDefinition = "TEXT")
    private String body;

    /**
     * Defaults to true in two places: the Java initializer for new instances and the column DDL,
     * so rows inserted outside JPA are active too.
     */
    @Column(nullable = false, columnDefinition = "boolean not null default true")
    private boolean active = true;

    @Column(name = "created_by", length = 36)
    private String createdBy;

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
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        OffsetDateTime now = OffsetDateTime.now();
        // Only a null createAt is filled; updateAt is overwritten with the same instant, and a
        // null version starts at 0.
        if (createAt == null) createAt = now;
        updateAt = now;
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
