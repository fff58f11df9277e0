/*
 * Maps one row of payment_fournisseur_equipements as a JPA entity holding supplier, equipment and
 * employer ids, prices, lot number, quantity change and due date. JPA lifecycle callbacks fill in
 * data before writes: onCreate assigns an id, stamps timestamps and replaces missing strings and
 * numbers with empty or zero values, while onUpdate refreshes updateAt. Both skip the timestamps
 * while MigrationImportContext reports an active import, so imported rows keep their own dates.
 * getId and getUpdateAt satisfy Syncable.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.TypePayment;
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

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Lombok generates getters, setters, equals and hashCode over every field except the lazy
 * equipement association, which is also left out of toString.
 */
@Data
@Entity
@NoArgsConstructor @AllArgsConstructor
@Table(name = "payment_fournisseur_equipements")
public class PaymentFournisseurEquipements implements Syncable<String>{
    @Id 
    private String id;
    
    @Column(name = "payment_fournisseur_id")
    private String paymentFournisseurId;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    /**
     * Read-only view of the equipement_id column: insertable and updatable are false, so the link
     * is written only through equipementId below, and this object is loaded lazily on first
     * access.
     */
    @ManyToOne( fetch = FetchType.LAZY, targetEntity = Equipement.class  )
    @JoinColumn( insertable = false, updatable = false, name = "equipement_id" )
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Equipement equipement;

    @Column(name = "equipement_id")
    private String equipementId;

    @Column( name = "employer_id" )
    private String employerId;

    
    @Column(name = "fourniseur_id")
    private String fourniseurId;

    @Column(name = "prix_achat")
    private Double prixAchat;

    @Column(name = "prix_vente")
    private Double prixVente;
    
    @Column(name = "numero_de_lot")
    private String numeroDeLot;
    
    @Column(name = "montant_a_paye")
    private Double montantAPaye;

    @Column(name = "reste_a_paye")
    private Double resteApaye;

    @Enumerated(EnumType.STRING)
    @Column(name = "type_payment")
    private TypePayment typePayment;

    @Column(name = "date_echeance")
    private OffsetDateTime dateEcheance;

    @Column(name = "quantity_modifier")
    private Double quantityModifier;

    @Column(name = "quantite_precedente")
    private Double quantitePrecedente;

    @Column(name = "motif", columnDefinition = "TEXT")
    private String motif;

    @Column(name = "perime_at")
    private OffsetDateTime perimeAt;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false )
    private OffsetDateTime createAt;   

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;  

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;  

    @PrePersist
    protected void onCreate() {

        if (id == null || id.isEmpty()) {
            // A caller-supplied id is kept, so copied rows keep their key; only a null or empty id
            // gets a random UUID.
            id = UUID.randomUUID().toString();
        }

        // During a migration import the timestamps are left as the caller set them, so the caller
        // must fill both, because both columns are declared non-null.
        if( !MigrationImportContext.isActive() ){
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }

        // Defaults: nullable text becomes empty and these numbers become zero, so new rows hold no
        // nulls in these columns; montantAPaye, resteApaye, typePayment, dateEcheance, perimeAt
        // and deleteAt get no default and may stay null.
        if( apiObjetId == null || apiObjetId.isEmpty() ) apiObjetId = "";
        if( structureId == null || structureId.isEmpty() ) structureId = "";
        if( equipementId == null || equipementId.isEmpty() ) equipementId = "";
        if( employerId == null || employerId.isEmpty() ) employerId = "";
        if( fourniseurId == null || fourniseurId.isEmpty() ) fourniseurId = "";
        if( prixAchat == null ) prixAchat = 0D;
        if( prixVente == null ) prixVente = 0D;
        if( numeroDeLot == null ) numeroDeLot = "";

        if( quantityModifier == null ) quantityModifier = 0D;
        if( quantitePrecedente == null ) quantitePrecedente = 0D;
        if( motif == null ) motif = "";
        if( suiteDataVersion == null ) suiteDataVersion = 0;
        
    }

    @PreUpdate
    protected void onUpdate() {
        // Same import guard as onCreate; outside imports each update moves updateAt forward, which
        // Syncable reads through getUpdateAt.
        if( !MigrationImportContext.isActive() ){
            updateAt = OffsetDateTime.now();
        }
    }


    @Override
    public String getId() {
        return id;
    }

    @Override
    public OffsetDateTime getUpdateAt() {
        return updateAt;
    }
    
}
