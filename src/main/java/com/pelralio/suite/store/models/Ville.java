/*
 * JPA entity for a city row in table ville, linked lazily to a required Pays. The constructors and
 * the pre-persist callback fill defaults for the capital, active, order and data-version fields.
 * The callbacks stamp the create and update times unless MigrationImportContext reports an active
 * import; in that case the timestamps already on the entity are kept.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "ville")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Ville {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String nom;

    /**
     * Jackson leaves this field out when serializing a Ville, and the Pays row is only loaded when
     * first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Pays.class)
    @JoinColumn(nullable = false, name = "pays_id")
    @JsonBackReference
    private Pays pays;

    /**
     * These initializers apply with the no-args constructor, but the all-args constructor can
     * still pass null, which onCreate replaces.
     */
    @Column
    private Boolean capitale = false;

    @Column
    private Boolean actif = true;

    @Column
    private Integer ordre = 0;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * Declared non-null: during an import onCreate does not set this or updateAt, so the caller
     * must supply both beforehand.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    // Constructeur avec champs principaux
    public Ville(String nom, Pays pays) {
        // ordre keeps its initializer value 0, and suiteDataVersion stays null until onCreate sets
        // it to 0.
        this.nom = nom;
        this.pays = pays;
        this.actif = true;
        this.capitale = false;
    }

    // Constructeur avec capitale
    public Ville(String nom, Pays pays, Boolean capitale) {
        this.nom = nom;
        this.pays = pays;
        // capitale may be null here; onCreate turns it into false on first save.
        this.capitale = capitale;
        this.actif = true;
    }

    // Callbacks pour les dates et valeurs par défaut
    @PrePersist
    protected void onCreate() {
        if (!MigrationImportContext.isActive()) {
            // Two separate now() calls, so createAt and updateAt can differ slightly.
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // The defaults also run during imports, so null imported values become false, true, 0 and
        // 0.
        if (this.capitale == null) {
            this.capitale = false;
        }
        if (this.actif == null) {
            this.actif = true;
        }
        if (this.ordre == null) {
            this.ordre = 0;
        }
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // During an import updateAt is left as given, so imported timestamps survive updates.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }

}
