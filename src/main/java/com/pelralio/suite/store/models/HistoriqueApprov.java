/*
 * JPA entity mapped to the historique_approv table, recording a supply movement: the session,
 * structure, equipment, employee and supplier ids, purchase and sale prices, lot number, payment
 * terms, quantity change and expiry date. Lombok generates the accessors and both constructors.
 * Before the first insert, onCreate assigns an id, stamps the timestamps and replaces missing
 * values with defaults. Before each update, onUpdate refreshes updateAt. While
 * MigrationImportContext is active, both callbacks leave the timestamps exactly as the caller set
 * them.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.TypePayment;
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

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "historique_approv")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HistoriqueApprov implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "approvisionnement_session_id")
    private String approvisionnementSessionId;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    /**
     * Read-only association: insertable and updatable are false, so the equipement_id column is
     * written only through equipementId. Changing this object alone does not change the stored
     * link.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Equipement.class)
    @JoinColumn(name = "equipement_id", insertable = false, updatable = false)
    private Equipement equipement;

    @Column(name = "equipement_id")
    private String equipementId;

    @Column(name = "employer_id")
    private String employerId;

    @Column(name = "fourniseur_id")
    private String fourniseurId;

    @Column(name = "prix_achat")
    private Double prixAchat;

    @Column(name = "prix_vente")
    private Double prixVente;

    @Column(name = "numero_de_lot")
    private String numeroDeLot;

    @Column(name = "montant_a_paye")
    private Double montantAPaye;

    @Column(name = "reste_a_paye")
    private Double resteApaye;

    @Enumerated(EnumType.STRING)
    @Column(name = "type_payment")
    private TypePayment typePayment;

    @Column(name = "date_echeance")
    private OffsetDateTime dateEcheance;

    @Column(name = "quantity_modifier")
    private Double quantityModifier;

    @Column(name = "quantite_precedente")
    private Double quantitePrecedente;

    @Column(name = "motif", columnDefinition = "TEXT")
    private String motif;

    @Column(name = "perime_at")
    private OffsetDateTime perimeAt;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /**
     * Runs before the first insert only. Fields that are absent at that point are given defaults
     * here. Later updates do not reapply these defaults.
     */
    @PrePersist
    protected void onCreate() {
        // A caller-supplied id such as "abc" is kept. A null or empty id is replaced by a random
        // UUID string.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // During a migration import, createAt and updateAt keep the values the caller set, so
        // imported rows retain their source timestamps.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // Null id-like strings become empty strings rather than staying null.
        if (this.approvisionnementSessionId == null || this.approvisionnementSessionId.isEmpty()) {
            this.approvisionnementSessionId = "";
        }
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }
        if (this.structureId == null || this.structureId.isEmpty()) {
            this.structureId = "";
        }
        if (this.equipementId == null || this.equipementId.isEmpty()) {
            this.equipementId = "";
        }
        if (this.employerId == null || this.employerId.isEmpty()) {
            this.employerId = "";
        }
        if (this.fourniseurId == null || this.fourniseurId.isEmpty()) {
            this.fourniseurId = "";
        }
        // Only numeric and text fields are defaulted. montantAPaye, resteApaye, typePayment,
        // dateEcheance and perimeAt stay null if they were not set.
        if (this.prixAchat == null) {
            this.prixAchat = 0d;
        }
        if (this.prixVente == null) {
            this.prixVente = 0d;
        }
        if (this.numeroDeLot == null) {
            this.numeroDeLot = "";
        }
        if (this.quantityModifier == null) {
            this.quantityModifier = 0d;
        }
        if (this.quantitePrecedente == null) {
            this.quantitePrecedente = 0d;
        }
        if (this.motif == null) {
            this.motif = "";
        }
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
    }

    /**
     * Only the timestamp is touched here. A field set to null after the insert is stored as null,
     * because no default is applied.
     */
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
