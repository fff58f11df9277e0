/*
 * JPA entity for one row of the resto_commande table, covering a restaurant order's service mode,
 * status, amounts, delivery details, edit lock and timestamps. Transient fields carry lines,
 * packaging, display names and the remaining balance, none of which are stored. Before the first
 * insert, onCreate fills in defaults. Before each update, onUpdate refreshes updateAt. While
 * MigrationImportContext reports active, both callbacks keep the timestamps the caller supplied.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutLivraison;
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "resto_commande")
@Getter
@Setter
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RestoCommande implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "table_id")
    private String tableId;

    @Enumerated(EnumType.STRING)
    @Column(name = "mode_service")
    private ModeServiceResto modeService;

    @Enumerated(EnumType.STRING)
    @Column(name = "statut")
    private StatutCommandeResto statut;

    /**
     * Primitive int, so an order built without a number is saved as 0, not null.
     */
    @Column(name = "numero_sequentiel")
    private int numeroSequentiel;

    @Column(name = "note", columnDefinition = "TEXT")
    private String note;

    /**
     * Primitive, so it defaults to 0.0, whereas the boxed amount fields below can stay null.
     */
    @Column(name = "total")
    private double total;

    /**
     * onCreate turns a null value into 0.0 on insert, but montantRecu and montantRemis get no such
     * default and may be stored as null.
     */
    @Column(name = "montant_paye")
    private Double montantPaye;

    @Column(name = "montant_recu")
    private Double montantRecu;

    @Column(name = "montant_remis")
    private Double montantRemis;

    @Enumerated(EnumType.STRING)
    @Column(name = "facture_status")
    private FactureStatus factureStatus;

    @Column(name = "user_account_id")
    private String userAccountId;

    @Column(name = "serveur_id")
    private String serveurId;

    @Column(name = "vendeur_id")
    private String vendeurId;

    @Column(name = "current_session_id")
    private String currentSessionId;

    @Column(name = "client_id")
    private String clientId;

    // ── Livraison ─────────────────────────────────────────────────────────────

    @Column(name = "client_nom")
    private String clientNom;

    @Column(name = "client_telephone")
    private String clientTelephone;

    @Column(name = "adresse_livraison", columnDefinition = "TEXT")
    private String adresseLivraison;

    @Column(name = "frais_livraison")
    private double fraisLivraison;

    @Column(name = "remise")
    private Double remise;

    @Enumerated(EnumType.STRING)
    @Column(name = "statut_livraison")
    private StatutLivraison statutLivraison;

    @Column(name = "actif")
    private boolean actif;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "kitchen_revision")
    private Integer kitchenRevision;

    /**
     * Declared non-null, so during a migration import, when onCreate skips these timestamps, the
     * caller must set createAt and updateAt itself.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /**
     * Transient, so this is null after loading from the database until something fills it
     * separately.
     */
    @Transient
    private List<RestoLigneCommande> lignes;

    @Transient
    private List<RestoCommandeEmballage> emballages;

    @Transient
    private String tableNom;

    @Transient
    private String serveurNom;

    @Transient
    private String vendeurNom;

    @Transient
    private Double resteAPayer;

    /** Verrou d'édition de la commande. */
    @Column(name = "edit_lock_user_id")
    private String editLockUserId;

    @Column(name = "edit_lock_expires_at")
    private OffsetDateTime editLockExpiresAt;

    @Transient
    private String editLockUserNom;

    @Transient
    private Boolean editLocked;

    @PrePersist
    protected void onCreate() {
        // A caller-supplied id is kept, and a UUID is generated only when the id is null or empty.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // Under an active import, createAt and updateAt keep whatever values were copied in, for
        // example the source record's timestamps.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        if (this.apiObjetId == null) this.apiObjetId = "";
        if (this.structureId == null) this.structureId = "";
        if (this.note == null) this.note = "";
        if (this.userAccountId == null) this.userAccountId = "";
        // Runs after userAccountId was normalized, so if both are null, serveurId becomes ""
        // rather than null.
        if (this.serveurId == null || this.serveurId.isBlank()) {
            this.serveurId = this.userAccountId;
        }
        // Unlike the other ids, which default to "", a blank vendeurId is stored as null.
        if (this.vendeurId != null && this.vendeurId.isBlank()) {
            this.vendeurId = null;
        }
        if (this.modeService == null) this.modeService = ModeServiceResto.SUR_PLACE;
        if (this.statut == null) this.statut = StatutCommandeResto.OUVERTE;
        if (this.factureStatus == null) this.factureStatus = FactureStatus.EN_ATTENTE;
        if (this.montantPaye == null) this.montantPaye = 0.0;
        if (this.remise == null) this.remise = 0.0;
        // Checked after modeService gets its default, so a null mode becomes SUR_PLACE and
        // receives no delivery status.
        if (this.modeService == ModeServiceResto.LIVRAISON && this.statutLivraison == null) {
            this.statutLivraison = StatutLivraison.EN_ATTENTE;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Only updateAt moves on update, so createAt keeps its insert-time value.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
