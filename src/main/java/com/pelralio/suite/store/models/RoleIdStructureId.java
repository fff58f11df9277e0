/*
 * Maps a row of role_id_structure_id as a JPA entity that holds a user account id, a role id and a
 * structure id, with the role and structure names. Before the first insert, onCreate stamps
 * createAt and updateAt with the current time unless a migration import is active. It then assigns
 * a random UUID id when the id is null or empty, replaces null text fields with empty strings and
 * sets a null suiteDataVersion to 0. onUpdate refreshes updateAt before each update, again only
 * when no import is active.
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
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "role_id_structure_id")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoleIdStructureId implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "user_account_id")
    private String userAccountId;

    @Column(name = "role_id")
    private String roleId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "role_name")
    private String roleName;

    @Column(name = "structure_name")
    private String structureName;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * The column is non-null, and onCreate skips it during a migration import, so the value must
     * already be on the entity in that case.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }
        if (this.userAccountId == null || this.userAccountId.isEmpty()) {
            this.userAccountId = "";
        }
        if (this.roleId == null || this.roleId.isEmpty()) {
            this.roleId = "";
        }
        if (this.structureId == null || this.structureId.isEmpty()) {
            this.structureId = "";
        }
        if (this.roleName == null) {
            this.roleName = "";
        }
        if (this.structureName == null) {
            this.structureName = "";
        }
        // After any insert through this callback, the version column holds 0 rather than null.
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
