/*
 * Maps one row of resto_groupe_option to a JPA entity: a named group of options with a type, a
 * selection mode, minimum and maximum choice counts, and active and mandatory flags. The
 * persistence callbacks fill in what callers leave out before insert and refresh the update
 * timestamp before each update. Both callbacks leave the timestamps alone while a migration import
 * is active.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.ModeSelection;
import com.pelralio.suite.store.models.enums.TypeOption;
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
import java.util.List;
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
@Table(name = "resto_groupe_option")
@EqualsAndHashCode
@ToString
public class RestoGroupeOption implements Syncable<String> {

    /**
     * Primary key is a string the caller may supply; when it is null or empty at insert, onCreate
     * replaces it with a random UUID string.
     */
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "nom")
    private String nom;

    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private TypeOption type;

    @Enumerated(EnumType.STRING)
    @Column(name = "mode")
    private ModeSelection mode;

    @Column(name = "min_choix")
    private int minChoix;

    @Column(name = "max_choix")
    private int maxChoix;

    @Column(name = "obligatoire")
    private boolean obligatoire;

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

    /**
     * Marked transient, so this list of choices is never read from or written to the table and
     * must be filled in memory after loading.
     */
    @Transient
    private List<RestoOptionChoix> choix;

    /**
     * Runs just before insert. During a migration import the create and update timestamps keep
     * whatever was set, and both columns are non-null, so the import must supply them. Null text
     * fields become empty strings and null enums get defaults; for example, a group saved with
     * only nom set gets type COMPLEMENT and mode UNIQUE.
     */
    @PrePersist
    protected void onCreate() {
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        if (this.apiObjetId == null) this.apiObjetId = "";
        if (this.structureId == null) this.structureId = "";
        if (this.nom == null) this.nom = "";
        if (this.type == null) this.type = TypeOption.COMPLEMENT;
        if (this.mode == null) this.mode = ModeSelection.UNIQUE;
    }

    /**
     * Runs before each update; during a migration import updateAt keeps the value already set, so
     * imported timestamps are preserved.
     */
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
