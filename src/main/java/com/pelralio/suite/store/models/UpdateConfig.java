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
 * Version publiée d'une application (release) et, côté serveur local, son état de téléchargement
 * et d'installation. Le serveur local tire la liste du cloud (AbonnementSyncScheduler).
 */
@Entity
@Table(name = "update_config")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateConfig {

    @Id
    private String id;

    /** Nom de version affiché (ex. « 2.4.0 – Mars »). */
    @Column(name = "version")
    private String version;

    /** Numéro de version comparable (ex. 2.4.0). */
    @Column(name = "short_version")
    private String shortVersion;

    @Column(name = "suite_product")
    private String suiteProduct;

    @Column(name = "app")
    private String app;

    @Column(name = "app_platform")
    private String appPlatform;

    @Column(name = "extension")
    private String extension;

    @Column(name = "download_link", length = 2048)
    private String downloadLink;

    /** Chemin absolu de l'artefact publié sur ce serveur. */
    @Column(name = "artifact_path", length = 2048)
    private String artifactPath;

    @Column(name = "release_note", columnDefinition = "TEXT")
    private String releaseNote;

    @Column(name = "is_new_update")
    private Boolean isNewUpdate;

    @Column(name = "is_downloaded")
    private Boolean isDownloaded;

    @Column(name = "file_downloaded_path", length = 2048)
    private String fileDownloadedPath;

    @Column(name = "update_confirmation")
    private Boolean updateConfirmation;

    @Column(name = "installation_time")
    private OffsetDateTime installationTime;

    @Column(name = "deleted")
    private Boolean deleted;

    @Column(name = "create_at")
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    /**
     * Null compte comme non supprimé (comme COALESCE(deleted, false) des requêtes). En JSON,
     * Jackson préfère getDeleted() à cet is-getter.
     */
    public boolean isDeleted() {
        return Boolean.TRUE.equals(deleted);
    }

    @PrePersist
    protected void onCreate() {
        if (!MigrationImportContext.isActive()) {
            // A preset creation date is kept even outside an import; updateAt, by contrast, is
            // always reset.
            if (createAt == null) createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // The id is generated only when null or blank. An id that already holds text is kept as
        // given.
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        // Only inserts normalise null to false. onUpdate does not, so setDeleted(null) on an
        // existing row is saved as null, which isDeleted() still reads as not deleted.
        if (deleted == null) deleted = false;
    }

    @PreUpdate
    protected void onUpdate() {
        // Only updateAt changes on update; createAt and every other field are left as they are.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
