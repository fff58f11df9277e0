/*
 * JPA entity for one linked-document row, identified by a String id for Syncable. Lifecycle
 * callbacks assign a random id, timestamps and empty defaults before insert, and refresh the
 * update time before each update. While a migration import is active, timestamps are left as the
 * caller set them.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.support.MigrationImportContext;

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
 * Représente un document lié dans le système
 */
@Entity
@Table(name = "document_liee")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentLiee implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "title")
    private String title;

    @Column(name = "url_link")
    private String urlLink;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /**
     * Both timestamp columns are non-null, so rows inserted during an import must already carry
     * createAt and updateAt.
     */
    @Column(name = "create_at", nullable = false, updatable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @PrePersist
    protected void onCreate() {
        // A supplied id is kept; only null or "" gets a fresh UUID.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // Skipped during import so imported timestamps survive.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // These defaults run only on insert; onUpdate does not reapply them.
        if (this.apiObjetId == null) this.apiObjetId = "";
        if (this.structureId == null) this.structureId = "";
        if (this.title == null) this.title = "";
        if (this.urlLink == null) this.urlLink = "";
        if (this.suiteDataVersion == null) this.suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        // Outside an import, every update overwrites updateAt with the current time.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }

}
