/*
 * Maps a password reset code for a phone number onto reset_code, with a used flag and an expiry
 * time. isExpired and isValid work out the state from those two fields at call time and are left
 * out of JSON. onCreate fills a missing id, used flag and both timestamps, and onUpdate refreshes
 * updateAt.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
 * Code de réinitialisation de mot de passe envoyé à un téléphone ; à usage unique et limité dans le
 * temps.
 */
@Entity
@Table(name = "reset_code")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResetCode {

    @Id
    private String id;

    @Column(name = "phone", nullable = false)
    private String phone;

    @Column(name = "code", nullable = false)
    private String code;

    @Column(name = "used", nullable = false)
    private Boolean used;

    @Column(name = "expires_at", nullable = false)
    private OffsetDateTime expiresAt;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    /** Sans date d'expiration, le code est considéré comme expiré. */
    @JsonIgnore
    public boolean isExpired() {
        // A code is already expired at the instant equal to expiresAt, since isBefore returns
        // false for equal times.
        return expiresAt == null || !OffsetDateTime.now().isBefore(expiresAt);
    }

    @JsonIgnore
    public boolean isValid() {
        // A null used counts as unused here, matching the false that onCreate stores. A code is
        // valid only when it is neither used nor expired.
        return !Boolean.TRUE.equals(used) && !isExpired();
    }

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        if (used == null) used = false;
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
    }

    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
