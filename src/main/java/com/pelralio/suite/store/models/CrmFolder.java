/*
 * JPA entity for a folder of the CRM notes manager, typed by CrmFolderType and stored by constant
 * name in folder_type. onCreate sets a random UUID when the id is null or blank. It stamps
 * createAt and updateAt with the same instant, overwriting any createAt set before. onUpdate
 * refreshes updateAt.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.CrmFolderType;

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
 * Dossier du gestionnaire de notes CRM (admin), soft delete via deleteAt.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "crm_folder")
public class CrmFolder {

    @Id
    @Column(length = 36)
    private String id;

    /**
     * EnumType.STRING stores name(), so renaming a CrmFolderType constant leaves existing rows
     * holding a name that no longer maps to a constant.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "folder_type", nullable = false, length = 24)
    private CrmFolderType folderType;

    @Column(nullable = false, length = 128)
    private String name;

    @Column(columnDefinition = "TEXT")
    private String description;

    /**
     * Up to 16 characters; its format is not checked here.
     */
    @Column(length = 16)
    private String color;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * The Java default true matches the column default, so objects from the no-args constructor
     * and rows inserted without this column both start active; the all-args constructor can still
     * pass false.
     */
    @Column(nullable = false, columnDefinition = "boolean not null default true")
    private boolean active = true;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        OffsetDateTime now = OffsetDateTime.now();
        // Set unconditionally, unlike the other CRM entities, which keep a caller-set createAt.
        createAt = now;
        updateAt = now;
    }

    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
