package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Entité représentant un attribut d'un équipement.
 * Attribut de type clé-valeur rattaché à un équipement.
 */
@Entity
@Table(name = "attribut")
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class Attribut implements Syncable<String> {

    /** Identifiant UUID de l'attribut */
    @Id
    private String id;

    /** Identifiant de l'équipement auquel cet attribut appartient */
    @Column(name = "equipement_id", nullable = false)
    private String equipementId;

    /** Identifiant de la structure */
    @Column(name = "structure_id", nullable = false)
    private String structureId;

    /** Nom de l'attribut (ex: "Vitesse", "Modèle", "Numéro de série") */
    @Column(name = "nom", nullable = false)
    private String nom;

    /** Valeur de l'attribut */
    @Column(name = "valeur")
    private String valeur;

    /** Type de valeur stocké sous forme de chaîne. */
    @Column(name = "type")
    private String type;

    /** Ordre d'affichage dans la liste des attributs (0 = premier) */
    @Column(name = "ordre")
    private Integer ordre = 0;

    /** Version des données pour la synchronisation. */
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    /** Si défini, l'attribut a été supprimé logiquement à cette date. */
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // Only null or empty ids get a random UUID. An id made only of spaces is kept.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // Both dates are always reset on insert, even if they were set beforehand, so an imported
        // creation date is overwritten.
        this.createAt = OffsetDateTime.now();
        this.updateAt = OffsetDateTime.now();
        // The all-args constructor or the setter can put null here, so the field initializer alone
        // does not guarantee 0.
        if (this.ordre == null) {
            this.ordre = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Every update refreshes this date, and nothing skips it during an import.
        this.updateAt = OffsetDateTime.now();
    }

}
