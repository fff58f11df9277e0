/*
 * JPA entity for one row of the resto_plat table, a dish with its price, preparation time, yield,
 * category and text fields, used through the Syncable contract. Before the first insert, onCreate
 * assigns a UUID id if none was given, replaces null text fields with empty strings and sets
 * default category and yield. createAt and updateAt are stamped at insert and update, except while
 * MigrationImportContext reports an active import. The recipe, option-group and availability
 * fields are transient: they are never stored and must be filled by the caller after loading.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.CategoriePlat;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals/hashCode over every field including the transient ones, and
 * no-arg and all-args constructors.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "resto_plat")
public class RestoPlat implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "nom")
    private String nom;

    @Column(name = "photo", columnDefinition = "TEXT")
    private String photo;

    @Enumerated(EnumType.STRING)
    @Column(name = "categorie")
    private CategoriePlat categorie;

    @Column(name = "prix_base")
    private double prixBase;

    @Column(name = "temps_preparation_base")
    private int tempsPreparationBase;

    @Column(name = "rendement")
    private double rendement;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "tags", columnDefinition = "TEXT")
    private String tags;

    @Column(name = "allergenes", columnDefinition = "TEXT")
    private String allergenes;

    @Column(name = "actif")
    private boolean actif;

    /**
     * Boxed Integer that onCreate leaves untouched, so it may be stored as null.
     */
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * Set by onCreate; during a migration import the caller must supply it, since the column is
     * non-null.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /** Recette détaillée, non persistée. */
    @Transient
    private List<RestoRecetteLigne> recette;

    /** Identifiants des groupes d'options, non persistés. */
    @Transient
    private List<String> groupeOptionIds;

    /** Groupes d'options résolus pour le plat. */
    @Transient
    private List<RestoGroupeOption> groupesOptions;

    /**
     * Boxed, so it stays null until set, unlike the primitive actif.
     */
    @Transient
    private Boolean disponible;

    @PrePersist
    protected void onCreate() {
        // A caller-supplied non-empty id is kept as is.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // During an import, the timestamps carried by the imported data are kept.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }

        // These defaults run only on insert; onUpdate does not reapply them, so a null set later
        // is stored as null.
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (nom == null) nom = "";
        if (photo == null) photo = "";
        if (categorie == null) categorie = CategoriePlat.AUTRE;
        if (description == null) description = "";
        if (tags == null) tags = "";
        if (allergenes == null) allergenes = "";
        // A value of 0 (the no-arg constructor default) or -2 becomes 1.0; any positive value such
        // as 0.5 is kept.
        if (rendement <= 0) rendement = 1.0;
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
