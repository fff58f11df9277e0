/*
 * Maps a bill row of the "addition" table, linked to a facture, structure, client and panier, with
 * its amounts, statuses and payment types. Each lazy relation is mapped read-only, next to a
 * writable id column that holds the actual link. Before the first insert, onCreate fills in the
 * id, the timestamps and empty or zero defaults. Before each update, onUpdate refreshes updateAt
 * unless a migration import is active. Jackson skips the lazy relations and the Hibernate proxy
 * properties when serializing.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * The all-args constructor assigns every field from its arguments, so payementTypes can be null
 * until onCreate runs.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "addition")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Addition implements Syncable<String> {

    // --- 00. IDENTIFIANT ---
    @Id
    private String id;

    // --- 00. DÉPENDANCE DE LA FACTURE ---
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Facture.class)
    @JoinColumn(name = "facture_id", insertable = false, updatable = false)
    @JsonIgnore
    private Facture facture;

    // Because the facture relation is neither insertable nor updatable, only this id decides the
    // stored link; setting facture alone changes nothing in the row.
    @Column(name = "facture_id")
    private String factureId;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // --- 00. DÉPENDANCE DE LA STRUCTURE ---
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Structure.class)
    @JoinColumn(name = "structure_id", insertable = false, updatable = false)
    @JsonIgnore
    private Structure structure;

    // onCreate gives this column no default, so it must be set before persisting or the NOT NULL
    // constraint fails.
    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "reference")
    private String reference;

    // --- 01. DÉPENDANCE DU CLIENT ---
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Client.class)
    @JoinColumn(name = "client_id", insertable = false, updatable = false)
    @JsonIgnore
    private Client client;

    @Column(name = "client_id")
    private String clientId;

    @Column(name = "space_id")
    private String spaceId;

    // PAS de liaison JPA avec User pour le vendeur de l'addition
    @Column(name = "vendeur_id")
    private String vendeurId;

    // --- 02. DONNÉES MÉTIER ---
    @Column(name = "note_client")
    private List<String> noteClient;

    @Column(name = "prestataire_id")
    private String prestataireId;

    // On insert, a null amount here or in the fields below becomes 0.0; an update does not reapply
    // that default.
    @Column(name = "montant_total")
    private Double montantTotal;

    @Column(name = "montant_total_ht")
    private Double montantTotalHt;

    @Column(name = "reste_apayer")
    private Double resteApayer;

    @Column(name = "montant_recu")
    private Double montantRecu;

    @Column(name = "montant_remis")
    private Double montantRemis;

    @Column(name = "remise")
    private Double remise;

    // PAS de liaison JPA avec User pour la caisse de l'addition
    @Column(name = "caisse_user_id")
    private String caisseUserId;

    @Enumerated(EnumType.STRING)
    @Column(name = "facture_status")
    private FactureStatus factureStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "delivery_status")
    private DeliveryStatus deliveryStatus;

    // Each entry is stored by its enum name; the empty initial list is replaced with a single
    // ESPECE entry on insert.
    @Enumerated(EnumType.STRING)
    @Column(name = "payement_types")
    private List<PayementType> payementTypes = new ArrayList<>();

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "date_de_livraison")
    private OffsetDateTime dateDeLivraison;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    // --- 03. HORODATAGE ---
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    // --- 04. RELATIONS EXTERNES ---
    @Transient
    private List<Equipement> equipements;

    // @Transient keeps this field out of persistence despite its join mapping, so panierId alone
    // holds the panier link.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Pannier.class)
    @JoinColumn(name = "panier_id", insertable = false, updatable = false)
    @Transient
    private Pannier panier;

    @Column(name = "panier_id")
    private String panierId;

    @Column(name = "current_session_id")
    private String currentSessionId;

    // --- 05. DATA HYDRATÉES (Transient) ---
    @Transient
    Facture hydratedInvoice;

    @Transient
    Client hydratedClient;

    // ==========================================================
    // HOOKS JPA & SYSTEME
    // ==========================================================

    @PrePersist
    protected void onCreate() {
        // A caller-supplied non-empty id is kept, which lets the same row be referenced with one
        // id across systems.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }

        // createAt and updateAt are overwritten on insert, unless a migration import is active and
        // they are already set. The two now() calls may differ by a few microseconds.
        if (!MigrationImportContext.isActive() || this.createAt == null) this.createAt = OffsetDateTime.now();
        if (!MigrationImportContext.isActive() || this.updateAt == null) this.updateAt = OffsetDateTime.now();

        // Only null changes anything here, since an empty string is replaced by an empty string;
        // these columns therefore hold "" rather than NULL after insert.
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) this.apiObjetId = "";
        if (this.reference == null) this.reference = "";
        if (this.clientId == null || this.clientId.isEmpty()) this.clientId = "";
        if (this.spaceId == null || this.spaceId.isEmpty()) this.spaceId = "";
        if (this.vendeurId == null || this.vendeurId.isEmpty()) this.vendeurId = "";
        if (this.prestataireId == null || this.prestataireId.isEmpty()) this.prestataireId = "";

        if (this.montantTotal == null) this.montantTotal = 0.0;
        if (this.montantTotalHt == null) this.montantTotalHt = 0.0;
        if (this.resteApayer == null) this.resteApayer = 0.0;
        if (this.montantRecu == null) this.montantRecu = 0.0;
        if (this.montantRemis == null) this.montantRemis = 0.0;
        if (this.remise == null) this.remise = 0.0;

        if (this.caisseUserId == null || this.caisseUserId.isEmpty()) this.caisseUserId = "";
        if (this.description == null) this.description = "";

        // Initialisation stricte de la liste des moyens de paiement
        if (this.payementTypes == null || this.payementTypes.isEmpty()) {
            this.payementTypes = new ArrayList<>();
            this.payementTypes.add(PayementType.ESPECE);
        }

        // Hard default de la version
        if (this.suiteDataVersion == null) this.suiteDataVersion = 0;
    }

    // Only updateAt is touched on update, so createAt and the insert-time defaults stay as they
    // are; during a migration import, the caller's updateAt is kept.
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
