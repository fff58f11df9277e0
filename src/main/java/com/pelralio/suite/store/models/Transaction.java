/*
 * JPA entity for one stored transaction row; it links a structure, a sender, an optional
 * prestataire, an invoice and a payment. Before insert, onCreate assigns an id, picks the
 * timestamps, and replaces missing fields with defaults. Before each update, onUpdate cleans
 * prestataireId and refreshes updateAt. Each association is a read-only lazy view beside a plain
 * id column that is the one actually written. Equality rests on id alone.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.PayementType;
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The lazy associations are left out of toString so that printing an entity does not load them;
 * the JSON annotation skips Hibernate's proxy properties.
 */
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@ToString(exclude = {"structure", "sender", "prestataire"})
@Entity
@Table(name = "transaction")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})

public class Transaction implements Syncable<String> {

    @Id
    private String id;

    @Column( name = "api_objet_id")
    private String apiObjetId;


    @Column(name = "comment", columnDefinition = "TEXT")
    private String comment;

    @Column(name = "sender_name")
    private String senderName;

    @Column(name = "receiver_name")
    private String receiverName;

    // This mapping neither inserts nor updates, so structureId below is the only way to set
    // structure_id; the object is loaded lazily and never sent in JSON.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Structure.class)
    @JoinColumn(insertable = false, updatable = false, name = "structure_id")
    @JsonIgnore
    private Structure structure;
    @Column(name = "structure_id", nullable = false)
    private String structureId;


    @Column(name = "facture_id")
    private String factureId;

    @Column(name = "paiement_fournisseur_id")
    private String paiementFournisseurId;

    @Enumerated(EnumType.STRING)
    @Column(name = "facture_status")
    private FactureStatus factureStatus;

    @Column(name = "receiver_id")
    private String receiverId;

    // Read-only, like structure; to change the sender, set senderId, which must not be null.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = UserAccount.class)

    @JoinColumn(insertable = false, updatable = false, name = "sender_id")
    private UserAccount sender;
    @Column(name = "sender_id", nullable = false)
    private String senderId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = UserAccount.class)

    @JoinColumn(insertable = false, updatable = false, name = "prestataire_id")
    private UserAccount prestataire;
    @Column(name = "prestataire_id")
    private String prestataireId;

    @Column(name = "bon_rembourssement_id")
    private String bonRembourssementId;

    @Column(name = "montant")
    private Double montant;

    @Enumerated(EnumType.STRING)
    @Column(name = "payement_type")
    private PayementType payementType;

    @Column(name = "transaction_type")
    private String transactionType;

    // The false initialiser applies only with the no-args constructor; the all-args constructor
    // can pass null, which onCreate turns back into false.
    @Column(name = "is_recouvrement")
    private Boolean isRecouvrement = false;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /**
     * Identifiant du groupe d’encaissement (une valeur vide est enregistrée comme null).
     */
    @Column(name = "encaissement_groupe_id")
    private String encaissementGroupeId;

    // This flag is not stored; when set with a non-null createAt, the insert keeps the createAt
    // the caller supplied.
    @Transient
    private boolean preserveCreateAt = false;

    // Timestamps follow a fixed precedence: an active BackdateContext wins, then an active
    // MigrationImportContext, then preserveCreateAt, else the current time.
    @PrePersist
    protected void onCreate() {
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // Both timestamps get the same back-dated value, so a back-dated row starts out
        // unmodified.
        if (BackdateContext.isActive()) {
            this.createAt = BackdateContext.getDate();
            this.updateAt = BackdateContext.getDate();
        } else if (MigrationImportContext.isActive()) {
            /* Migration / import : les createAt/updateAt fournis sont conservés tels quels */
        } else if (this.preserveCreateAt && this.createAt != null) {
            // Only updateAt is filled here; the caller's createAt is left untouched.
            if (this.updateAt == null) {
                this.updateAt = OffsetDateTime.now();
            }
        } else {
            // Two separate now() calls, so updateAt can come a few nanoseconds after createAt.
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // A blank group id such as "  " is stored as null, as the field's comment states.
        if (this.encaissementGroupeId != null && this.encaissementGroupeId.isBlank()) {
            this.encaissementGroupeId = null;
        }
        // Valeurs par défaut pour éviter la propagation de null
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }
        if (this.comment == null) {
            this.comment = "";
        }
        if (this.senderName == null) {
            this.senderName = "";
        }
        if (this.receiverName == null) {
            this.receiverName = "";
        }

        if (this.factureId == null || this.factureId.isEmpty()) {
            this.factureId = "";
        }
        if (this.receiverId == null || this.receiverId.isEmpty()) {
            this.receiverId = "";
        }
        // Unlike the other ids, prestataireId is set to null rather than "". For example, "" or "
        // NULL " becomes null, since the check trims and ignores case.
        if (this.prestataireId != null
                && (this.prestataireId.isEmpty() || "null".equalsIgnoreCase(this.prestataireId.trim()))) {
            this.prestataireId = null;
        }
        if (this.bonRembourssementId == null || this.bonRembourssementId.isEmpty()) {
            this.bonRembourssementId = "";
        }
        if (this.montant == null) {
            this.montant = 0.0;
        }
        // A transaction with no type counts as a sale ("VENTE").
        if (this.transactionType == null || this.transactionType.isEmpty()) {
            this.transactionType = "VENTE";
        }

        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
        if (this.payementType == null) {
            this.payementType = PayementType.ESPECE;
        }
        if (this.isRecouvrement == null) {
            this.isRecouvrement = false;
        }
        // structureId : pas de valeur par défaut
    }

    // This repeats onCreate's prestataireId cleaning, because a later update can bring back "" or
    // "null". Back-dating is not applied here: only an active migration import keeps updateAt as
    // it is.
    @PreUpdate
    protected void onUpdate() {
        if (this.prestataireId != null
                && (this.prestataireId.isEmpty() || "null".equalsIgnoreCase(this.prestataireId.trim()))) {
            this.prestataireId = null;
        }
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }

    // This field is not stored; Lombok still gives it a getter and a setter.
    @Transient
    Facture facture;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test also accepts Hibernate proxy subclasses, and other.getId() goes
        // through the proxy, which has the id.
        if (!(o instanceof Transaction)) {
            return false;
        }
        Transaction other = (Transaction) o;
        // Two unsaved instances with null ids are never equal, unless they are the same object.
        return this.id != null && this.id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // The hash is the same for every instance, so it stays stable when onCreate assigns an id
        // after the object has been put in a hash set; the cost is that all instances share one
        // bucket.
        return Transaction.class.hashCode();
    }
}
