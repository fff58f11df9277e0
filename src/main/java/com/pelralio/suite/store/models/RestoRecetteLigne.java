/*
 * Maps one row of resto_recette_ligne: how much of an equipement a plat needs, in which unit,
 * whether the line can be removed, and its order, all keyed by string ids. Lifecycle callbacks
 * fill in defaults before insert and refresh updateAt before each update. Both leave the
 * timestamps untouched while MigrationImportContext is active.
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

/**
 * Ligne de la recette d'un plat (quantité nécessaire d'un équipement).
 */
@Entity
@Table(name = "resto_recette_ligne")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RestoRecetteLigne implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "plat_id")
    private String platId;

    @Column(name = "equipement_id")
    private String equipementId;

    /**
     * Primitive double, so a quantity that was never set is persisted as 0.0 rather than null; the
     * unit is held separately in unite.
     */
    @Column(name = "quantite_necessaire")
    private double quantiteNecessaire;

    /** Unité de la quantité nécessaire */
    @Column(name = "unite")
    private String unite;

    /** La ligne peut être retirée du plat */
    @Column(name = "retirable")
    private boolean retirable;

    @Column(name = "ordre")
    private int ordre;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /**
     * Before insert, a non-empty id is kept and otherwise a UUID string is generated. Null string
     * columns, unite included, become empty strings; the primitive quantite, retirable and ordre
     * already default to 0.0, false and 0.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // During a migration import, createAt and updateAt are not overwritten, so the values set
        // on the entity before saving are the ones stored.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (platId == null) platId = "";
        if (equipementId == null) equipementId = "";
        if (unite == null) unite = "";
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
