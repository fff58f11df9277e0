/*
 * JPA entity for one row of bon_payment, identified by a String id and implementing Syncable.
 * Before its first insert, onCreate fills in a missing id and replaces null optional fields with
 * defaults; before each update, onUpdate refreshes updateAt. While MigrationImportContext is
 * active, neither callback touches the timestamps, so rows keep the values they were imported
 * with.
 */
package com.pelralio.suite.store.models;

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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(exclude = "vendeur")
@Entity
@Table(name = "bon_payment")
@NoArgsConstructor
@AllArgsConstructor
public class BonPayment implements Syncable<String> {
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "reference", unique = true)
    private String reference;

    @Column(name = "structure_id")
    private String structureId;

    /**
     * Mapped onto the same vendeur_id column as vendeurId but read-only, so the seller is
     * reassigned by setting vendeurId. It is excluded from toString, which would otherwise load
     * the lazy association.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = UserAccount.class)
    @JoinColumn(insertable = false, updatable = false, name = "vendeur_id")
    private UserAccount vendeur;
    @Column(name = "vendeur_id")
    private String vendeurId;

    @Column(name = "facture_id")
    private String factureId;
    @Column(name = "reference_facture")
    private String referenceFacture;

    @Column(name = "montant")
    private Double montant;

    @Column(name = "enabled")
    private Boolean enabled;

    @Column(name = "not_printed")
    private Boolean notPrinted;

    @Column(name = "expire_at")
    private OffsetDateTime expireAt;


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
        // A caller-supplied id is kept; a random UUID is assigned only when the id is null or
        // empty.
        if (this.id == null || this.id.isEmpty())
            this.id = UUID.randomUUID().toString();
        // During an import, createAt and updateAt are left as given; both columns are
        // non-nullable, so the import must set them itself.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // In effect only null changes here, because an empty string is replaced by the same empty
        // string.
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }

        if (this.structureId == null || this.structureId.isEmpty()) {
            this.structureId = "";
        }

        if (this.vendeurId == null || this.vendeurId.isEmpty()) {
            this.vendeurId = "";
        }
        if (this.factureId == null || this.factureId.isEmpty()) {
            this.factureId = "";
        }
        if (this.referenceFacture == null) {
            this.referenceFacture = "";
        }
        // Each default applies only to null, so an explicit false for enabled or notPrinted is
        // kept.
        if (this.montant == null) {
            this.montant = 0.0;
        }
        if (this.enabled == null) {
            this.enabled = true;
        }
        if (this.notPrinted == null) {
            this.notPrinted = false;
        }

    }

    @PreUpdate
    protected void onUpdate() {
        // Imported updates keep their given updateAt instead of the current time.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
