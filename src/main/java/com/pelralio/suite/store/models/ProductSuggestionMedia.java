/*
 * Maps the metadata of one image attached to a product suggestion: file name, stored path, content
 * type, size and position among the suggestion's media. Each row points to its suggestion through
 * a plain suggestionId string. onCreate fills a missing id, a sortIndex of 0 and createdAt, and
 * there is no update hook.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Image jointe à une suggestion produit ; les octets sont dans ProductSuggestionMediaContent
 * (même id) ou sur disque sous storedRelativePath.
 */
@Entity
@Table(name = "product_suggestion_media")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProductSuggestionMedia {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "suggestion_id", nullable = false, length = 36)
    private String suggestionId;

    @Column(name = "original_file_name", length = 512)
    private String originalFileName;

    @Column(name = "stored_relative_path", length = 1024)
    private String storedRelativePath;

    @Column(name = "content_type", length = 128)
    private String contentType;

    @Column(name = "file_size_bytes")
    private Long fileSizeBytes;

    /**
     * Non-null. Media saved without an index all get 0, so several of them can share position 0.
     */
    @Column(name = "sort_index", nullable = false)
    private Integer sortIndex;

    @Column(name = "created_at", nullable = false)
    private OffsetDateTime createdAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        if (sortIndex == null) sortIndex = 0;
        if (createdAt == null) createdAt = OffsetDateTime.now();
    }
}
