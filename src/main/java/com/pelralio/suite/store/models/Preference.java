/*
 * Maps a named preference of a structure onto the preference table, with a description, an active
 * flag and a priority. onCreate fills the id and sets the timestamps unless MigrationImportContext
 * is active. It also replaces each null it checks with a default, so those columns are never null
 * on insert. onUpdate refreshes updateAt under the same condition.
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

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "preference")
public class Preference implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    /**
     * Each field on these one-line declarations is an ordinary column. nom is declared non-null,
     * and onCreate satisfies that with an empty string when it is missing.
     */
    @Column(name = "structure_id") private String structureId;
    @Column(name = "nom", nullable = false) private String nom;
    @Column(name = "description", columnDefinition = "TEXT") private String description;
    @Column(name = "actif") private Boolean actif;
    @Column(name = "priority") private Integer priority;
    @Column(name = "suite_data_version") private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Example: a Preference with only nom set is inserted with apiObjetId, structureId and
        // description as empty strings, actif true, priority 0 and version 0.
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (nom == null) nom = "";
        if (description == null) description = "";
        if (actif == null) actif = true;
        if (priority == null) priority = 0;
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now();
    }
}
