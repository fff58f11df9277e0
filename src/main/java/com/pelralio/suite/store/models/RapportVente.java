/*
 * Stores one sales and cash-register report as a JPA entity: cash amounts, register open and close
 * times, and the department, category, user, client and structure ID lists used as filters, plus
 * fields used for sync. Each filter list lives in its own table keyed by the report ID. The
 * lifecycle callbacks at the end fill in the ID, timestamps and defaults before an insert and
 * refresh the update time before an update, except while a migration import is active.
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
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals, hashCode, toString and both constructors over every field,
 * and the JSON annotation hides the extra properties of a Hibernate lazy proxy when one is
 * serialized.
 */
@Entity
@Table(name = "rapport_vente")
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class RapportVente implements Syncable<String> {

    // A caller may supply the ID; onCreate only generates a random UUID string when it is null or
    // empty.
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // Relations
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Structure.class)
    @JoinColumn(name = "structure_id", insertable = false, updatable = false)
    @JsonIgnore
    private Structure structure;

    // This field, not the structure relation above, writes structure_id, because the relation maps
    // the same column as read-only; it must be set before an insert since onCreate gives it no
    // default.
    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "user_id")
    private String userId;

    // Informations générales
    @Column(name = "fait_par")
    private String faitPar;

    @Column(name = "closed_by")
    private String closedBy;

    @Column(name = "file_url")
    private String fileUrl;

    // Montants
    @Column(name = "montant_caisse")
    private Double montantCaisse;

    @Column(name = "montant_reel_caisse")
    private Double montantReelCaisse;

    // Unlike the other amounts, this one gets no zero default in onCreate, so it can be stored as
    // null.
    @Column(name = "montant_hors_machine")
    private Double montantHorsMachine;

    // Never persisted; it is only carried in memory.
    @Transient
    private UserAccount userWhoClosed;

    @Column(name = "montant_fond_de_caisse")
    private Double montantFondDeCaisse;

    // Dates de caisse
    @Column(name = "date_ouverture_caisse")
    private OffsetDateTime dateOuvertureCaisse;

    @Column(name = "date_fermeture_caisse")
    private OffsetDateTime dateFermetureCaisse;

    // Filtres sélectionnés
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "rapport_vente_selected_departement_ids",
        joinColumns = @JoinColumn(name = "rapport_vente_id"))
    @Column(name = "departement_id")
    private List<String> selectedDepartementIds = new ArrayList<>();

    // Like the department list, each filter list is loaded eagerly with its owning report.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "rapport_vente_selected_category_ids",
        joinColumns = @JoinColumn(name = "rapport_vente_id"))
    @Column(name = "category_id")
    private List<String> selectedCategoryIds = new ArrayList<>();

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "rapport_vente_selected_user_ids",
        joinColumns = @JoinColumn(name = "rapport_vente_id"))
    @Column(name = "user_id")
    private List<String> selectedUserIds = new ArrayList<>();

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "rapport_vente_selected_client_ids",
        joinColumns = @JoinColumn(name = "rapport_vente_id"))
    @Column(name = "client_id")
    private List<String> selectedClientIds = new ArrayList<>();

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "rapport_vente_selected_structure_ids",
        joinColumns = @JoinColumn(name = "rapport_vente_id"))
    @Column(name = "structure_id")
    private List<String> selectedStructureIds = new ArrayList<>();

    // Sync fields
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    // Both timestamps are non-null columns; during a migration import onCreate leaves them alone,
    // so the import must supply them or the insert fails.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;


    // Runs before the first insert.
    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // While a migration import is active, the imported timestamps are kept instead of being
        // overwritten with the current time.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        if (apiObjetId == null || apiObjetId.isEmpty()) apiObjetId = "";
        if (userId == null || userId.isEmpty()) userId = "";
        if (faitPar == null) faitPar = "";
        if (fileUrl == null) fileUrl = "";
        if (montantCaisse == null) montantCaisse = 0.0;
        if (montantReelCaisse == null) montantReelCaisse = 0.0;
        if (montantFondDeCaisse == null) montantFondDeCaisse = 0.0;
        // The lists start empty, but a setter or the all-args constructor can pass null, so each
        // is reset here.
        if (selectedDepartementIds == null) selectedDepartementIds = new ArrayList<>();
        if (selectedCategoryIds == null) selectedCategoryIds = new ArrayList<>();
        if (selectedUserIds == null) selectedUserIds = new ArrayList<>();
        if (selectedClientIds == null) selectedClientIds = new ArrayList<>();
        if (selectedStructureIds == null) selectedStructureIds = new ArrayList<>();

        // Reports saved without a version start at 0.
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    // Only updateAt is refreshed before an update; createAt and every other field keep their
    // values.
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
