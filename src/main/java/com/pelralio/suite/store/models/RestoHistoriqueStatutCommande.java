/*
 * Maps one row of resto_historique_statut_commande to a JPA entity: a status string recorded for a
 * commande and optionally a line, with when it happened and which user account set it. The insert
 * callback fills in the key, the timestamps and blank text fields, and the update callback keeps
 * updateAt current. Both leave timestamps untouched while a migration import is active.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "resto_historique_statut_commande")
@EqualsAndHashCode
@ToString
public class RestoHistoriqueStatutCommande implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "commande_id")
    private String commandeId;

    /**
     * ligneId is the only text reference that onCreate does not default, so it is stored as null
     * when not set.
     */
    @Column(name = "ligne_id")
    private String ligneId;

    @Column(name = "statut")
    private String statut;

    /**
     * Defaults to the insert time, but not during a migration import, where it stays null unless
     * the import supplies it.
     */
    @Column(name = "date_heure")
    private OffsetDateTime dateHeure;

    @Column(name = "auteur_user_account_id")
    private String auteurUserAccountId;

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
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        if (!MigrationImportContext.isActive()) {
            // A single now value is shared, so createAt, updateAt and a defaulted dateHeure are
            // exactly equal on a fresh insert.
            OffsetDateTime now = OffsetDateTime.now();
            this.createAt = now;
            this.updateAt = now;
            if (this.dateHeure == null) {
                this.dateHeure = now;
            }
        }
        // Null text fields become empty strings regardless of import mode; ligneId is left as it
        // is.
        if (this.apiObjetId == null) this.apiObjetId = "";
        if (this.structureId == null) this.structureId = "";
        if (this.commandeId == null) this.commandeId = "";
        if (this.statut == null) this.statut = "";
        if (this.auteurUserAccountId == null) this.auteurUserAccountId = "";
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
