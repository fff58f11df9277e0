/*
 * JPA entity for a company record in the company table, with Lombok supplying accessors and
 * constructors. The JPA lifecycle calls onCreate before the first insert. It assigns a random UUID
 * when id is null or empty and stamps createAt and updateAt unless MigrationImportContext is
 * active. It also replaces every null text field with an empty string and a null suiteDataVersion
 * with 0. onUpdate runs before each update and only refreshes updateAt, again skipped during an
 * import.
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
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "company")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Company implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "nom")
    private String nom;

    /**
     * TEXT lets an address go beyond the default string length used by the other columns.
     */
    @Column(name = "adresse", columnDefinition = "TEXT")
    private String adresse;

    @Column(name = "ville")
    private String ville;

    @Column(name = "pays")
    private String pays;

    @Column(name = "telephone")
    private String telephone;

    @Column(name = "email")
    private String email;

    @Column(name = "nui")
    private String nui;

    @Column(name = "nc")
    private String nc;

    @Column(name = "siret")
    private String siret;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * Non-null column: with the import context active, onCreate leaves this and updateAt unset, so
     * the importer must fill them.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // Imported rows keep their original timestamps
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // Unlike the id check above, only null is replaced; an empty string is kept, and deleteAt
        // is left untouched.
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (nom == null) nom = "";
        if (adresse == null) adresse = "";
        if (ville == null) ville = "";
        if (pays == null) pays = "";
        if (telephone == null) telephone = "";
        if (email == null) email = "";
        if (nui == null) nui = "";
        if (nc == null) nc = "";
        if (siret == null) siret = "";
        // A company saved without a data version starts at 0.
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        // During an import the caller's updateAt is kept instead of being overwritten with the
        // current time.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
