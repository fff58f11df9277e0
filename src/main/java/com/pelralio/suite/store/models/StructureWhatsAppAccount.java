/*
 * JPA entity holding the WhatsApp phone account settings for one structure. Lifecycle callbacks
 * fill in the id, the timestamps and the data version before insert, and refresh the update time
 * before each update. Two readiness checks are derived from the enabled flag and the credentials:
 * inbound use needs only the phone account id, while full use also needs the auth token.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * WhatsApp account settings for one structure; each structure and each phone account id appears at most once.
 */
@Entity
@Table(
        name = "structure_whatsapp_account",
        uniqueConstraints = {
                @UniqueConstraint(name = "uk_structure_wa_structure", columnNames = "structure_id"),
                @UniqueConstraint(name = "uk_structure_wa_phone_account", columnNames = "phone_account_id")
        }
)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StructureWhatsAppAccount {

    // The 36-character length fits the UUID string that onCreate generates.
    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "structure_id", nullable = false, length = 36)
    private String structureId;

    @Column(name = "phone_account_id", nullable = false, length = 64)
    private String phoneAccountId;

    @Column(name = "account_id", length = 64)
    private String accountId;

    @Column(name = "auth_token", nullable = false, columnDefinition = "TEXT")
    private String authToken;

    @Column(name = "display_phone", length = 64)
    private String displayPhone;

    /** Optional PIN used for phone registration. */
    @Column(name = "registration_pin", length = 6)
    private String registrationPin;

    @Column(name = "registered_at")
    private OffsetDateTime registeredAt;

    // The field initializer matches the column default, so objects built with the no-args
    // constructor and rows inserted outside JPA both start enabled.
    @Column(nullable = false, columnDefinition = "boolean not null default true")
    private boolean enabled = true;

    @Column(name = "verified_at")
    private OffsetDateTime verifiedAt;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @PrePersist
    protected void onCreate() {
        // A non-blank id set by the caller is kept; only a null or blank id is replaced.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        // One shared value makes createAt and updateAt equal on a new row, and any createAt set by
        // the caller is overwritten.
        OffsetDateTime now = OffsetDateTime.now();
        createAt = now;
        updateAt = now;
        // A preset version is kept; null becomes 0.
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Only updateAt changes on update; createAt keeps its insert value.
        updateAt = OffsetDateTime.now();
    }

    public boolean isComplete() {
        // For example, an enabled account with a phone account id but a blank token returns false
        // here, while isInboundReady returns true.
        return enabled && phoneAccountId != null && !phoneAccountId.isBlank()
                && authToken != null && !authToken.isBlank();
    }

    public boolean isInboundReady() {
        return enabled && phoneAccountId != null && !phoneAccountId.isBlank();
    }
}
