/*
 * JPA entity for one packaging line of an order, mapped to resto_commande_emballage. Before the
 * first insert, onCreate gives it a random UUID id if none is set, stamps both timestamps, turns
 * null text fields into empty strings and raises the quantity to at least one. Before each update,
 * onUpdate refreshes updateAt. Both callbacks leave the timestamps alone while a migration import
 * is active.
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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Ligne d'emballage saisie sur une commande.
 *
 * <p>Le nom de l'emballage est conservé sur la ligne.
 */
@Entity
@Table(name = "resto_commande_emballage")
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class RestoCommandeEmballage implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "commande_id")
    private String commandeId;

    @Column(name = "emballage_id")
    private String emballageId;

    @Column(name = "emballage_nom")
    private String emballageNom;

    @Column(name = "prix_unitaire")
    private double prixUnitaire;

    @Column(name = "quantite")
    private double quantite;

    @Column(name = "actif")
    private boolean actif;

    /**
     * When the schema is generated from this mapping, the column is not null and defaults to false
     * in the database.
     */
    @Column(name = "stock_destocke", nullable = false, columnDefinition = "boolean not null default false")
    private boolean stockDestocke;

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
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // During an import, any createAt and updateAt already on the entity are kept. They must be
        // set by the caller, because both columns are not nullable.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        if (this.apiObjetId == null) this.apiObjetId = "";
        if (this.structureId == null) this.structureId = "";
        if (this.commandeId == null) this.commandeId = "";
        if (this.emballageId == null) this.emballageId = "";
        if (this.emballageNom == null) this.emballageNom = "";
        // A zero or negative quantity, including the double default 0, becomes 1. For example, a
        // line built with quantite -2 is saved with quantite 1.
        if (this.quantite <= 0) this.quantite = 1D;
        // A newly persisted line is forced active unless it carries a deletion date.
        if (this.deleteAt == null) this.actif = true;
    }

    @PreUpdate
    protected void onUpdate() {
        // This uses the same import guard as onCreate, so updates during an import keep the
        // updateAt they were given.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
