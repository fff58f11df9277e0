/*
 * Persistent row holding department and structure identifiers and names for a user, with JPA
 * lifecycle callbacks that fill defaults before insert and refresh timestamps. On insert it
 * assigns a random UUID id when none is set, turns null text fields into empty strings and a null
 * version into 0. Timestamps are set by the callbacks unless MigrationImportContext reports an
 * active import, in which case caller-supplied times are kept.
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

/** Entity {@code departement_structureid}. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "departement_structureid")
public class DepartementStructureid implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "departement_id")
    private String departementId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "departement_name")
    private String departementName;

    @Column(name = "structure_name")
    private String structureName;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * The column is declared non-null, so during an import the caller must set this field, because
     * onCreate leaves it untouched then.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // An empty id is treated like a missing one, so a new UUID replaces it.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        if (apiObjetId == null || apiObjetId.isEmpty()) {
            apiObjetId = "";
        }
        if (userId == null || userId.isEmpty()) {
            userId = "";
        }
        if (departementId == null || departementId.isEmpty()) {
            departementId = "";
        }
        if (structureId == null || structureId.isEmpty()) {
            structureId = "";
        }
        // Unlike the id fields, the name fields only replace null, so the result is the same empty
        // string either way.
        if (departementName == null) {
            departementName = "";
        }
        if (structureName == null) {
            structureName = "";
        }
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // During an import the given update time is kept.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
