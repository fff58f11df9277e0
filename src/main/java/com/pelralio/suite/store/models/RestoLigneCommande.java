/*
 * Maps one restaurant order line to the resto_ligne_commande table, with Lombok generating
 * accessors and both constructors. Before the first insert, onCreate assigns a random UUID id when
 * none is set, stamps both timestamps and replaces null text, JSON, status and station fields with
 * defaults. Before each update, onUpdate refreshes updateAt. While MigrationImportContext is
 * active, both callbacks leave the timestamps alone, so imported rows keep the values already set
 * on them.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.StatutLigneCommande;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "resto_ligne_commande")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RestoLigneCommande implements Syncable<String> {
    /**
     * Text key, filled by onCreate when it is null or empty rather than by a database generator.
     */
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;
    
    @Column(name = "structure_id") private String structureId;
    @Column(name = "commande_id") private String commandeId;
    @Column(name = "plat_id") private String platId;
    @Column(name = "libelle_plat")       private String libellePlat;
    /**
     * Primitive quantities and flags start at 0 or false on the no-arg constructor, and onCreate
     * gives them no other default.
     */
    @Column(name = "quantite")           private double quantite;
    @Column(name = "quantite_servie")    private double quantiteServie;
    @Column(name = "quantite_envoyee")   private double quantiteEnvoyee;
    @Column(name = "hold")               private boolean hold;
    /** Liste JSON des allergènes de la ligne (« [] » par défaut). */
    @Column(name = "allergies_json", columnDefinition = "TEXT") private String allergiesJson;
    /** Liste JSON des instructions de la ligne (« [] » par défaut). */
    @Column(name = "instructions_json", columnDefinition = "TEXT") private String instructionsJson;
    @Column(name = "prix_unitaire")      private double prixUnitaire;
    /** Prix d'achat du plat ; peut être {@code null}. */
    @Column(name = "prix_achat")         private Double prixAchat;
    /** Options choisies, en liste JSON (« [] » par défaut). */
    @Column(name = "options_choisies", columnDefinition = "TEXT") private String optionsChoisies;
    /** Note libre de la ligne. */
    @Column(name = "note", columnDefinition = "TEXT")             private String note;
    /** Libellé du convive. */
    @Column(name = "convive_label")      private String conviveLabel;
    /**
     * Stored by constant name, so renaming a StatutLigneCommande constant leaves existing rows
     * unreadable as that value.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "statut_ligne")       private StatutLigneCommande statutLigne;
    /** Vrai dès que le stock a été débité pour cette ligne. */
    @Column(name = "stock_destocke", nullable = false) private boolean stockDestocke;
    /** Libellé du poste qui prépare cette ligne (« Cuisine » par défaut). */
    @Column(name = "poste")              private String poste;

    @Column(name = "actif")     private boolean    actif;
    /**
     * Not defaulted by onCreate, so it stays null unless the caller sets it.
     */
    @Column(name = "suite_data_version") private Integer suiteDataVersion;
    /**
     * Declared non-null but not stamped during a migration import, so the importer must set
     * createAt and updateAt itself.
     */
    @Column(name = "create_at", nullable = false) private OffsetDateTime createAt;
    @Column(name = "update_at", nullable = false) private OffsetDateTime updateAt;
    @Column(name = "delete_at")                   private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // An empty id counts as missing, so "" is replaced by a new UUID string.
        if (this.id == null || this.id.isEmpty()) this.id = UUID.randomUUID().toString();
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            // A second now() call, so updateAt can differ from createAt by a few nanoseconds.
            this.updateAt = OffsetDateTime.now();
        }
        // Null text columns become "", so inserted rows hold empty strings rather than NULL.
        if (this.apiObjetId == null) this.apiObjetId = "";
        if (this.structureId == null) this.structureId = "";
        if (this.commandeId == null) this.commandeId = "";
        if (this.platId == null) this.platId = "";
        if (this.libellePlat == null) this.libellePlat = "";
        if (this.optionsChoisies == null) this.optionsChoisies = "[]";
        if (this.note == null) this.note = "";
        if (this.conviveLabel == null) this.conviveLabel = "";
        if (this.statutLigne == null) this.statutLigne = StatutLigneCommande.EN_ATTENTE;
        // Unlike the other fields, a blank station such as "  " is also replaced with "Cuisine".
        if (this.poste == null || this.poste.isBlank()) this.poste = "Cuisine";
        if (this.allergiesJson == null) this.allergiesJson = "[]";
        if (this.instructionsJson == null) this.instructionsJson = "[]";
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            // Runs on every flushed change, so updateAt tracks the last write outside imports.
            this.updateAt = OffsetDateTime.now();
        }
    }
}
