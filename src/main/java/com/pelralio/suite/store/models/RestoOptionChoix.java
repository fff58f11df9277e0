/*
 * JPA entity for one row of resto_option_choix, identified by a string id as its Syncable key.
 * Before insert, its lifecycle callbacks fill in a missing id and set both timestamps. Null text
 * columns become empty strings. Before update, the callbacks refresh updateAt. While
 * MigrationImportContext is active, no timestamp is touched, so imported values are kept.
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
 * Ligne de la table {@code resto_option_choix} (choix proposés dans un groupe d'option).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "resto_option_choix")
public class RestoOptionChoix implements Syncable<String> {

    @Id
    private String id;

    /** ApiObjet de rattachement. */
    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    /** Groupe d'option auquel appartient ce choix. */
    @Column(name = "groupe_option_id")
    private String groupeOptionId;

    @Column(name = "libelle")
    private String libelle;

    /**
     * Primitive, so an unset supplement is stored as 0.0 rather than null; quantiteConsommee,
     * ordre and the booleans behave the same way.
     */
    @Column(name = "prix_supplement")
    private double prixSupplement;

    /**
     * Réf. equipement de l'ingrédient/produit associé au choix.
     */
    @Column(name = "equipement_id")
    private String equipementId;

    /**
     * Quantité consommée par ce choix sur le produit associé (référé via
     * {@code equipement_id}).
     */
    @Column(name = "quantite_consommee")
    private double quantiteConsommee;

    @Column(name = "par_defaut")
    private boolean parDefaut;

    @Column(name = "ordre")
    private int ordre;

    @Column(name = "actif")
    private boolean actif;

    /**
     * Boxed Integer, so unlike the primitive columns this one can be stored as null.
     */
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
        // An id that is already set, including one supplied from outside, is kept; only a null or
        // empty id gets a random UUID.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // Lors d'un import de migration, les horodatages importés sont conservés
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // These defaults run only on insert, so a field set to null later is updated as null.
        if (this.apiObjetId == null) this.apiObjetId = "";
        if (this.structureId == null) this.structureId = "";
        if (this.groupeOptionId == null) this.groupeOptionId = "";
        if (this.libelle == null) this.libelle = "";
    }

    @PreUpdate
    protected void onUpdate() {
        // Outside an import, every update stamps updateAt with the current time, while createAt
        // keeps its insert value.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
