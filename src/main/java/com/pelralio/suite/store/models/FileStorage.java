/*
 * JPA entity holding a file's content as base64 text, with its name, extension, MIME type, size
 * and the owning object and structure ids. Before insert it assigns a UUID id when none is set and
 * stamps createAt and updateAt with the current time. While MigrationImportContext reports an
 * active import, both timestamps are left as the caller set them. Since both columns are non-null,
 * an import must fill them itself.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "file_storage")
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class FileStorage {

    @Id
    @Column(name = "id", length = 255)
    private String id;

    @Column(name = "api_objet_id", nullable = false, length = 255)
    private String apiObjetId;

    @Column(name = "structure_id", nullable = false, length = 255)
    private String structureId;

    @Column(name = "file_name", nullable = false, length = 512)
    private String fileName;

    @Column(name = "extension", nullable = false, length = 32)
    private String extension;

    @Column(name = "mime_type", nullable = false, length = 128)
    private String mimeType;

    @Column(name = "size", nullable = false)
    private Integer size;

    // The whole file content is held in one TEXT column, so its size grows with the encoded file.
    @Column(name = "base64", nullable = false, columnDefinition = "TEXT")
    private String base64;

    @Column(name = "delete_at")
    private java.time.OffsetDateTime deleteAt;

    @Column(name = "create_at", nullable = false)
    private java.time.OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private java.time.OffsetDateTime updateAt;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @PrePersist
    protected void onCreate() {
        // The clock is read once so createAt and updateAt get the same instant on insert.
        final java.time.OffsetDateTime now = java.time.OffsetDateTime.now();
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // During a migration import the imported timestamps are kept as they are
        if (!MigrationImportContext.isActive()) {
            // Outside an import, any createAt set beforehand is replaced by the insert time.
            this.createAt = now;
            this.updateAt = now;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // The same import check as on insert, so migrated rows keep their imported updateAt when
        // saved again during the import.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = java.time.OffsetDateTime.now();
        }
    }
}
