/*
 * JPA entity for rapport_code_promo rows, which record a promo code report for a structure: a date
 * range, a file URL and the selected promo code types and ids. Its persist callback fills in an
 * id, replaces missing values with defaults and sets timestamps. Both callbacks check
 * MigrationImportContext.isActive() so that an import can keep its own timestamps.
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
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "rapport_code_promo")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class RapportCodePromo implements Syncable<String> {
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // This is a read-only view of the same structure_id column. Because it is neither insertable
    // nor updatable, only structureId writes the column. It is also left out of JSON so that
    // serializing does not touch the lazy proxy.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Structure.class)
    @JoinColumn(name = "structure_id", insertable = false, updatable = false)
    @JsonIgnore
    private Structure structure;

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

    // Each list is stored in its own table, keyed by rapport_code_promo_id, one row per element.
    @ElementCollection
    @CollectionTable(name = "rapport_code_promo_selected_types", joinColumns = @JoinColumn(name = "rapport_code_promo_id"))
    @Column(name = "code_promo_type")
    private List<String> selectedCodePromoTypes = new ArrayList<>();

    @ElementCollection
    @CollectionTable(name = "rapport_code_promo_selected_ids", joinColumns = @JoinColumn(name = "rapport_code_promo_id"))
    @Column(name = "code_promo_id")
    private List<String> selectedCodePromoIds = new ArrayList<>();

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
        // During a migration import the imported timestamps are kept
        if (!MigrationImportContext.isActive()) {
            // Outside an import, both timestamps are overwritten with the current time. During an
            // import they must already be set, because both columns are declared non-null.
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Null becomes an empty string. For example, a report saved without apiObjetId or userId
        // stores "" in those columns. An already-empty value is left as it was.
        if (apiObjetId == null || apiObjetId.isEmpty()) {
            apiObjetId = "";
        }
        if (userId == null || userId.isEmpty()) {
            userId = "";
        }
        if (faitPar == null) {
            faitPar = "";
        }
        if (fileUrl == null) {
            fileUrl = "";
        }
        // The all-args constructor or a setter can pass null lists. These are reset to empty lists
        // so the element collections persist as zero rows.
        if (selectedCodePromoTypes == null) {
            selectedCodePromoTypes = new ArrayList<>();
        }
        if (selectedCodePromoIds == null) {
            selectedCodePromoIds = new ArrayList<>();
        }
        // The 0 default applies only on insert; onUpdate never changes suiteDataVersion.
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Updates made during an import leave updateAt as supplied.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
