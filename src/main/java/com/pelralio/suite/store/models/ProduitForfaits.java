/*
 * JPA entity for one row of produit_forfaits, tying an equipement to a forfait with quantities,
 * prices and descriptive fields. Lombok generates the accessors, equals/hashCode and both
 * constructors. The persist and update callbacks assign the id and timestamps and replace nulls
 * with defaults, except that timestamps supplied by a migration import are kept.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.EquipementType;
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static com.pelralio.suite.store.models.enums.EquipementType.PRODUIT;

/**
 * Ignoring hibernateLazyInitializer and handler lets a lazy proxy of this entity be serialized to
 * JSON without those proxy internals.
 */
@Entity
@Table(name = "produit_forfaits")
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
@Data
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"})
public class ProduitForfaits implements Syncable<String>{

    @Id
    String id;

    @Column(name = "api_objet_id"  )
    String apiObjetId;

    // This relation is read-only because its join column is neither insertable nor updatable. The
    // foreign key is written only through equipementId.
    @ManyToOne(fetch = FetchType.LAZY , targetEntity = Equipement.class)
    @JoinColumn(name = "equipement_id", insertable = false, updatable = false )
    @JsonIgnore
    Equipement equipement;

    @Column(name = "equipement_id" , nullable = false)
    String equipementId;

    @Column(name ="structure_id")
    String structureId;

    @Column(name = "forfait_id" , nullable = false)
    String forfaitId;

    // These initializers cover the no-arg constructor only. The all-args constructor can still
    // pass null, so onCreate applies the same defaults again.
    @Column(name = "qte_selectionne" )
    Double qteSelectionne = 0.0;

    @Column(name = "qte_alert_stock" )
    Double qteAlertStock = 0.0;

    @Column(name = "name"  )
    String name;

    @Column(name = "code_bar"  )
    String codeBar;

    @Column(name = "code_n_p_i_u"  )
    String codeNPIU;

    @Column(name = "description" , columnDefinition = "TEXT")
    String description;

    @Column(name = "category"  )
    String category;

    @Column(name = "unite"  )
    String unite;

    @Column(name = "prix"  )
    Double prix = 0.0;

    @Column(name = "costum_prix"  )
    Double costumPrix = 0.0;

    @Column(name = "url_media" )
    String urlMedia;

    @Column(name = "nombre_livree"  )
    Double nombreLivree = 0.0;

    @Enumerated(EnumType.STRING)
    @Column(name = "equipement_type"  )
    EquipementType equipementType = PRODUIT;

    // This field has no initializer and becomes 0 only when the entity is first persisted.
    @Column(name = "suite_data_version") Integer suiteDataVersion;

    // While a migration import is active, onCreate leaves createAt and updateAt untouched, so the
    // caller must set both because the columns are non-null.
    @Column(name = "create_at" , nullable = false)
    OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    OffsetDateTime updateAt;

    // Neither callback sets deleteAt, so it stays null until code elsewhere assigns it.
    @Column(name="delete_at")
    OffsetDateTime deleteAt ;

    @PrePersist
    protected void onCreate() {
        // A caller-supplied non-empty id is kept. Only a null or empty id gets a random UUID
        // string.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // During a migration import the imported timestamps are kept
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }

        // Null strings become empty strings and null numbers become 0 so the inserted row has no
        // nulls in these columns.
        if (apiObjetId == null || apiObjetId.isEmpty()) apiObjetId = "";
        if(name == null) name = "";
        if (codeBar == null) codeBar = "";
        if (codeNPIU == null) codeNPIU = "" ;
        if (description == null) description = "";
        if (category == null) category = "" ;
        if (unite == null) unite = "" ;
        if (urlMedia == null) urlMedia = "" ;
        if(qteSelectionne == null) qteSelectionne = 0.0 ;
        if(qteAlertStock == null) qteAlertStock = 0.0 ;
        if(prix == null) prix = 0.0 ;
        if(costumPrix == null) costumPrix = 0.0 ;
        if(nombreLivree == null) nombreLivree = 0.0 ;
        if(equipementType == null) equipementType = PRODUIT ;
        if(suiteDataVersion == null) suiteDataVersion = 0 ;
    }

    @PreUpdate
    protected void onUpdate() {
        // Any update made during a migration import keeps the imported updateAt value.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
    
}
