/*
 * Records that a one-off startup migration has run, either for one structure or globally. The JPA
 * lifecycle callbacks fill in the id, the execution time, the timestamps and the data version
 * before each save. While a migration import is active, the callbacks leave createAt and updateAt
 * untouched so that imported values are kept.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Marqueur de migration ponctuelle au demarrage.
 */
@Entity
@Table(
    name = "app_startup_migration",
    uniqueConstraints = @UniqueConstraint(
        name = "uq_app_startup_migration_key_structure",
        columnNames = { "migration_key", "structure_id" }
    )
)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AppStartupMigration implements Syncable<String> {

    /** {@code structureId + ":" + migrationKey}, ou {@code "global:" + migrationKey} sans structure. */
    @Id
    private String id;

    @Column(name = "migration_key", nullable = false, length = 120)
    private String migrationKey;

    /** Structure concernée par cette migration (null pour les migrations globales). */
    @Column(name = "structure_id", length = 120)
    private String structureId;

    @Column(name = "executed_at", nullable = false)
    private OffsetDateTime executedAt;

    @Column(name = "note", columnDefinition = "TEXT")
    private String note;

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
        OffsetDateTime now = OffsetDateTime.now();
        // The id is derived only when absent, so it matches the unique key pair (structure_id,
        // migration_key).
        if (id == null || id.isBlank()) {
            id = buildId(structureId, migrationKey);
        }
        if (executedAt == null) {
            executedAt = now;
        }
        // During an import, createAt and updateAt keep whatever values the import supplied.
        if (!MigrationImportContext.isActive()) {
            createAt = now;
            updateAt = now;
        }
        // Null defaults to 0, so a new marker starts at version 0.
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Outside an import, every update stamps updateAt with the current time.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }

    public static String buildId(String structureId, String migrationKey) {
        // A null or blank structure becomes "global". Otherwise the structure is trimmed, so " s1
        // " with key "k" gives "s1:k". The key itself is not trimmed, and a null key gives
        // "s1:null".
        String sid = (structureId != null && !structureId.isBlank()) ? structureId.trim() : "global";
        return sid + ":" + migrationKey;
    }
}
