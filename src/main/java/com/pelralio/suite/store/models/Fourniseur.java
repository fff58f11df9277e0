/*
 * Maps a supplier row of the fourniseur table as a JPA entity whose lifecycle callbacks fill in
 * defaults. Before the first insert, onCreate assigns a UUID id when none is set, stamps both
 * timestamps, and replaces null text fields with empty strings and a null version with 0. Before
 * each update, onUpdate refreshes updateAt. Both callbacks skip the timestamp writes while a
 * migration import context is active, so imported timestamps are kept.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "fourniseur")
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Fourniseur implements Syncable<String> {
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "phone")
    private String phone;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "nom")
    private String nom;

    @Column(name = "nui")
    private String nui;

    @Column(name = "societe_type")
    private String societeType;

    // Not persisted, so JPA never loads this list; it stays null after loading unless a caller
    // sets it.
    @Transient
    private List<SupplierCollaborator> supplierCollaboratorList;

    @Column(name = "adresse", columnDefinition = "TEXT")
    private String adresse;

    @Column(name = "profile_image")
    private String profileImage;

    @Column(name = "company_id", length = 36)
    private String companyId;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    // Declared non-nullable; when onCreate skips stamping during an import, the caller has to set
    // it first.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // An empty id counts as missing: an id of "" is replaced by a random UUID string, while a
        // supplied id is kept.
        if (this.id == null || this.id.isEmpty()) {
            this.id = java.util.UUID.randomUUID().toString();
        }
        // During a migration import, the timestamps already on the object are kept rather than
        // overwritten with the current time.
        if (!com.pelralio.suite.store.support.MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // Text fields are normalised so none is stored as null; a null phone, for example, is
        // persisted as an empty string.
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }
        if (this.phone == null) {
            this.phone = "";
        }
        if (this.structureId == null || this.structureId.isEmpty()) {
            this.structureId = "";
        }
        if (this.nom == null) {
            this.nom = "";
        }
        if (this.adresse == null) {
            this.adresse = "";
        }
        if (this.profileImage == null) {
            this.profileImage = "";
        }
        if (this.nui == null) {
            this.nui = "";
        }
        if (this.societeType == null) {
            this.societeType = "";
        }
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Only updateAt changes here; createAt keeps its insert value.
        if (!com.pelralio.suite.store.support.MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }

}
