/*
 * Maps a row of the resto_zone table as a JPA entity and fills in defaults through persistence
 * callbacks. Before the first insert, onCreate assigns a random UUID id when none is set, turns
 * null text columns into empty strings and stamps both timestamps. Before each later update,
 * onUpdate refreshes updateAt. While MigrationImportContext reports an active import, both
 * callbacks leave the timestamps alone, so values already on the entity are kept.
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
@Table(name = "resto_zone")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RestoZone implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name= "structure_id")
    private String structureId;

    @Column(name= "nom")
    private String nom;

    @Column(name = "photo", columnDefinition = "TEXT")
    private String photo;

    @Column(name = "photos", columnDefinition = "TEXT")
    private String photos;

    @Column(name = "serveur_id")
    private String serveurId;

    /**
     * A primitive, so an entity built without a value is persisted as false rather than null.
     */
    @Column(name= "actif")
    private boolean actif;

    /**
     * Unlike the text columns, onCreate gives this no default, so it can be stored as null.
     */
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * The column is non-null, and onCreate does not set it during an import, so an imported entity
     * must already carry it.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        if (!MigrationImportContext.isActive()) {
            // Each now() call reads the clock on its own, so createAt and updateAt can differ
            // slightly on insert.
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        if (this.apiObjetId == null) {
            this.apiObjetId = "";
        }
        if (this.structureId == null) {
            this.structureId = "";
        }
        if (this.nom == null) {
            this.nom = "";
        }
        if (this.serveurId == null) {
            this.serveurId = "";
        }
        if (this.photo == null) {
            this.photo = "";
        }
        if (this.photos == null) {
            this.photos = "";
        }
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
