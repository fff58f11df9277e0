/*
 * JPA entity for one row of financial_stats_data, holding aggregated sales, cash, stock and expiry
 * figures for a report and a structure, plus audit timestamps. The five sparkline lists are
 * transient: they travel with the object in memory but are never written to or read from the
 * table. Before an insert, lifecycle callbacks fill in a missing id and blank references. Outside
 * a migration import, they also set timestamps before inserts and updates, so values the import
 * supplies are kept.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * Entité représentant une ligne dans la table financial_stats_data.
 * Structure correspondante à la table créée pour sauvegarder les stats financières.
 */
@Entity
@Table(name = "financial_stats_data")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FinancialStatsDataToSave implements Syncable<String> {

    /**
     * String primary key. The caller may leave it unset, because onCreate assigns a random UUID
     * string when it is null or empty.
     */
    @Id
    private String id;

    /** ID de l'objet d'origine (rapport). */
    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    // Sparkline data, not persisted
    @Transient
    private List<Integer> sparklineStockData;

    @Transient
    private List<Integer> sparklineRecetteData;

    @Transient
    private List<Integer> sparklineDepenseData;

    @Transient
    private List<Integer> sparklineMargeData;

    @Transient
    private List<Integer> sparklineImpayeData;

    private Double enCaisse;
    private Double remiseTotal;
    private Double impayeTotal;
    private Double margeObserve;
    private Double margeTheorique;
    private Double depenses;
    private Double reglement;
    private Double bonCommande;
    private Double fondDeCaisse;
    @Column(name = "recette_total")
    private Double recetteTotal;
    @Column(name = "taxe_a_deduire_recette")
    private Double taxeADeduireRecette;
    @Column(name = "chiffre_affaire")
    private Double chiffreDaffaire;
    @Column(name = "total_vente")
    private Double totalVente;
    private Double totalTransactions;
    private Double totalVersement;
    
    // Produit/Stock
    private Double offert;
    private Double degustation;
    private Double modifPrix;
    private Double totalVenteProduitSortie;
    private Double totalAchatProduitSortie;
    private Double stockAmount;
    private Double stockMerchandiseAmount;
    private Double totalMargin;
    private Double qteArticles;
    private Integer nbrDesignation;
    private Integer stockNormal;
    private Integer alertStock;
    private Integer ruptureStock;
    
    // Péremption
    private Double dejaPerime;
    private Double encourDePermemtion;
    private Double encorBien;
    private Double totalPeremption;
    
    // Metadata
    private String periodType;
    private Integer expectedPoints;
    
    // Variations
    private Double changeStock;
    private Double changeRecette;
    private Double changeDepense;
    private Double changeMarge;
    private Double changeImpaye;
    
    // Flags
    private Boolean rapportFullMode;
    private Boolean asFourniseur;
    
    // Audit
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;
    @Column(name = "create_at")
    private OffsetDateTime createAt;
    @Column(name = "update_at")
    private OffsetDateTime updateAt;
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // During a migration import, createAt and updateAt are left as supplied. Otherwise both
        // are overwritten with the current time, even if the caller set them.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // Null becomes an empty string, so rows inserted through this entity never store null
        // here, while an empty value stays empty.
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }
        if (this.structureId == null || this.structureId.isEmpty()) {
            this.structureId = "";
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Uses the same import guard as onCreate. createAt is not touched on update, so it keeps
        // its insert-time value.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
