/*
 * JPA entity for one row of the bond_reception_equipement table, recording a product line with
 * ordered and received quantities, purchase price and links to other records by string id. Before
 * an insert, onCreate generates an id when none is set, replaces missing link ids with empty
 * strings and sets the version to 0. Before an insert or update, the callbacks also stamp the
 * timestamps. When MigrationImportContext reports an active import, timestamps are left as
 * supplied, so imported rows keep their own dates.
 */
package com.pelralio.suite.store;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "bond_reception_equipement")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BondReceptionEquipement {
    @Id
    private String id;

    @Column(name = "bond_reception_id")
    private String bondReceptionId;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    /**
     * Read-only lazy view of the equipment over the same equipement_id column; because it is
     * neither insertable nor updatable, changing this reference writes nothing, and only
     * equipementId controls the stored link.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Equipement.class)
    @JoinColumn(name = "equipement_id",insertable = false, updatable = false)
    private Equipement equipement;
    @Column(name = "equipement_id")
    private String equipementId;

    @Column(name = "nom_produit")
    private String nomProduit;

    @Column(name = "qte_commande")
    private String qteCommande;

    @Column(name = "qte_recue")
    private String qteRecue;

    @Column(name = "prix_achat")
    private Double prixAchat;

    @Column(name = "employer_id")
    private String employerId;

    @Column(name = "fourniseur_id")
    private String fourniseurId;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * The column is declared non-null, but during a migration import onCreate does not fill it, so
     * imported rows must arrive with createAt and updateAt already set.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // A caller-supplied id is kept, so imported or client-generated ids survive; only a null
        // or empty id gets a random UUID.
        if (this.id  == null ||this.id .isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // Pendant un import de migration, les dates importées sont conservées
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // Null is normalised to an empty string so these link columns never hold null; an empty
        // value is simply rewritten as empty.
        if (this.apiObjetId  == null ||this.apiObjetId .isEmpty()) {
            this.apiObjetId  = "";
        }

        if (this.structureId  == null ||this.structureId .isEmpty()) {
            this.structureId  = "";
        }

        if (this.equipementId  == null ||this.equipementId .isEmpty()) {
            this.equipementId  = "";
        }

        if (this.employerId  == null ||this.employerId .isEmpty()) {
            this.employerId  = "";
        }

        if (this.fourniseurId  == null ||this.fourniseurId .isEmpty()) {
            this.fourniseurId  = "";
        }

        // Only null is checked here, which gives the same result because an empty string is
        // already the target value.
        if (this.bondReceptionId  == null) {
            this.bondReceptionId  = "";
        }

        if (this.suiteDataVersion  == null) {
            this.suiteDataVersion  = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Outside an import every update refreshes updateAt; during an import the supplied value
        // is preserved.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
