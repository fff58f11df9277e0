/*
 * JPA entity for one accounting entry row in compta_ecriture, exposed through Syncable with a
 * String key. Before the first insert, onCreate fills what the caller left unset: a random UUID
 * id, empty strings, zero amounts, a draft status and timestamps. Before each update, onUpdate
 * refreshes updateAt. While MigrationImportContext reports active, neither callback touches
 * createAt or updateAt, so imported values are written as given. Lombok generates accessors,
 * equals/hashCode, toString and both constructors.
 */
package com.pelralio.suite.store.models.compta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelralio.suite.store.models.Syncable;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
@Table(name = "compta_ecriture")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComptaEcriture implements Syncable<String> {
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "type_journal")
    private String typeJournal;

    @Column(name = "date_operation")
    private OffsetDateTime dateOperation;

    // Référence au compte du plan comptable
    @Column(name = "compte_id")
    private String compteId;

    /**
     * Read-only view of the same compte_id column: insertable and updatable are false, so only
     * compteId is written and assigning this object changes nothing in the row; it is loaded
     * lazily and kept out of JSON.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "compte_id", insertable = false, updatable = false)
    private ComptaComptePlan compte;

    @Deprecated
    @Column(name = "numero_compte")
    private Long numeroCompte;

    @Deprecated
    @Column(name = "intitule_compte")
    private String intituleCompte;

    @Column(name = "libele")
    private String libele;

    @Column(name = "reference")
    private String reference;

    @Column(name = "numero_dossier")
    private String numeroDossier;

    @Column(name = "reference_facture")
    private String referenceFacture;

    @Column(name = "numero_facture")
    private String numeroFacture;

    @Column(name = "debit")
    private Double debit;

    @Column(name = "credit")
    private Double credit;

    /**
     * onCreate gives no default here, so callers must set exerciceId before persisting or the
     * non-null column rejects the insert.
     */
    @Column(name = "exercice_id", nullable = false)
    private String exerciceId;

    @Column(name = "saisie_id")
    private String saisieId;

    // Référence au compte tiers
    @Column(name = "compte_tiers_id")
    private String compteTiersId;

    @Column(name = "numero_compte_tiers")
    private String numeroCompteTiers;

    @Column(name = "type_journal_config_id")
    private String typeJournalConfigId;

    /**
     * Left null or blank, it becomes "BROUILLON" in onCreate; other values must fit in 20
     * characters.
     */
    @Column(name = "statut", length = 20, nullable = false)
    private String statut;

    @Column(name = "numero_piece")
    private String numeroPiece; // Numéro de pièce de saisie

    @Column(name = "fichier_joint")
    private String fichierJoint; // Fichier joint

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * During a migration import onCreate does not set createAt or updateAt, so the importer must
     * supply both for these non-null columns.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // An empty id is replaced too, so "" never reaches the table as a key.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        if (apiObjetId == null)
            apiObjetId = "";
        if (structureId == null)
            structureId = "";
        if (typeJournal == null)
            typeJournal = "";
        // An entry saved without an operation date is dated at insertion time.
        if (dateOperation == null)
            dateOperation = OffsetDateTime.now();
        // The deprecated label still gets a default, while numeroCompte, compteId, compteTiersId
        // and saisieId may stay null.
        if (intituleCompte == null)
            intituleCompte = "";
        if (libele == null)
            libele = "";
        if (reference == null)
            reference = "";
        if (numeroDossier == null)
            numeroDossier = "";
        if (debit == null)
            debit = 0.0;
        if (credit == null)
            credit = 0.0;
        if (suiteDataVersion == null)
            suiteDataVersion = 0;

        // isBlank also catches whitespace, so a statut of "  " becomes "BROUILLON".
        if (statut == null || statut.isBlank())
            statut = "BROUILLON";
        if (numeroPiece == null)
            numeroPiece = "";
        if (fichierJoint == null)
            fichierJoint = "";
    }

    /**
     * Only updateAt is refreshed; the defaults from onCreate are not applied again, so a field set
     * to null later is saved as null.
     */
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
