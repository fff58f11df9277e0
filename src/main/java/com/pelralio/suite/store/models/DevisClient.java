/*
 * Persists a client quote ("devis") as a JPA entity in table devis_client, with its amounts,
 * statuses, linked party ids and audit timestamps. Before an insert, onCreate fills in the id, the
 * timestamps and non-null defaults; before an update, onUpdate refreshes updateAt. Both callbacks
 * check MigrationImportContext, so imported rows can keep timestamps they already carry. Links to
 * other records are stored as plain id columns, with read-only lazy associations mapped onto the
 * same columns for navigation.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.DevisStatus;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Equality is based on the id only and the hash code is constant for the class; toString leaves out
 * the lazy associations, so calling these methods does not load them.
 */
@Entity
@Table(name = "devis_client")
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class DevisClient implements Syncable<String> {
    // A String key: onCreate generates a random UUID only when the id is null or empty, so a
    // caller-supplied id is kept.
    @Id
    String id;
    @Column(name = "api_objet_id")
    String apiObjetId;

    @Column(name = "structure_id")
    String structureId;

    @Column(name = "reference", unique = true)
    String reference;

    @Column(name = "no_facture")
    String noFacture;

    @Column(name = "code_promo")
    String codePromo;

    @Column(name = "recette_description", columnDefinition = "TEXT")
    String recetteDescription;

    @Column(name = "tache_id")
    String tacheId;
    @Column(name = "label")
    String label;

    // This field is what writes client_id; the client association below maps the same column with
    // insertable and updatable false, so assigning a Client object alone does not change the
    // stored link.
    @Column(name = "client_id")
    String clientId;

    // Loaded on first access; the class-level JsonIgnoreProperties drops the proxy's
    // hibernateLazyInitializer and handler when an unloaded proxy is serialised.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Client.class)
    @JoinColumn(insertable = false, updatable = false, name = "client_id")
    @ToString.Exclude
    private Client client;

    // Read-only view of vendeur_id: to change the seller, set vendeurId.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = UserAccount.class)
    @JoinColumn(insertable = false, updatable = false, name = "vendeur_id")
    @ToString.Exclude
    private UserAccount vendeur;

    @Column(name = "vendeur_id")
    String vendeurId;
    @Column(name = "prestataire_id")
    String prestataireId;
    @Column(name = "depositaire_id")
    String depositaireId;
    @Column(name = "space_id")
    String spaceId;
    // Each Double amount in this block is set to 0.0 by onCreate when null, so a newly inserted
    // row never stores null here; updates do not re-apply these defaults.
    @Column(name = "montant_total")

    Double montantTotal;
    @Column(name = "montant_total_ht")

    Double montantTotalHt;
    @Column(name = "reste_apayer")
    Double resteApayer;
    @Column(name = "montant_main_oeuvre")
    Double montantMainOeuvre;
    @Column(name = "montant_marge_materiel")
    Double montantMargeMateriel;

    @Column(name = "montant_recu")
    Double montantRecu;
    @Column(name = "montant_remis")
    Double montantRemis;
    @Column(name = "remise")
    Double remise;
    @Column(name = "en_attente")
    Boolean enAttente;
    @Column(name = "not_printed")
    Boolean notPrinted;

    // Stored as the enum constant's name, so renaming a DevisStatus or DeliveryStatus constant
    // makes existing rows unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "devis_status")
    DevisStatus devisStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "delivery_status")
    DeliveryStatus deliveryStatus;

    @Column(name = "date_de_livraison")

    OffsetDateTime dateDeLivraison;
    @Column(name = "suite_data_version")
    Integer suiteDataVersion;

    // The not-null constraint holds on insert because onCreate sets createAt whenever it is null,
    // and outside an import it always overwrites it.
    @Column(name = "create_at", nullable = false)
    OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    OffsetDateTime updateAt;

    @Column(name = "delete_at")
    OffsetDateTime deleteAt;

    @Column(name = "deleted_by")
    String deletedBy;

    // Read-only association on deleted_by; the persisted value is the deletedBy string above.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = UserAccount.class)
    @JoinColumn(insertable = false, updatable = false, name = "deleted_by")
    @ToString.Exclude
    private UserAccount deletedByUser;

    // Transient fields are neither stored nor loaded by JPA, so they are null on a freshly loaded
    // entity until code sets them.
    @Transient
    private List<Equipement> equipements;

    @Transient
    private UserAccount depositaire;

    @Transient
    private List<DocumentLiee> documentLiee;

    @Column(name = "delete_motif_description", columnDefinition = "TEXT")
    String deleteMotifDescription;

    // The list is stored as a single TEXT value, converted both ways by StringListConverter.
    @Column(name = "note_client", columnDefinition = "TEXT")
    @Convert(converter = StringListConverter.class)
    List<String> noteClient;

    @PrePersist
    protected void onCreate() {
        // An empty string counts as missing, so "" is replaced by a new UUID just as null is.
        if (id == null || id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // createAt and updateAt are stamped with the current time, except that during a migration
        // import timestamps already set on the entity are kept.
        if (!MigrationImportContext.isActive() || this.createAt == null) {
            this.createAt = OffsetDateTime.now();
        }
        if (!MigrationImportContext.isActive() || this.updateAt == null) {
            this.updateAt = OffsetDateTime.now();
        }

        // Initialiser les champs texte non-null
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            // For these id-like fields, null and empty both end up as "", so the stored value is
            // never null.
            this.apiObjetId = "";
        }
        if (this.structureId == null || this.structureId.isEmpty()) {
            this.structureId = "";
        }
        // Unlike the id fields, reference is left null when not given: the column is unique,
        // and several rows may hold null there but not the same empty string.
        if (this.noFacture == null) {
            // Only null is checked here; an empty string would be kept as is, which gives the same
            // stored result.
            this.noFacture = "";
        }
        if (this.codePromo == null) {
            this.codePromo = "";
        }
        if (this.recetteDescription == null) {
            this.recetteDescription = "";
        }
        if (this.tacheId == null || this.tacheId.isEmpty()) {
            this.tacheId = "";
        }
        if (this.clientId == null || this.clientId.isEmpty()) {
            this.clientId = "";
        }
        if (this.vendeurId == null || this.vendeurId.isEmpty()) {
            this.vendeurId = "";
        }
        if (this.prestataireId == null || this.prestataireId.isEmpty()) {
            this.prestataireId = "";
        }
        if (this.depositaireId == null || this.depositaireId.isEmpty()) {
            this.depositaireId = "";
        }
        if (this.spaceId == null || this.spaceId.isEmpty()) {
            this.spaceId = "";
        }

        // Initialiser les champs numériques avec 0.0
        if (this.montantTotal == null) {
            this.montantTotal = 0.0;
        }
        if (this.montantTotalHt == null) {
            this.montantTotalHt = 0.0;
        }
        if (this.resteApayer == null) {
            this.resteApayer = 0.0;
        }
        if (this.montantMainOeuvre == null) {
            this.montantMainOeuvre = 0.0;
        }
        if (this.montantMargeMateriel == null) {
            this.montantMargeMateriel = 0.0;
        }
        if (this.montantRecu == null) {
            this.montantRecu = 0.0;
        }
        if (this.montantRemis == null) {
            this.montantRemis = 0.0;
        }
        if (this.remise == null) {
            this.remise = 0.0;
        }

        // Initialiser les champs booléens avec false
        if (this.enAttente == null) {
            // Booleans default to false, so a new quote is stored as not waiting and not flagged
            // as unprinted unless the caller says otherwise.
            this.enAttente = false;
        }
        if (this.notPrinted == null) {
            this.notPrinted = false;
        }

        // Initialiser suiteDataVersion avec 0
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Outside an import every update stamps the current time. During an import, whatever
        // updateAt the caller set is written unchanged. createAt is never touched on update.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DevisClient)) {
            return false;
        }
        DevisClient other = (DevisClient) o;
        // An entity with a null id equals only itself, so two unsaved instances are never equal
        // even if all their other fields match.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Because this value does not depend on id, an instance placed in a HashSet before
        // persist, while id is still null, is still found after onCreate assigns its UUID. The
        // cost is that every DevisClient falls into the same hash bucket.
        return DevisClient.class.hashCode();
    }

}
