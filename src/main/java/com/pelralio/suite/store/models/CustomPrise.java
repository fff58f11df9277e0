/*
 * Maps one price row of the custom_prise table: amount, minimum quantity, structure, equipment and
 * zone references, time-of-day and date ranges, and audit timestamps. Lombok generates accessors,
 * builder and constructors. The JPA callbacks below fill an id and defaults before insert and
 * refresh updateAt before each update, unless a migration import is active.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonAlias;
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

@Entity
@Table(name = "custom_prise")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CustomPrise implements Syncable<String> {
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;


    @Column(name = "structure_id")
    private String structureId;


    @Column(name = "equipement_id")
    private String equipementId;

    @Column(name = "prix")
    private Double prix;

    /**
     * When reading JSON, either quantiteMin or qteMin fills this field.
     */
    @JsonAlias({"quantiteMin", "qteMin"})
    @Column(name = "qte_min")
    private Double qteMin;

    @Column(name = "name")
    private String name;

    @Column(name = "zone_id")
    private String zoneId;

    @Column(name = "heure_debut")
    private String heureDebut;

    @Column(name = "heure_fin")
    private String heureFin;

    @Column(name = "date_debut")
    private OffsetDateTime dateDebut;

    @Column(name = "date_fin")
    private OffsetDateTime dateFin;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * While an import is active, onCreate leaves this unset, so imported rows must carry it to
     * satisfy the not-null column.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // Both null and empty ids get a fresh random UUID.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // During a migration import the incoming timestamps are kept as given.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Nulls become neutral values: a null prix becomes 0.0, and a null name becomes "".
        // equipementId, zoneId, qteMin and the time fields are not defaulted and can stay null.
        if (apiObjetId == null || apiObjetId.isEmpty()) apiObjetId = "";
        if (structureId == null || structureId.isEmpty()) structureId = "";
        if (prix == null) prix = 0.0;
        if (name == null) name = "";
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        // An update during an import keeps the imported updateAt.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
