/*
 * Maps one row of the equipement_declinaison table: a string UUID key, two axis label/value pairs,
 * a label, barcode, display order, opening and remaining quantities, and sync bookkeeping fields.
 * Lombok generates the accessors, equals/hashCode and both constructors. Before the first insert,
 * onCreate assigns the id and timestamps and replaces nulls with defaults so the non-null columns
 * are filled. Before each update, onUpdate refreshes updateAt. Jackson skips the Hibernate proxy
 * properties when serializing.
 */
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

@Entity
@Table(name = "equipement_declinaison")
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class EquipementDeclinaison implements Syncable<String> {

    @Id
    private String id; // uuid

    // Field initializers such as this "" apply only through the no-args constructor; the all-args
    // constructor and the setters can still store null, which is why onCreate applies the same
    // defaults again.
    @Column(name = "api_objet_id", nullable = false)
    private String apiObjetId = "";

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "equipement_id", nullable = false)
    private String equipementId;

    @Column(name = "axe1_libelle", nullable = false)
    private String axe1Libelle = "";

    @Column(name = "axe1_valeur", nullable = false)
    private String axe1Valeur = "";

    @Column(name = "axe2_libelle", nullable = false)
    private String axe2Libelle = "";

    @Column(name = "axe2_valeur", nullable = false)
    private String axe2Valeur = "";

    @Column(name = "libelle", nullable = false)
    private String libelle = "";

    // The column allows null, but onCreate still turns a null barcode into "" at insert.
    @Column(name = "code_bar")
    private String codeBar = "";

    /**
     * Ordre des declinaisons. 0 par defaut
     */
    @Column(name = "ordre")
    private Integer ordre = 0;

    @Column(name = "qte_ouverture", nullable = false)
    private Double qteOuverture = 0.0;

    @Column(name = "qte_restante", nullable = false)
    private Double qteRestante = 0.0;

    @Column(name = "suite_data_version", nullable = false)
    private Long suiteDataVersion = 0L;

    @Column(name = "local_change", nullable = false)
    private Boolean localChange = false;

    @Column(name = "modified_by_device_id")
    private String modifiedByDeviceId;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    // Stays null unless a caller sets it; neither callback touches it.
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // isBlank also catches whitespace-only ids, so an id of "  " is replaced by a new random
        // UUID just like null.
        if (this.id == null || this.id.isBlank()) {
            this.id = UUID.randomUUID().toString();
        }

        // One shared instant is used, so a fresh row gets identical createAt and updateAt values
        // unless the caller preset either one.
        OffsetDateTime now = OffsetDateTime.now();
        if (this.createAt == null) {
            this.createAt = now;
        }

        if (this.updateAt == null) {
            this.updateAt = now;
        }

        // Remplace les valeurs nulles par les valeurs par defaut
        if (this.apiObjetId == null) {
            this.apiObjetId = "";
        }

        if (this.axe1Libelle == null) {
            this.axe1Libelle = "";
        }

        if (this.axe1Valeur == null) {
            this.axe1Valeur = "";
        }

        if (this.axe2Libelle == null) {
            this.axe2Libelle = "";
        }

        if (this.axe2Valeur == null) {
            this.axe2Valeur = "";
        }

        if (this.libelle == null) {
            this.libelle = "";
        }

        if (this.codeBar == null) {
            this.codeBar = "";
        }

        if (this.ordre == null) {
            this.ordre = 0;
        }

        if (this.qteOuverture == null) {
            this.qteOuverture = 0.0;
        }

        if (this.qteRestante == null) {
            this.qteRestante = 0.0;
        }

        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0L;
        }

        if (this.localChange == null) {
            this.localChange = false;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Runs only on update flushes, never on insert, and overwrites any updateAt the caller
        // set. Null defaults are not reapplied here.
        this.updateAt = OffsetDateTime.now();
    }

}
