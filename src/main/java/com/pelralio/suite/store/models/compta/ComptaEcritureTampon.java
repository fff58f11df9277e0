/*
 * Maps one row of the compta_ecriture_tampon table: an accounting entry line carrying account,
 * invoice and piece references and a debit and credit amount. Each row is tied to a structure, an
 * exercice, an optional journal config and a year/month period, and these five columns form the
 * declared index. The JPA lifecycle callbacks fill in the id and timestamps and replace nulls in
 * selected fields before each insert or update.
 */
package com.pelralio.suite.store.models.compta;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals/hashCode over all fields and both constructors; JPA needs the
 * no-argument one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(
        name = "compta_ecriture_tampon",
        indexes = @Index(
                name = "idx_compta_tampon_contexte",
                columnList = "structure_id, exercice_id, type_journal_config_id, periode_annee, periode_mois"
        )
)
public class ComptaEcritureTampon {
    /**
     * The id is not generated by JPA; onCreate assigns a random UUID only when it is null or
     * empty, so an id set by the caller is kept.
     */
    @Id
    private String id;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "exercice_id", nullable = false)
    private String exerciceId;

    /**
     * This is the only index column that may be null.
     */
    @Column(name = "type_journal_config_id")
    private String typeJournalConfigId;

    @Column(name = "periode_annee", nullable = false)
    private Integer periodeAnnee;

    /**
     * No range check is applied, so any Integer month is stored as given.
     */
    @Column(name = "periode_mois", nullable = false)
    private Integer periodeMois;

    @Column(name = "ordre")
    private Integer ordre;

    @Column(name = "type_journal")
    private String typeJournal;

    @Column(name = "date_operation")
    private LocalDate dateOperation;

    @Column(name = "compte_id")
    private String compteId;

    @Column(name = "numero_compte")
    private String numeroCompte;

    @Column(name = "intitule_compte")
    private String intituleCompte;

    @Column(name = "compte_tiers_id")
    private String compteTiersId;

    @Column(name = "numero_compte_tiers")
    private String numeroCompteTiers;

    @Column(name = "libele")
    private String libele;

    @Column(name = "numero_piece")
    private String numeroPiece;

    @Column(name = "numero_facture")
    private String numeroFacture;

    @Column(name = "reference_facture")
    private String referenceFacture;

    @Column(name = "fichier_joint")
    private String fichierJoint;

    /**
     * A null debit or credit is saved as 0.0 by applyDefaults.
     */
    @Column(name = "debit")
    private Double debit;

    @Column(name = "credit")
    private Double credit;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @PrePersist
    protected void onCreate() {
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // Each timestamp comes from its own now() call, so createAt and updateAt can differ by a
        // tiny amount.
        this.createAt = OffsetDateTime.now();
        this.updateAt = OffsetDateTime.now();
        applyDefaults();
    }

    @PreUpdate
    protected void onUpdate() {
        // Only updateAt is refreshed; createAt keeps whatever value the entity currently holds.
        this.updateAt = OffsetDateTime.now();
        applyDefaults();
    }

    // Replaces missing values with empty strings and zeros before saving
    private void applyDefaults() {
        // Only these nine fields get defaults; dates, account and tiers fields, and
        // suiteDataVersion can still be saved as null.
        if (this.typeJournal == null) this.typeJournal = "";
        if (this.libele == null) this.libele = "";
        if (this.numeroPiece == null) this.numeroPiece = "";
        if (this.numeroFacture == null) this.numeroFacture = "";
        if (this.referenceFacture == null) this.referenceFacture = "";
        if (this.fichierJoint == null) this.fichierJoint = "";
        if (this.debit == null) this.debit = 0.0;
        if (this.credit == null) this.credit = 0.0;
        if (this.ordre == null) this.ordre = 0;
    }
}
