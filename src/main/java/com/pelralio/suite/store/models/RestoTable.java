/*
 * JPA entity for one row of the resto_table table: a restaurant table's plan geometry (position,
 * size, rotation), capacity, status, shape, QR code text, active flag and timestamps. Before the
 * first insert, onCreate fills a missing id and replaces null identifiers, name, status and shape
 * with defaults. onCreate and onUpdate stamp times only when MigrationImportContext reports no
 * import in progress. Lombok generates the accessors, equals/hashCode and both constructors.
 * Transient fields carry values that are never written to the table.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.FormeTable;
import com.pelralio.suite.store.models.enums.StatutTable;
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
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "resto_table")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RestoTable implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "zone_id")
    private String zoneId;

    @Column(name = "table_parente_id")
    private String tableParenteId;

    @Column(name = "nom")
    private String nom;

    @Column(name = "capacite")
    private int capacite;

    /**
     * STRING mapping stores the constant's name, so renaming a StatutTable constant leaves
     * existing rows unreadable, while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "statut")
    private StatutTable statut;

    @Enumerated(EnumType.STRING)
    @Column(name = "forme")
    private FormeTable forme;

    @Column(name = "pos_x")
    private double posX;

    @Column(name = "pos_y")
    private double posY;

    @Column(name = "largeur")
    private double largeur;

    @Column(name = "hauteur")
    private double hauteur;

    @Column(name = "rotation")
    private double rotation;

    @Column(name = "qr_code", columnDefinition = "TEXT")
    private String qrCode;

    @Column(name = "actif")
    private boolean actif;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * Not nullable, yet onCreate skips setting it during a migration import, so imported rows must
     * already carry both createAt and updateAt.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    // ── Champs transient (non persistés) ──
    @Transient private Double montantEnCours;
    @Transient private Integer nbCommandes;
    @Transient private OffsetDateTime ouvertDepuis;
    @Transient private String serveurLockId;
    @Transient private String serveurLockNom;

    // Verrou d'edition plan (persistant, distinct du lock transient ci-dessus).
    @Column(name = "edit_lock_user_id")
    private String editLockUserId;
    @Column(name = "edit_lock_expires_at")
    private OffsetDateTime editLockExpiresAt;
    @Column(name = "edit_lock_commande_id")
    private String editLockCommandeId;
    @Transient private String editLockUserNom;
    @Transient private Boolean editLocked;

    @PrePersist
    protected void onCreate() {
        // An empty id counts as missing too, so both null and "" receive a random UUID string.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // Pendant l'import de migration, les dates d'origine sont conservees ;
        // on ne les ecrase pas.
        if (!MigrationImportContext.isActive()) {
            // now() is called twice, so createAt and updateAt can differ very slightly on a new
            // row.
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Only these four strings get "" defaults; tableParenteId, qrCode and the edit-lock
        // columns stay null when unset.
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (zoneId == null) zoneId = "";
        if (nom == null) nom = "";
        if (statut == null) statut = StatutTable.LIBRE;
        if (forme == null) forme = FormeTable.CARREE;
    }

    @PreUpdate
    protected void onUpdate() {
        // Pendant l'import de migration, updateAt garde sa valeur d'origine.
        if (!MigrationImportContext.isActive()) {
            // Only updateAt is refreshed on update; createAt keeps its insert value.
            updateAt = OffsetDateTime.now();
        }
    }
}
