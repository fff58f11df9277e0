/*
 * Maps a row of structure_associer that links a source structure to a destination structure, with
 * validation constraints requiring the two structure ids, apiObjetId, userId and name to be
 * non-blank. onCreate runs before the first insert. It assigns a UUID id when none is set, stamps
 * both timestamps unless a migration import is active, and fills in defaults. onUpdate only
 * refreshes updateAt, under the same check.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Entité table de liaison entre structures (StructureAssocier).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "structure_associer")
public class StructureAssocier implements Syncable<String> {

    @Id
    private String id;

    @NotBlank(message = "L'identifiant de la structure source est requis")
    @Column(name = "structure_source_id", nullable = false)
    private String structureSourceId;

    @NotBlank(message = "L'identifiant de la structure destination est requis")
    @Column(name = "structure_destination_id", nullable = false)
    private String structureDestinationId;

    /** Vaut structureSourceId par défaut à la création. */
    @Column(name = "structure_id")
    private String structureId;

    /** Identifiant de l'objet API d'origine. */
    @NotBlank(message = "L'identifiant apiObjetId est requis")
    @Column(name = "api_objet_id", nullable = false)
    private String apiObjetId;

    @NotBlank(message = "L'identifiant de l'utilisateur est requis")
    @Column(name = "user_id", nullable = false)
    private String userId;

    @NotBlank(message = "Le nom est requis")
    @Column(name = "name", nullable = false)
    private String name;

    /**
     * As a primitive boolean it is false when never set and can never be null in this non-null
     * column.
     */
    @Column(name = "transfer_datas", nullable = false)
    private boolean transferDatas;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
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
        // A null name becomes an empty string so the non-null column receives a value, and an
        // already empty name stays empty.
        if (name == null || name.isEmpty()) {
            name = "";
        }
        // Example: structureId null or "" with structureSourceId "s1" is saved as "s1", while a
        // non-empty structureId such as "s2" is kept.
        if (structureId == null || structureId.isEmpty()) {
            structureId = structureSourceId;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Unlike onCreate, this changes neither id, createAt nor the defaults, so an update keeps
        // the values set at insert.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
