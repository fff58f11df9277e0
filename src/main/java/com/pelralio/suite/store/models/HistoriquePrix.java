/*
 * JPA entity that records one price change for an equipment item, holding the current and previous
 * purchase and sale prices along with the session, structure, employer and employee name tied to
 * that change. Before the first insert, onCreate assigns a random UUID id when none is set. It
 * stamps both timestamps unless a migration import is active, and replaces null identifiers and
 * prices with defaults. onUpdate refreshes updateAt under the same migration rule.
 */
package com.pelralio.suite.store.models;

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
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Historique des prix d'un equipement.
 * id est une PK VARCHAR — UUID genere a la persistance s'il est absent.
 */
@Entity
@Table(name = "historique_prix")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HistoriquePrix implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "approvisionnement_session_id")
    private String approvisionnementSessionId;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "equipement_id")
    private String equipementId;

    @Column(name = "equipement_name")
    private String equipementName;

    @Column(name = "employe_name")
    private String employeName;

    @Column(name = "employer_id")
    private String employerId;

    /**
     * This relation and the employer relation reuse their id columns as read-only, so changing the
     * link means setting equipementId or employerId, not the object.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Equipement.class)
    @JoinColumn(name = "equipement_id", insertable = false, updatable = false)
    private Equipement equipement;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = UserAccount.class)
    @JoinColumn(name = "employer_id", insertable = false, updatable = false)
    private UserAccount employer;

    @Column(name = "prix_achat")
    private Double prixAchat;

    @Column(name = "prix_vente")
    private Double prixVente;

    @Column(name = "prix_achat_precedent")
    private Double prixAchatPrecedent;

    @Column(name = "prix_vente_precedent")
    private Double prixVentePrecedent;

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
        // An id that is null or empty gets a new UUID, so a blank id supplied by a caller is
        // treated as absent.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // During a migration import the supplied timestamps are kept, so the importer must set
        // createAt and updateAt itself for these non-null columns.
        if (!MigrationImportContext.isActive()) {
            // now() is called twice, so createAt and updateAt can differ by a few nanoseconds.
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Valeurs par defaut : chaine vide pour les identifiants, zero pour les prix et la version
        if (approvisionnementSessionId == null || approvisionnementSessionId.isEmpty()) {
            approvisionnementSessionId = "";
        }
        if (apiObjetId == null || apiObjetId.isEmpty()) {
            apiObjetId = "";
        }
        if (structureId == null || structureId.isEmpty()) {
            structureId = "";
        }
        if (equipementId == null || equipementId.isEmpty()) {
            equipementId = "";
        }
        // equipementName and employeName get no default and may be stored as null.
        if (employerId == null || employerId.isEmpty()) {
            employerId = "";
        }
        if (prixAchat == null) {
            prixAchat = 0.0;
        }
        if (prixVente == null) {
            prixVente = 0.0;
        }
        if (prixAchatPrecedent == null) {
            prixAchatPrecedent = 0.0;
        }
        if (prixVentePrecedent == null) {
            prixVentePrecedent = 0.0;
        }
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // createAt is not touched here, so it keeps its first insert value across updates.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
