/*
 * JPA entity stored in update_download_job that records one download: its link, an optional update
 * config id, status, progress counters, local file paths and error text. Lombok generates
 * accessors, a builder and both constructors. Lifecycle callbacks stamp the creation and
 * modification times.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "update_download_job")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateDownloadJob {

    /**
     * No generator is declared, so the caller must assign the id, for example through the builder,
     * before the entity is saved.
     */
    @Id
    private String id;

    @Column(name = "download_link", nullable = false, length = 2048)
    private String downloadLink;

    @Column(name = "update_config_id")
    private String updateConfigId;

    /**
     * Stored as the constant's name, so renaming a constant leaves already saved rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private UpdateDownloadJobStatus status;

    @Column(name = "progress_percent")
    private Integer progressPercent;

    @Column(name = "bytes_received")
    private Long bytesReceived;

    @Column(name = "bytes_total")
    private Long bytesTotal;

    @Column(name = "local_part_path", length = 2048)
    private String localPartPath;

    @Column(name = "local_zip_path", length = 2048)
    private String localZipPath;

    @Column(name = "error_message", length = 2048)
    private String errorMessage;

    @Column(name = "created_at")
    private OffsetDateTime createdAt;

    @Column(name = "updated_at")
    private OffsetDateTime updatedAt;

    @PrePersist
    void onCreate() {
        // One instant is taken and reused, so createdAt and updatedAt are equal right after
        // insert.
        OffsetDateTime now = OffsetDateTime.now();
        this.createdAt = now;
        this.updatedAt = now;
    }

    @PreUpdate
    void onUpdate() {
        // Only updatedAt moves on later saves; createdAt keeps its insert value.
        this.updatedAt = OffsetDateTime.now();
    }
}
