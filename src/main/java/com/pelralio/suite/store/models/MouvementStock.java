/*
 * Entity for one stock movement of an equipment item: quantity, lot number, prices, reason and
 * direction, linked by string ids to structure, equipment, client, category and employee rows.
 * Writes go through the plain id columns, and the matching associations are read-only lazy views.
 * Before insert, the lifecycle callbacks assign an id and timestamps and replace null fields with
 * defaults. Before update, they refresh updateAt. Two context flags decide whether timestamps come
 * from a backdated value or the clock, or are left as the caller set them.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.support.BackdateContext;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok equality and toString exclude the lazy associations, so calling them does not trigger
 * loading of related entities.
 */
@Entity
@Getter
@Setter
@ToString(exclude = {"structure", "equipement", "employer"})
@Table(name = "mouvement_stock")
@EqualsAndHashCode(exclude = {"structure", "equipement", "employer"})
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(value =
        {"hibernateLazyInitializer", "handler"}
)
public class MouvementStock implements Syncable<String> {
    // String key, generated in onCreate when null or empty, so callers may supply their own id.
    @Id
    private String id;
    @Column(name = "api_objet_id", nullable = false)
    private String apiObjetId;
    // The join column is neither insertable nor updatable, so setting this object has no effect on
    // the stored row; structureId is the value JPA writes.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Structure.class)
    @JoinColumn(insertable = false, updatable = false, name = "structure_id")
    @JsonIgnore
    private Structure structure;
    @Column(name = "structure_id", nullable = false)
    private String structureId;

    // Same read-only pattern as structure: the link is saved only through equipementId.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Equipement.class)
    @JoinColumn(
            insertable = false, updatable = false,
            name = "equipement_id"
    )
    private Equipement equipement;
    // Marked @Transient, so JPA does not persist or load this field; only clientId reaches the
    // client_id column.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Client.class)
    @JoinColumn(insertable = false, updatable = false, name = "client_id")
    @Transient
    private Client client;

    @Column(name = "equipement_id", nullable = false)
    private String equipementId;

    @Column(name = "declinaison_id")
    private String declinaisonId;

    @Column(name = "client_id", nullable = true)
    private String clientId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Category.class)
    @JoinColumn(insertable = false, updatable = false, name = "category_id")
    @Transient
    private Category category;
    @Column(name = "category_id", nullable = true)
    private String categoryId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = UserAccount.class)
    @JoinColumn(
            insertable = false, updatable = false,
            name = "employer_id"
    )
    private UserAccount employer;
    @Column(name = "employer_id", nullable = false)
    private String employerId;

    // Field defaults apply to objects built with the no-args constructor; the all-args constructor
    // can still pass null, which onCreate replaces.
    @Column(name = "quantite", nullable = false)
    private Double quantite = 0.0;
    @Column(name = "numero_de_lot", nullable = false)
    private String numeroDeLot = "";

    @Column(name = "historique_approv_id")
    private String historiqueApprovId;

    @Column(name = "reference", nullable = false)
    private String reference = "";

    @Column(name = "motif", nullable = false, columnDefinition = "TEXT")
    private String motif = "";

    @Column(name = "prix_achat")
    private Double prixAchat = 0.0;
    @Column(name = "prix_vente")
    private Double prixVente = 0.0;

    @Column(name = "marge_produit")
    private Double margeProduit = 0.0;

    // Stored by constant name (EnumType.STRING), so renaming an enum constant leaves existing rows
    // unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "mouvement_raison_type", nullable = false)
    private MouvementStockRaisonType mouvementRaisonType;

    @Enumerated(EnumType.STRING)
    @Column(name = "mouvement_type", nullable = false)
    private MouvementStockType mouvementType;
    @Enumerated(EnumType.STRING)
    @Column(name = "equipement_type", nullable = false)
    private EquipementType equipementType;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    // Normally set by onCreate; during a migration import, whatever the caller put here is kept
    // and must be non-null.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;
    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate () {
        // Only null or empty ids are replaced, so an imported or client-generated id survives
        // insertion.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // A backdate takes priority over a migration import. When neither flag is active, both
        // timestamps come from two separate now() calls.
        if (BackdateContext.isActive()) {
            this.createAt = BackdateContext.getDate();
            this.updateAt = BackdateContext.getDate();
        } else if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // A null becomes "" while an empty string stays as it is, so this and the text checks
        // below only change null values to satisfy the non-null columns.
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }
        // Numeric nulls fall back to zero, for example a movement saved with prixVente = null
        // stores 0.0.
        if (this.quantite == null) {
            this.quantite = 0.0;
        }

        if (this.numeroDeLot == null || this.numeroDeLot.isEmpty()) {
            this.numeroDeLot = "";
        }
        if (this.reference == null || this.reference.isEmpty()) {
            this.reference = "";
        }
        if (this.motif == null || this.motif.isEmpty()) {
            this.motif = "";
        }

        if (this.prixAchat == null) {
            this.prixAchat = 0.0;
        }
        if (this.prixVente == null) {
            this.prixVente = 0.0;
        }
        if (this.margeProduit == null) {
            this.margeProduit = 0.0;
        }

        // Version counter starts at 0 when not provided.
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
    }
    @PreUpdate
    protected void onUpdate () {
        // Migration imports keep their supplied updateAt; a backdate is not applied on update, so
        // any update outside an import stamps the current time.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
