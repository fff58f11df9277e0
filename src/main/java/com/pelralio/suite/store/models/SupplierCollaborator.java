/*
 * Maps a contact person at a supplier onto supplier_collaborator, linked by the required
 * fournisseurId string and holding name, phone and role. onCreate sets the timestamps unless
 * MigrationImportContext is active, then fills a missing id and version. onUpdate refreshes
 * updateAt under the same condition. Jackson skips the Hibernate proxy properties, so proxied
 * instances can be serialized.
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
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Contact (collaborateur) chez un fournisseur ; la structure et l'apiObjetId viennent du
 * fournisseur.
 */
@Entity
@Table(name = "supplier_collaborator")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class SupplierCollaborator implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // Neither hook fills this field or apiObjetId, so both stay null unless set before saving;
    // fournisseurId is the only reference column declared non-null.
    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "fournisseur_id", nullable = false)
    private String fournisseurId;

    @Column(name = "nom")
    private String nom;

    @Column(name = "prenom")
    private String prenom;

    @Column(name = "telephone")
    private String telephone;

    @Column(name = "poste_occupee")
    private String posteOccupee;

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
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Only a null or empty id is replaced, so an id made of spaces is inserted as is.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
