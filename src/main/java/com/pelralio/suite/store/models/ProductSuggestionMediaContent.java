/*
 * Maps the raw bytes of one suggestion media onto product_suggestion_media_content. It has no
 * lifecycle hook, so the caller must set mediaId before saving.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Octets d'un média de suggestion, clé = id du ProductSuggestionMedia.
 */
@Entity
@Table(name = "product_suggestion_media_content")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProductSuggestionMediaContent {

    @Id
    @Column(name = "media_id", length = 36)
    private String mediaId;

    @Column(name = "content", nullable = false, columnDefinition = "BYTEA")
    private byte[] content;
}
