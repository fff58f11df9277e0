/*
 * Maps a row of the category table as a JPA entity, with Lombok generating accessors,
 * equals/hashCode and both constructors. Before insert, onCreate assigns an id if none is set,
 * stamps createAt and updateAt, and turns null text fields into empty strings. Before update,
 * onUpdate refreshes updateAt. Both skip the timestamp writes while MigrationImportContext reports
 * an active import.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
@Table(name = "category")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Category implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "titre")
    private String titre;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "qte_item")
    private int qteItem;

    @Column(name = "priority")
    private int priority;

    /**
     * Stored as the enum constant's name, so renaming a CategoryType constant leaves existing rows
     * without a matching value.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "category_type")
    private CategoryType categoryType;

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
        // A caller-supplied id is kept, which lets imported rows retain their ids; a null or empty
        // id gets a fresh random UUID string.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }

        // While a migration import runs, the timestamps are left as supplied
        if (!MigrationImportContext.isActive()) {
            // Both columns are declared non-null, so during an import the caller must already have
            // set createAt and updateAt.
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }

        // Null text values become empty strings, so apiObjetId, structureId, titre and description
        // are never null after an insert through this entity.
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) this.apiObjetId = "";
        if (this.structureId == null || this.structureId.isEmpty()) this.structureId = "";
        if (this.titre == null) this.titre = "";
        if (this.description == null) this.description = "";
        if (this.qteItem == 0) this.qteItem = 0;
        if (this.priority == 0) this.priority = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
