/*
 * JPA entity holding one public storefront settings row per tenant, keyed by tenantId. The public
 * constructor copies tenantId into id and structureId and stamps the timestamps. The callback
 * before each insert and update refills a blank id or structureId from tenantId and refreshes the
 * timestamps. The slug, configuration and published setters also refresh both update timestamps.
 */
package com.pelralio.suite.store.catalogue.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.OffsetDateTime;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Paramètres de la vitrine publique par locataire.
 * La clé primaire est le {@code tenant_id} (une vitrine par structure).
 * Le {@code tenant_slug} est la clé de recherche pour le storefront public,
 * unique sur toute la table.
 */
@Entity
@Table(name = "tenant_storefront_settings")
public class TenantStorefrontSettings {


    /**
     * Mirrors tenantId by default but is not the primary key.
     */
    @Column(name = "id")
    private String id;

    @Id
    @Column(name = "tenant_id", nullable = false)
    private String tenantId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * Slug URL-safe : ex. {@code "pharmacie-centrale"}.
     * Unique sur toute la table.
     */
    @Column(name = "tenant_slug", nullable = false, unique = true)
    private String tenantSlug;

    /**
     * Blob JSON de la configuration de la vitrine.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "configuration", nullable = false, columnDefinition = "jsonb")
    private String configuration;

    @Column(name = "published", nullable = false)
    private boolean published = false;

    /**
     * Two update columns are kept in step: updated_at as an Instant and update_at as an
     * OffsetDateTime, and every write path sets both.
     */
    @Column(name = "updated_at")
    private Instant updatedAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    @Column(name = "create_at")
    private OffsetDateTime createAt;

    /**
     * Protected no-argument constructor used by JPA when loading rows.
     */
    protected TenantStorefrontSettings() {}

    public TenantStorefrontSettings(String tenantId, String tenantSlug, String configuration) {
        this.tenantId = tenantId;
        this.id = tenantId;
        this.structureId = tenantId;
        this.tenantSlug = tenantSlug;
        this.configuration = configuration;
        this.published = false;
        Instant now = Instant.now();
        this.updatedAt = now;
        // The two now() calls are separate, so updatedAt and updateAt can differ by a few
        // microseconds.
        this.updateAt = OffsetDateTime.now();
        this.createAt = this.updateAt;
    }

    /**
     * Only blank values are replaced, so a structureId set through the setter is kept. For
     * example, setStructureId("") followed by a flush stores tenantId again.
     */
    @PrePersist
    @PreUpdate
    void alignSyncIdentity() {
        if (id == null || id.isBlank()) {
            id = tenantId;
        }
        if (structureId == null || structureId.isBlank()) {
            structureId = tenantId;
        }
        Instant now = Instant.now();
        updatedAt = now;
        updateAt = OffsetDateTime.now();
        // createAt is only filled when still null, so later updates keep the first value.
        if (createAt == null) {
            createAt = updateAt;
        }
    }

    public String getId() { return id; }
    public String getTenantId() { return tenantId; }
    public String getStructureId() { return structureId; }
    public String getTenantSlug() { return tenantSlug; }
    public String getConfiguration() { return configuration; }
    public boolean isPublished() { return published; }
    public Instant getUpdatedAt() { return updatedAt; }

    /**
     * Unlike the other setters this leaves the timestamps alone. The update callback still
     * refreshes them when the change is flushed.
     */
    public void setStructureId(String structureId) {
        this.structureId = structureId;
    }

    /**
     * The JSON text is stored as given, with no parsing or validation here.
     */
    public void setConfiguration(String configuration) {
        this.configuration = configuration;
        this.updatedAt = Instant.now();
        this.updateAt = OffsetDateTime.now();
    }

    public void setTenantSlug(String tenantSlug) {
        this.tenantSlug = tenantSlug;
        this.updatedAt = Instant.now();
        this.updateAt = OffsetDateTime.now();
    }

    public void setPublished(boolean published) {
        this.published = published;
        this.updatedAt = Instant.now();
        this.updateAt = OffsetDateTime.now();
    }
}
