/*
 * Maps a local partner onto local_partner, with a unique code, contact details, a JSON list of
 * covered zones, a commission rate, an enum status and a deletion timestamp. Before the first
 * insert, onCreate sets both timestamps unless MigrationImportContext is active, then fills a
 * missing id, rate and version. onUpdate refreshes updateAt under the same condition. displayName
 * derives the name to show from the two name fields.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.dto.LocalPartnerZoneCoverage;
import com.pelralio.suite.store.models.enums.LocalPartnerStatus;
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
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Partenaire local (apporteur d'affaires) ; table créée aussi par LocalPartnerBootstrapMigration.
 */
@Entity
@Table(name = "local_partner")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LocalPartner {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "code", nullable = false, unique = true, length = 32)
    private String code;

    @Column(name = "raison_sociale", nullable = false)
    private String raisonSociale;

    @Column(name = "nom_commercial")
    private String nomCommercial;

    @Column(name = "email", nullable = false)
    private String email;

    @Column(name = "telephone", nullable = false, length = 50)
    private String telephone;

    @Column(name = "pays", nullable = false, length = 10)
    private String pays;

    @Column(name = "ville", length = 128)
    private String ville;

    @Column(name = "adresse", columnDefinition = "TEXT")
    private String adresse;

    /**
     * Hibernate's JSON type mapping serializes the whole list into one jsonb column value, rather
     * than into rows of a joined table.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "zones_couvertes", columnDefinition = "jsonb")
    private List<LocalPartnerZoneCoverage> zonesCouvertes;

    /** Pourcentage de commission sur les paiements des abonnements apportés. */
    @Column(name = "taux_ristourne")
    private Double tauxRistourne;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /**
     * Stored as the constant's name, so renaming a LocalPartnerStatus constant leaves existing
     * rows holding a name that no longer matches; the name must fit in 32 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "statut", nullable = false, length = 32)
    private LocalPartnerStatus statut;

    @Column(name = "admin_account_id", length = 36)
    private String adminAccountId;

    @Column(name = "motif_rejet", columnDefinition = "TEXT")
    private String motifRejet;

    @Column(name = "logo_url")
    private String logoUrl;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /** Nom affiché : nom commercial s'il est renseigné, sinon raison sociale. */
    public String displayName() {
        // Example: a nomCommercial of "  Boutique X  " gives "Boutique X", while null or "   "
        // gives raisonSociale exactly as stored, without trimming.
        return nomCommercial != null && !nomCommercial.isBlank() ? nomCommercial.trim() : raisonSociale;
    }

    @PrePersist
    protected void onCreate() {
        // While the import context is active, the caller must provide createAt, since that column
        // is non-null; updateAt is nullable here and may stay null.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        // A missing rate becomes 0, so the column never starts out null from a JPA insert.
        if (tauxRistourne == null) tauxRistourne = 0d;
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
