/*
 * Maps one kitchen preparation order slip to the resto_bon_commande table, with flags for printing
 * and for being sent to the KDS. JPA lifecycle callbacks fill in the id, timestamps and empty text
 * references just before insert and update. The slip's lines are held in memory only.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.TypeBonCommandeResto;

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

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Bordereau de commande pour la préparation en cuisine.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "resto_bon_commande")
public class RestoBonCommande implements Syncable<String> {

    /**
     * The key is a String. If it is null or empty at first persist, onCreate assigns a random
     * UUID, so callers may also supply their own.
     */
    @Id
    private String id;

    @Column(name = "commande_id")
    private String commandeId;

    /**
     * Stored as the constant's name, so renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private TypeBonCommandeResto type;

    @Column(name = "auteur_user_account_id")
    private String auteurUserAccountId;

    @Column(name = "imprime")
    private boolean imprime;

    @Column(name = "envoye_kds")
    private boolean envoyeKds;

    @Column(name = "print_config_id")
    private String printConfigId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "actif")
    private boolean actif;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * When a migration import is active, onCreate leaves both timestamps untouched, so the caller
     * must already have set them.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @Transient
    private List<RestoBonLigne> lignes;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) {
            this.id = java.util.UUID.randomUUID().toString();
        }
        // Pendant un import de migration, les horodatages d'origine sont conservés
        if (!com.pelralio.suite.store.support.MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // Nulls in these four references become empty strings, so inserted rows hold "" instead of
        // NULL.
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (commandeId == null) commandeId = "";
        if (auteurUserAccountId == null) auteurUserAccountId = "";
    }

    @PreUpdate
    protected void onUpdate() {
        if (!com.pelralio.suite.store.support.MigrationImportContext.isActive()) {
            // Only updateAt changes on update; createAt keeps its insert value.
            this.updateAt = OffsetDateTime.now();
        }
    }
}
