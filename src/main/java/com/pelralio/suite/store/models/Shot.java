/*
 * Maps a row of the shots table, tied to a drink through boissonId, and fills in defaults through
 * JPA lifecycle callbacks. onCreate runs before the first insert. It assigns a random UUID when no
 * id is set, stamps both timestamps unless a migration import is active, and turns null text and
 * number fields into empty strings and zeros. onUpdate refreshes only updateAt, under the same
 * migration check.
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
 * Entité Shot.
 * <p>
 * Représente un shot lié à une boisson (Boisson).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "shots")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Shot implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "boisson_id", nullable = false)
    private String boissonId;

    @Column(name = "structure_id")
    private String structureId;

    /** Identifiant de l'objet API d'origine. */
    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "libelle")
    private String libelle;

    // Starts at 0.0 when built with the no-argument constructor, but the all-arguments constructor
    // can still pass null, which onCreate then replaces.
    @Column(name = "volume_litres")
    private Double volumeLitres = 0.0;

    @Column(name = "prix")
    private Double prix = 0.0;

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
        // During a migration import, the createAt and updateAt values the entity already carries
        // are kept instead of being overwritten with the current time.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        if (apiObjetId == null) {
            apiObjetId = "";
        }
        if (libelle == null) {
            libelle = "";
        }
        if (volumeLitres == null) {
            volumeLitres = 0.0;
        }
        if (prix == null) {
            prix = 0.0;
        }
        // Only null is replaced, so an existing version such as 3 is saved unchanged.
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
