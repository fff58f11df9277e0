/*
 * Maps a warranty row of the garanty table as a JPA entity that fills defaults through its
 * lifecycle callbacks. onCreate gives it a UUID id when none is set and stamps both timestamps
 * unless a migration import is active. It also turns null text into empty strings and a null day
 * count or version into 0. onUpdate refreshes updateAt under the same import check.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "garanty")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Garanty implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "titre")
    private String titre;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /**
     * Warranty length in days; onCreate stores a null value as 0.
     */
    @Column(name = "garanty_en_jours")
    private Integer garantyEnJours;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // A supplied non-empty id is kept, so imported rows keep their identifiers.
        if (this.id == null || this.id.isEmpty()) {
            this.id = java.util.UUID.randomUUID().toString();
        }
        // With an import active, createAt and updateAt must already be set, since both columns are
        // declared non-nullable.
        if (!com.pelralio.suite.store.support.MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }
        if (this.structureId == null || this.structureId.isEmpty()) {
            this.structureId = "";
        }
        if (this.titre == null) {
            this.titre = "";
        }
        if (this.description == null) {
            this.description = "";
        }
        if (this.garantyEnJours == null) {
            this.garantyEnJours = 0;
        }
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Skipped during imports so that migrated update times survive a re-save.
        if (!com.pelralio.suite.store.support.MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
