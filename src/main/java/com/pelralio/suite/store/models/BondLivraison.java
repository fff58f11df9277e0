/*
 * JPA entity for one row of the bon_livraison table, linking a delivery note to a client, an
 * invoice and a parent note. Before insert, onCreate fills in a missing id with a random UUID,
 * stamps both timestamps and turns null text fields into empty strings. Before update, onUpdate
 * refreshes updateAt. Neither callback stamps time while MigrationImportContext is active.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "bon_livraison")
public class BondLivraison implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "reference")
    private String reference;

    @Column(name = "structure_id")
    private String structureId;

    /**
     * Both this read-only association and clientId map client_id, so the foreign key is written
     * only through clientId. It is left out of toString so printing does not touch the lazy
     * relation.
     */
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Client.class)
    @JoinColumn(name = "client_id", insertable = false, updatable = false)
    private Client client;

    @Column(name = "client_id")
    private String clientId;

    @Column(name = "facture_id")
    private String factureId;

    @Column(name = "parent_id")
    private String ParentId;

    @Column(name = "is_mere")
    private Boolean IsMere;

    @Column(name = "bon_livraison_status")
    private String bondLivraisonStatus;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private java.time.OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private java.time.OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private java.time.OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) {
            id = java.util.UUID.randomUUID().toString();
        }
        // During a migration import, the caller's createAt and updateAt are kept, so they must
        // already be non-null to satisfy the column constraints.
        if (!com.pelralio.suite.store.support.MigrationImportContext.isActive()) {
            this.createAt = java.time.OffsetDateTime.now();
            this.updateAt = java.time.OffsetDateTime.now();
        }
        // Stores these three references as an empty string instead of null.
        if (apiObjetId == null || apiObjetId.isEmpty()) {
            apiObjetId = "";
        }
        if (structureId == null || structureId.isEmpty()) {
            structureId = "";
        }
        if (factureId == null || factureId.isEmpty()) {
            factureId = "";
        }
    }

    @PreUpdate
    protected void onUpdate() {
        if (!com.pelralio.suite.store.support.MigrationImportContext.isActive()) {
            this.updateAt = java.time.OffsetDateTime.now();
        }
    }

    /**
     * Not persisted; the lines exist only in memory.
     */
    @Transient
    List<BonLivraisonEquipement> lignes;

    /**
     * Compares by id alone, so two unsaved instances with null ids are equal only when they are
     * the same object.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BondLivraison)) {
            return false;
        }
        BondLivraison other = (BondLivraison) o;
        return id != null && id.equals(other.getId());
    }

    /**
     * The hash is the same constant for every instance, so it does not change when onCreate
     * assigns an id, and an entity already placed in a HashSet can still be found there.
     */
    @Override
    public int hashCode() {
        return BondLivraison.class.hashCode();
    }
}
