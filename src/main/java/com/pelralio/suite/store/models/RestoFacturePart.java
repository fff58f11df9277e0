package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.StatutPaiementFacturePart;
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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Une facture partielle (part) rattachée à une commande.
 *
 * <p>Chaque part couvre des lignes de la commande, stockées en JSON dans
 * {@link #lignesAlloueesJson}, et référence une facture via {@link #factureId}.
 *
 * <p>Le statut de paiement vaut NON_PAYE par défaut.
 */
@Entity
@Table(name = "resto_facture_part")
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class RestoFacturePart implements Syncable<String> {

    @Id
    private String id;

    /** Commande source. */
    @Column(name = "commande_id")
    private String commandeId;

    /** Libellé de la part. */
    @Column(name = "label")
    private String label;

    /** Lignes allouées à la part, en JSON (tableau vide par défaut). */
    @Column(name = "lignes_allouees_json", columnDefinition = "TEXT")
    private String lignesAlloueesJson;

    /** Identifiant de la facture associée à cette part. */
    @Column(name = "facture_id")
    private String factureId;

    /** Montant total de la part. */
    @Column(name = "montant")
    private double montant;

    /**
     * Stored by enum name, so renaming a constant of StatutPaiementFacturePart breaks reading
     * existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "statut_paiement")
    private StatutPaiementFacturePart statutPaiement;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "actif")
    private boolean actif;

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
        // Only a null or empty id is replaced with a random UUID, so imported parts keep their
        // original identifiers.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // Inside a migration import createAt and updateAt are left as supplied; since both columns
        // are non-null, an imported part must carry them or the insert fails.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // Unset text references are normalised to empty strings; an empty factureId or commandeId
        // therefore means no link, not null.
        if (this.apiObjetId == null) this.apiObjetId = "";
        if (this.structureId == null) this.structureId = "";
        if (this.commandeId == null) this.commandeId = "";
        if (this.label == null) this.label = "";
        // A missing allocation list becomes the empty JSON array "[]" rather than null or "", so
        // the column always holds parseable JSON.
        if (this.lignesAlloueesJson == null) this.lignesAlloueesJson = "[]";
        if (this.factureId == null) this.factureId = "";
        // A part saved without a status starts as NON_PAYE; an explicit status is never
        // overwritten.
        if (this.statutPaiement == null) this.statutPaiement = StatutPaiementFacturePart.NON_PAYE;
    }

    @PreUpdate
    protected void onUpdate() {
        // Updates made during a migration import do not touch updateAt, preserving the value from
        // the source data.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
