/*
 * JPA entity for one account of a structure's chart of accounts, mapped to table
 * compta_plan_comptable_ohada and implementing Syncable keyed by String. It follows the same
 * lifecycle as the balance entity. onCreate fills the id, the timestamps and some defaults before
 * insert, and onUpdate refreshes updateAt, with both timestamp writes skipped while a migration
 * import is active.
 */
package com.pelralio.suite.store.models.compta;

import com.pelralio.suite.store.models.Syncable;
import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;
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
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor @AllArgsConstructor
@Entity
@Table(name = "compta_plan_comptable_ohada")
public class ComptaComptePlan implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    /**
     * Unlike the balance entity this number is a Long, and onCreate gives it no default, so it can
     * be stored as null.
     */
    @Column(name = "numero_compte")
    private Long numeroCompte;

    @Column(name = "intitule_compte")
    private String intituleCompte;

    /**
     * Stored as the constant's name, so renaming a ComptaCategorieCompte constant leaves existing
     * rows unreadable; onCreate sets no default for it.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "categorie_compte")
    private ComptaCategorieCompte categorieCompte;

    /**
     * onCreate gives this flag no default, so it can remain null.
     */
    @Column(name = "est_lettrable")
    private Boolean estLettrable;

    @Column(name = "actif")
    private Boolean actif;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * During a migration import the caller must set this, because onCreate then leaves it null and
     * the column rejects null.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // Pendant un import de migration, les horodatages fournis sont conservés
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        if (apiObjetId == null)     apiObjetId = "";
        if (structureId == null)    structureId = "";
        if (intituleCompte == null) intituleCompte = "";
        // A new account is active unless actif was explicitly set to false before persisting.
        if (actif == null)          actif = true;
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        // Runs only on updates, so createAt is never rewritten here.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
