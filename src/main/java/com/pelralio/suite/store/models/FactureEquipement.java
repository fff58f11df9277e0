/*
 * JPA entity for one row of table facture_equipement: an item line tied to a facture, with stock
 * quantities, prices, a promotion window and audit timestamps. Before an insert, onCreate
 * generates a missing id, sets the timestamps and replaces nulls with defaults. Before an update,
 * onUpdate refreshes updateAt. Both read the thread-independent state of BackdateContext and
 * MigrationImportContext, so that state must be set before the entity is flushed. Equality rests
 * on the id alone, and the hash code is constant so it stays stable when onCreate assigns an id.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.pelralio.suite.store.config.LenientStringListDeserializer;
import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.support.BackdateContext;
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

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "facture_equipement")
public class FactureEquipement implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "fourniseur_id")
    private String fourniseurId;

    @Column(name = "category_id")
    private String categoryId;

    @Column(name = "unite_id")
    private String uniteId;

    @Column(name = "garanty_id")
    private String garantyId;

    @Column(name = "source_id", nullable = false)
    private String sourceId;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "trock_name")
    private String trockName;

    @Column(name = "sub_category")
    private String subCategory;

    @Column(name = "code_bar")
    private String codeBar;

    @Column(name = "code_n_p_i_u")
    private String codeNPIU;

    @Column(name = "numero_de_lot")
    private String numeroDeLot;

    /**
     * The list is stored in one TEXT column through StringListConverter, and incoming JSON is read
     * with LenientStringListDeserializer.
     */
    @Column(name = "note_produit", columnDefinition = "TEXT")
    @Convert(converter = StringListConverter.class)
    @JsonDeserialize(using = LenientStringListDeserializer.class)
    private List<String> noteProduit;

    /**
     * These initializers hold only for the no-arg constructor; the all-args constructor can set
     * nulls, and onCreate resets several of these fields to 0.00 when null.
     */
    @Column(name = "qte_initial")
    private Double qteInitial = 0.00;

    @Column(name = "qte_restante", nullable = false)
    private Double qteRestante = 0.00;

    @Column(name = "qte_alert_stock")
    private Double qteAlertStock = 0.00;

    @Column(name = "nbre_vente")
    private Double nbreVente = 0.00;

    @Column(name = "nbre_article_vendu")
    private Double nbreArticleVendu = 0.00;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description = "";

    @Column(name = "code_produit")
    private String codeProduit = "";

    @Column(name = "category")
    private String category = "";

    @Column(name = "garanty")
    private String garanty = "";

    @Column(name = "unite")
    private String unite = "";

    @Column(name = "prix", nullable = false)
    private Double prix = 0.00;

    @Column(name = "prix_promotion")
    private Double prixPromotion = 0.00;

    /**
     * Neither costumPrix nor remisePrix has an initializer, and onCreate leaves them untouched, so
     * they stay null unless set.
     */
    @Column(name = "costum_prix")
    private Double costumPrix;

    @Column(name = "remise_prix")
    private Double remisePrix;

    @Column(name = "debut_promotion")
    private OffsetDateTime debutPromotion;

    @Column(name = "fin_promotion")
    private OffsetDateTime finPromotion;

    @Column(name = "marge_produit", nullable = false)
    private Double margeProduit = 0.00;

    @Column(name = "tva_vente")
    private Double tvaVente;

    @Column(name = "available_on_web")
    private Boolean availableOnWeb = false;

    @Column(name = "nombre_livree")
    private Double nombreLivree;

    @Column(name = "priority")
    private Integer priority = 0;

    @Column(name = "url_media")
    private String urlMedia = "";

    @Column(name = "service_range_type")
    private String serviceRangeType = "";

    /**
     * Mapped to a TEXT[] array column; onCreate puts an empty list here when it is null.
     */
    @Column(name = "departement_list", columnDefinition = "TEXT[]")
    private List<String> departementList;

    @Column(name = "alert_peremption")
    private Integer alertPeremption = 0;

    @Column(name = "perime_at")
    private OffsetDateTime perimeAt;

    @Column(name = "facture_id")
    private String factureId;

    @Column(name = "parent_facture_equipement_id")
    private String parentFactureEquipementId;

    @Column(name = "equipement_id")
    private String equipementId;

    @Column(name = "declinaison_id")
    private String declinaisonId;

    @Column(name = "qte_selectionne")
    private Double qteSelectionne;

    @Enumerated(EnumType.STRING)
    @Column(name = "equipement_type")
    private EquipementType equipementType;

    /**
     * The association is read-only because both insertable and updatable are false; the
     * equipementId column drives the join. It is excluded from toString so that printing the
     * entity does not touch the lazy association.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Equipement.class)
    @JoinColumn(insertable = false, updatable = false, name = "equipement_id")
    @ToString.Exclude
    private Equipement equipement;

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
        // An id supplied by the caller is kept; a null or empty id is replaced by a random UUID
        // string.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // BackdateContext wins when both contexts are active. With only MigrationImportContext
        // active, createAt and updateAt keep the imported values, which must be non-null for the
        // not-null columns.
        if (BackdateContext.isActive()) {
            this.createAt = BackdateContext.getDate();
            this.updateAt = BackdateContext.getDate();
        } else if (!MigrationImportContext.isActive()) {
            // now() is called twice here, so createAt and updateAt can differ by a few
            // nanoseconds.
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }

        // factureId and equipementId are stored as an empty string, never null, after an insert.
        if (this.factureId == null || this.factureId.isEmpty()) {
            this.factureId = "";
        }

        if (this.equipementId == null || this.equipementId.isEmpty()) {
            this.equipementId = "";
        }

        if (this.qteSelectionne == null) {
            this.qteSelectionne = 0.00;
        }

        // A line without a type is saved as PRODUIT.
        if (this.equipementType == null) {
            this.equipementType = EquipementType.PRODUIT;
        }

        // A new row starts at data version 0 unless one was supplied.
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }

        // Valeurs par défaut pour les champs restés null
        if (this.qteInitial == null) this.qteInitial = 0.00;
        if (this.qteRestante == null) this.qteRestante = 0.00;
        if (this.qteAlertStock == null) this.qteAlertStock = 0.00;
        if (this.nbreVente == null) this.nbreVente = 0.00;
        if (this.nbreArticleVendu == null) this.nbreArticleVendu = 0.00;
        if (this.prix == null) this.prix = 0.00;
        // tvaVente has no field initializer, so this is the only place it gets its 0.00 default.
        if (this.tvaVente == null) this.tvaVente = 0.00;
        if (this.availableOnWeb == null) this.availableOnWeb = false;
        if (this.nombreLivree == null) this.nombreLivree = 0.00;
        if (this.priority == null) this.priority = 0;
        if (this.departementList == null) this.departementList = new ArrayList<>();
    }

    @PreUpdate
    protected void onUpdate() {
        // During a migration import updateAt keeps its imported value. BackdateContext is not
        // consulted on update, so a backdated insert still gets the current time on a later
        // update.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FactureEquipement)) return false;
        FactureEquipement other = (FactureEquipement) o;
        // Two instances with a null or empty id are equal only when they are the same object. For
        // example, two unsaved lines with id null compare unequal even if every other field
        // matches.
        return this.id != null && !this.id.isEmpty() && this.id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Every instance returns the same hash. The hash therefore does not change when onCreate
        // assigns the id, and all instances share one bucket in hashed collections.
        return FactureEquipement.class.hashCode();
    }

}
