/*
 * Maps a tache_equipement row linking a task to an equipment, and Lombok getters provide getId()
 * and getUpdateAt() to satisfy Syncable. Lifecycle callbacks stamp dates and fill defaults, but
 * while MigrationImportContext.isActive() is true they leave createAt and updateAt as the caller
 * set them.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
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

/**
 * Lien entre une tâche et un produit/équipement utilisé, avec la quantité retenue.
 */
@Entity
@Table(name = "tache_equipement")
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class TacheEquipement implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "tache_id", nullable = false)
    private String tacheId;

    @Column(name = "equipement_id", nullable = false)
    private String equipementId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "qte_selectionne")
    private Double qteSelectionne;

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
        // Outside an import both dates are overwritten with now, even if already set; during an
        // import they must be supplied, as both columns are declared non-null.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // The check is isEmpty, not isBlank: an id of "" gets a random UUID, but " " is kept as
        // is.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        if (qteSelectionne == null) qteSelectionne = 0.0;
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            // Refreshes updateAt on each JPA update so the Syncable date follows the latest
            // change; an import keeps the given value.
            updateAt = OffsetDateTime.now();
        }
    }
}
