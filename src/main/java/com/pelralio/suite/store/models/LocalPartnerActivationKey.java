/*
 * Maps one activation key of a local partner onto local_partner_activation_key, storing a hash, an
 * expiry, the time of use and the admin who generated it. Only creation has a hook: onCreate fills
 * a missing id and createAt, and the entity has no update timestamp.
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
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Clé d'activation à usage unique d'un partenaire local ; seule son empreinte est stockée.
 */
@Entity
@Table(name = "local_partner_activation_key")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LocalPartnerActivationKey {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "local_partner_id", nullable = false, length = 36)
    private String localPartnerId;

    @Column(name = "key_hash", nullable = false)
    private String keyHash;

    @Column(name = "expire_at", nullable = false)
    private OffsetDateTime expireAt;

    /**
     * Null until a caller sets it. This entity itself checks neither expireAt nor earlier use.
     */
    @Column(name = "used_at")
    private OffsetDateTime usedAt;

    /** Compte admin qui a généré la clé. */
    @Column(name = "generated_by", length = 36)
    private String generatedBy;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        if (createAt == null) createAt = OffsetDateTime.now();
    }
}
