/*
 * JPA entity for one supply report ("rapport_approvisionnement"). It records the supplier, the
 * amount due and the amount still to pay, the payment type, the due date and the filter selections
 * that were chosen. Before the first insert, onCreate assigns a UUID id if none is set, stamps
 * createAt and updateAt, and replaces missing text fields with "" and a missing version with 0.
 * onUpdate refreshes updateAt on every later update. While MigrationImportContext is active, both
 * callbacks leave the timestamps as the caller set them.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.TypePayment;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "rapport_approvisionnement")
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class RapportApprovisionnement implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // Read-only view of the owning structure: insertable and updatable are false, so only
    // structureId writes the structure_id column. It is lazy and hidden from JSON so serialising a
    // report does not load the structure.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Structure.class)
    @JoinColumn(insertable = false, updatable = false, name = "structure_id")
    @JsonIgnore
    private Structure structure;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "fait_par")
    private String faitPar;

    @Column(name = "fournisseur_id")
    private String fournisseurId;

    @Column(name = "fournisseur")
    private String fournisseur;

    @Column(name = "titre")
    private String titre;

    @Column(name = "file_url")
    private String fileUrl;

    @Column(name = "montant_a_paye")
    private Double montantAPaye;

    @Column(name = "reste_a_paye")
    private Double resteApaye;

    @Enumerated(EnumType.STRING)
    @Column(name = "type_payment")
    private TypePayment typePayment;

    @Column(name = "date_echeance")
    private OffsetDateTime dateEcheance;

    // Not persisted: tva and listApprovisionnement exist only in memory and must be filled by
    // whoever builds the report.
    @Transient
    private Double tva;

    // Starts as an empty list when built with the no-args constructor, but the all-args
    // constructor can set it to null.
    @Transient
    private List<HistoriqueApprov> listApprovisionnement = new ArrayList<>();

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    // Declared non-null. During a migration import onCreate does not fill createAt or updateAt, so
    // the importer has to set them.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "start_at")
    private OffsetDateTime startAt;

    @Column(name = "end_at")
    private OffsetDateTime endAt;

    // Each selection list maps to a TEXT[] array column.
    @Column(name = "selected_dept_ids", columnDefinition = "TEXT[]")
    List<String> selectedDeptIds;

    @Column(name = "selected_cat_ids", columnDefinition = "TEXT[]")
    List<String> selectedCatIds;

    @Column(name = "selected_user_ids", columnDefinition = "TEXT[]")
    List<String> selectedUserIds;

    @Column(name = "selected_supplier_ids", columnDefinition = "TEXT[]")
    List<String> selectedSupplierIds;

    @Column(name = "selected_equipement_ids", columnDefinition = "TEXT[]")
    List<String> selectedEquipementIds;

    @Column(name = "paiement_fournisseur_id", nullable = true)
    private String paiementFournisseurId;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // An empty id is treated like null, so both an id of null and an id of "" receive a fresh
        // UUID.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // Migration imports keep the timestamps they bring; otherwise both timestamps get the
        // current time, read separately for each field.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // Valeurs par défaut pour les champs non renseignés
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }
        if (this.userId == null || this.userId.isEmpty()) {
            this.userId = "";
        }
        if (this.faitPar == null) {
            this.faitPar = "";
        }
        if (this.fournisseurId == null) {
            this.fournisseurId = "";
        }
        if (this.fournisseur == null) {
            this.fournisseur = "";
        }
        if (this.titre == null) {
            this.titre = "";
        }
        if (this.fileUrl == null) {
            this.fileUrl = "";
        }
        // A new report with no version starts at version 0.
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Skipped during migration import, so updates made by the import keep the updateAt value
        // they supply.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
