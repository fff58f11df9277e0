/*
 * Maps an employee account row of user_account, serialized to JSON with the Hibernate proxy
 * properties ignored. Lombok getters provide getId() and getUpdateAt() for Syncable. onCreate
 * fills the id and data version and, outside a migration import, both dates; onUpdate then
 * refreshes updateAt, so the sync date tracks each change made through JPA.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Compte utilisateur (employé) d'un abonnement, rattaché à une structure principale. Envoyé dans la
 * réponse de connexion (CompletedInitialDatas) ; le mot de passe (hash BCrypt) n'est jamais écrit
 * en JSON, seulement lu.
 */
@Entity
@Table(name = "user_account")
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class UserAccount implements Syncable<String> {

    // Set by the caller or, when null or empty, generated in onCreate.
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "phone")
    private String phone;

    @Column(name = "email")
    private String email;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "profile_image", columnDefinition = "TEXT")
    private String profileImage;

    @Column(name = "role")
    private String role;

    @Column(name = "role_id")
    private String roleId;

    @Column(name = "color")
    private String color;

    // Not maintained by the callbacks: lastConnectedAt, checkInAt and checkOutAt change only when
    // callers set them.
    @Column(name = "last_connected_at")
    private OffsetDateTime lastConnectedAt;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @Column(name = "password")
    private String password;

    // These four flags are boxed and not defaulted in onCreate, so a new account keeps whatever
    // the caller set, null included.
    @Column(name = "account_non_expired")
    private Boolean accountNonExpired;

    @Column(name = "account_non_locked")
    private Boolean accountNonLocked;

    @Column(name = "credentials_non_expired")
    private Boolean credentialsNonExpired;

    @Column(name = "enabled")
    private Boolean enabled;

    @Column(name = "phone_verified_at")
    private OffsetDateTime phoneVerifiedAt;

    @Column(name = "access_token", columnDefinition = "TEXT")
    private String accessToken;

    @Column(name = "refresh_token", columnDefinition = "TEXT")
    private String refreshToken;

    @Column(name = "matricule")
    private String matricule;

    @Column(name = "signature_path")
    private String signaturePath;

    @Column(name = "current_address", columnDefinition = "TEXT")
    private String currentAddress;

    // Structures supplémentaires auxquelles le compte a accès (en plus de structureId).
    @Column(name = "structure_list_ids")
    private List<String> structureListIds;

    // Non persistés : départements envoyés à la mise à jour, rôles par structure renvoyés en liste.
    @Transient
    private List<DepartementStructureid> structureDepartementListIds;

    @Transient
    private List<RoleIdStructureId> structureRolesListIds;

    @Column(name = "check_in_at")
    private OffsetDateTime checkInAt;

    @Column(name = "check_out_at")
    private OffsetDateTime checkOutAt;

    // Defaults to 0 in onCreate when absent; nothing here increments it.
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    // Never set by the callbacks; neither hook sets or clears it, so callers own this value.
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // Un import de migration garde les dates importées.
        if (!MigrationImportContext.isActive()) {
            // Both dates are overwritten with now even if already set; during an import the
            // imported values must be present, as both columns are non-null.
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // The check is isEmpty, not isBlank: "" gets a random UUID but a whitespace-only id is
        // kept.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            // Each JPA update outside an import moves updateAt forward, and it is the value
            // getUpdateAt() returns for Syncable.
            updateAt = OffsetDateTime.now();
        }
    }
}
