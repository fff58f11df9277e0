/*
 * JPA entity for a supplier report: who made it, a file URL, purchase, paid and remaining totals,
 * a date range, and the selected user and supplier ids kept in two side tables keyed by the report
 * id. The two lifecycle callbacks fill the id, the timestamps and empty defaults before writes.
 * While MigrationImportContext is active, both callbacks leave the timestamps as the caller set
 * them.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Jackson skips the Hibernate proxy properties, so a lazily loaded instance serializes without
 * them.
 */
@Entity
@Table(name = "rapport_fournisseur")
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class RapportFournisseur implements Syncable<String> {

    @Id
    private String id; // UUID généré à la création

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // This link is read-only because the same column is mapped by structureId, so a report is
    // attached by setting structureId, not this field.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Structure.class)
    @JoinColumn(name = "structure_id", insertable = false, updatable = false) // socle : évite double mapping join
    @JsonIgnore
    private Structure structure;

    // Not nullable, and onCreate gives it no default, so it must be set before persisting.
    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "fait_par")
    private String faitPar;

    @Column(name = "file_url")
    private String fileUrl;

    @Column(name = "montant_total_achats")
    private Double montantTotalAchats;

    @Column(name = "montant_total_paye")
    private Double montantTotalPaye;

    @Column(name = "montant_total_restant")
    private Double montantTotalRestant;

    @Column(name = "date_debut")
    private OffsetDateTime dateDebut;

    @Column(name = "date_fin")
    private OffsetDateTime dateFin;

    /**
     * Collection lazy par défaut (pas FetchType.EAGER).
     */
    @ElementCollection
    @CollectionTable(
        name = "rapport_fournisseur_selected_user_ids",
        joinColumns = @JoinColumn(name = "rapport_fournisseur_id")
    )
    @Column(name = "user_id")
    private List<String> selectedUserIds = new ArrayList<>();

    /**
     * Collection lazy par défaut (pas FetchType.EAGER).
     */
    @ElementCollection
    @CollectionTable(
        name = "rapport_fournisseur_selected_fournisseur_ids",
        joinColumns = @JoinColumn(name = "rapport_fournisseur_id")
    )
    @Column(name = "fournisseur_id")
    private List<String> selectedFournisseurIds = new ArrayList<>();

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    // Both timestamps are not nullable, so during a migration import the caller must set them,
    // since the callbacks skip them then.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // A null or empty id gets a random UUID string, and a preset id is kept.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // apiObjetId and userId turn null or empty into "", while faitPar and fileUrl turn only
        // null into "".
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) this.apiObjetId = "";
        if (this.userId == null || this.userId.isEmpty()) this.userId = "";
        if (this.faitPar == null) this.faitPar = "";
        if (this.fileUrl == null) this.fileUrl = "";
        // Missing amounts become 0.0, and nothing here checks that the remaining total equals
        // purchases minus paid.
        if (this.montantTotalAchats == null) this.montantTotalAchats = 0.0;
        if (this.montantTotalPaye == null) this.montantTotalPaye = 0.0;
        if (this.montantTotalRestant == null) this.montantTotalRestant = 0.0;
        // The lists can be null when the all-args constructor or a setter passed null.
        if (this.selectedUserIds == null) this.selectedUserIds = new ArrayList<>();
        if (this.selectedFournisseurIds == null) this.selectedFournisseurIds = new ArrayList<>();
        // A report saved without a version starts at 0.
        if (this.suiteDataVersion == null) this.suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        // Only updateAt changes on update, so createAt keeps its first value.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }

}
