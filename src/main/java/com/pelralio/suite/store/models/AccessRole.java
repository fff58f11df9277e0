/*
 * Maps one access_role row: a role name, a list of roles, initial routes and a TEXT guide config,
 * tied to a structure and an api object id, with a data version and create, update and delete
 * timestamps. JPA lifecycle callbacks fill in an id and non-null defaults before the first insert
 * and stamp the times, except while MigrationImportContext reports an active import, when the
 * timestamps are kept as supplied.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Rôle d'accès et routes initiales.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "access_role")
public class AccessRole implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "role_name")
    private String roleName;

    /**
     * Mapped as a single column; after persist it is not null, because onCreate replaces a null
     * list with an empty ArrayList.
     */
    @Column(name = "roles")
    private List<String> roles;

    @Column(name = "initial_routes")
    private String initialRoutes;

    @Column(name = "guide_config", columnDefinition = "TEXT")
    private String guideConfig;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at")
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // During an active import the incoming createAt and updateAt are kept; otherwise both are
        // overwritten, even if already set, by two separate now() calls.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // A null or empty id becomes a random UUID string, so callers can persist without choosing
        // a key.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }
        if (this.structureId == null || this.structureId.isEmpty()) {
            this.structureId = "";
        }
        if (this.roleName == null) {
            this.roleName = "";
        }
        if (this.roles == null) {
            this.roles = new java.util.ArrayList<>();
        }
        if (this.initialRoutes == null) {
            this.initialRoutes = "";
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Outside an import, each update moves only updateAt; onUpdate leaves createAt alone.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
