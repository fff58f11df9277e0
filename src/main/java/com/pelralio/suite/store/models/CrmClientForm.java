/*
 * JPA entity for a structure's CRM client form in crm_client_form, with its name, description,
 * icon, an active flag and a sortOrder. onCreate runs before insert: it gives a null or blank id a
 * random UUID, keeps a caller-set createAt, stamps updateAt and puts 0 in a null suiteDataVersion.
 * onUpdate refreshes updateAt.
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
 * Formulaire CRM client d'une structure (archivé par deleteAt).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "crm_client_form")
public class CrmClientForm {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "structure_id", nullable = false, length = 36)
    private String structureId;

    @Column(nullable = false, length = 180)
    private String name;

    @Column(columnDefinition = "TEXT")
    private String description;

    @Column(length = 64)
    private String icon;

    /**
     * Primitive, so a form built with the no-args constructor starts inactive (false) unless a
     * caller sets it.
     */
    @Column(nullable = false)
    private boolean active;

    /**
     * Primitive int defaulting to 0; forms with equal sortOrder are not ordered further by this
     * class.
     */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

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
        // One now() call feeds both stamps, so a new form whose createAt was unset gets equal
        // values.
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        updateAt = now;
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
