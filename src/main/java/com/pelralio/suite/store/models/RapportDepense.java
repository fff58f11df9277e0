/*
 * Persists one expense report row in rapport_depense: its owning structure, creator fields, a file
 * URL, a start and end date range, and four lists of selected ids or states. Each of those lists
 * is kept in its own collection table. Lombok generates the accessors and both constructors.
 * Before the first insert, onCreate assigns an id, replaces null text, lists and version with
 * defaults, and stamps both timestamps. Later saves run onUpdate, which restamps only updateAt,
 * and both hooks leave the timestamps alone while MigrationImportContext reports an active import.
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

@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "rapport_depense")
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class RapportDepense implements Syncable<String> {

    // Callers may leave this null or empty, because onCreate then assigns a random UUID string.
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // Read-only view of the owning structure, loaded lazily and hidden from JSON. insertable and
    // updatable are false, so the link is written only through structureId below.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Structure.class)
    @JoinColumn(name = "structure_id", insertable = false, updatable = false)
    @JsonIgnore
    private Structure structure;

    // Must be set before saving, since onCreate supplies no default for it and the column is
    // declared non-null.
    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "fait_par")
    private String faitPar;

    @Column(name = "file_url")
    private String fileUrl;

    @Column(name = "date_debut")
    private OffsetDateTime dateDebut;

    @Column(name = "date_fin")
    private OffsetDateTime dateFin;

    // Each selection list lives in a separate table whose rows point back through
    // rapport_depense_id. It starts as an empty list, so callers can add to it without a null
    // check.
    @ElementCollection
    @CollectionTable(name = "rapport_depense_selected_category_ids", joinColumns = @JoinColumn(name = "rapport_depense_id"))
    @Column(name = "category_id")
    private List<String> selectedCategoryIds = new ArrayList<>();

    @ElementCollection
    @CollectionTable(name = "rapport_depense_selected_user_ids", joinColumns = @JoinColumn(name = "rapport_depense_id"))
    @Column(name = "user_id")
    private List<String> selectedUserIds = new ArrayList<>();

    @ElementCollection
    @CollectionTable(name = "rapport_depense_selected_client_ids", joinColumns = @JoinColumn(name = "rapport_depense_id"))
    @Column(name = "client_id")
    private List<String> selectedClientIds = new ArrayList<>();

    @ElementCollection
    @CollectionTable(name = "rapport_depense_selected_depense_states", joinColumns = @JoinColumn(name = "rapport_depense_id"))
    @Column(name = "depense_state")
    private List<String> selectedDepenseStates = new ArrayList<>();

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    // Both timestamps are non-null columns, so during an import the caller must set them before
    // persisting.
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
        // Imported rows keep their original timestamps
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // An empty string is left as it is, so this only turns null into an empty string; userId
        // below works the same way.
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }
        if (this.userId == null || this.userId.isEmpty()) {
            this.userId = "";
        }
        if (this.faitPar == null) {
            this.faitPar = "";
        }
        if (this.fileUrl == null) {
            this.fileUrl = "";
        }
        // A null list, for example one passed to the all-arguments constructor, becomes empty, so
        // its collection table simply gets zero rows.
        if (this.selectedCategoryIds == null) {
            this.selectedCategoryIds = new ArrayList<>();
        }
        if (this.selectedUserIds == null) {
            this.selectedUserIds = new ArrayList<>();
        }
        if (this.selectedClientIds == null) {
            this.selectedClientIds = new ArrayList<>();
        }
        if (this.selectedDepenseStates == null) {
            this.selectedDepenseStates = new ArrayList<>();
        }
        // New reports start at version 0 unless a value was supplied; nothing here changes it on
        // update.
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // During an import, updateAt keeps whatever value was supplied, and createAt is never
        // touched on update.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
