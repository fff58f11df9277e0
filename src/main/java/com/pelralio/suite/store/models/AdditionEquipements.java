/*
 * JPA entity for the addition_equipement table that stores stock quantities, prices, a promotion
 * window, expiry data and a link to an equipement for a row tied to an addition. Lombok generates
 * the accessors and both constructors. Before an insert, onCreate fills in a missing id, sets
 * timestamps and replaces nulls with defaults. Before an update, onUpdate refreshes only the
 * update time. Both callbacks leave timestamps alone while MigrationImportContext reports an
 * active import, so imported values are kept.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.pelralio.suite.store.config.LenientStringListDeserializer;
import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.models.enums.EquipementType;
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
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "addition_equipement")
public class AdditionEquipements implements Syncable<String> {

    /**
     * Callers may supply their own id. If it is null or empty at persist time, onCreate assigns a
     * random UUID string.
     */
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

    /**
     * onCreate gives no default here, so callers must set sourceId before persisting.
     */
    @Column(name = "source_id", nullable = false)
    private String sourceId;

    /**
     * Like sourceId, name gets no default in onCreate and must be set by the caller.
     */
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
     * Field initializers only cover objects built with the no-arg constructor. Setters, the
     * all-args constructor or deserialization can still leave nulls, which onCreate turns back
     * into 0.0 at insert.
     */
    @Column(name = "qte_initial")
    private Double qteInitial = 0.0;

    @Column(name = "qte_restante", nullable = false)
    private Double qteRestante = 0.0;

    @Column(name = "qte_alert_stock")
    private Double qteAlertStock = 0.0;

    @Column(name = "nbre_vente")
    private Double nbreVente = 0.0;

    @Column(name = "nbre_article_vendu")
    private Double nbreArticleVendu = 0.0;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description = "";

    @Column(name = "category")
    private String category = "";

    @Column(name = "garanty")
    private String garanty = "";

    @Column(name = "unite")
    private String unite = "";

    @Column(name = "prix", nullable = false)
    private Double prix = 0.0;

    @Column(name = "prix_promotion")
    private Double prixPromotion = 0.0;

    /**
     * costumPrix and remisePrix have no initializer and onCreate does not fill them, so they can
     * be stored as null.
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
    private Double margeProduit = 0.0;

    @Column(name = "available_on_web")
    private Boolean availableOnWeb = false;

    /**
     * nombreLivree starts as null on new objects but becomes 0.0 in onCreate if nothing set it.
     */
    @Column(name = "nombre_livree")
    private Double nombreLivree;

    @Column(name = "priority")
    private Integer priority = 0;

    @Column(name = "url_media")
    private String urlMedia = "";

    @Column(name = "service_range_type")
    private String serviceRangeType = "";

    /**
     * This is mapped to an array column with no converter. onCreate swaps a null list for an empty
     * ArrayList before insert.
     */
    @Column(name = "departement_list", columnDefinition = "TEXT[]")
    private List<String> departementList;

    @Column(name = "alert_peremption")
    private Integer alertPeremption = 0;

    @Column(name = "perime_at")
    private OffsetDateTime perimeAt;

    @Column(name = "addition_id")
    private String additionId;

    @Column(name = "equipement_id")
    private String equipementId;

    @Column(name = "qte_selectionne")
    private Double qteSelectionne;

    /**
     * The list is stored in a single TEXT column through StringListConverter. JSON input is read
     * with LenientStringListDeserializer.
     */
    @Column(name = "note_produit", columnDefinition = "TEXT")
    @Convert(converter = StringListConverter.class)
    @JsonDeserialize(using = LenientStringListDeserializer.class)
    private List<String> noteProduit;

    @Enumerated(EnumType.STRING)
    @Column(name = "equipement_type")
    private EquipementType equipementType;

    /**
     * The join column is neither inserted nor updated through this association. The stored
     * equipement_id comes only from equipementId, and setting this field does not change it.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Equipement.class)
    @JoinColumn(insertable = false, updatable = false, name = "equipement_id")
    private Equipement equipement;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * The entity sets createAt and updateAt only outside a migration import. During an import the
     * caller must provide both.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // now() is called twice, so createAt and updateAt can differ by a tiny amount on insert.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // A null additionId becomes an empty string, so the column never holds null at insert.
        // equipementId gets the same treatment below.
        if (this.additionId == null || this.additionId.isEmpty()) {
            this.additionId = "";
        }
        if (this.equipementId == null || this.equipementId.isEmpty()) {
            this.equipementId = "";
        }
        if (this.qteSelectionne == null) {
            this.qteSelectionne = 0.0;
        }
        // A missing type defaults to PRODUIT.
        if (this.equipementType == null) {
            this.equipementType = EquipementType.PRODUIT;
        }
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
        if (this.qteInitial == null) {
            this.qteInitial = 0.0;
        }
        if (this.qteRestante == null) {
            this.qteRestante = 0.0;
        }
        if (this.qteAlertStock == null) {
            this.qteAlertStock = 0.0;
        }
        if (this.nbreVente == null) {
            this.nbreVente = 0.0;
        }
        if (this.nbreArticleVendu == null) {
            this.nbreArticleVendu = 0.0;
        }
        if (this.prix == null) {
            this.prix = 0.0;
        }
        if (this.margeProduit == null) {
            this.margeProduit = 0.0;
        }
        if (this.availableOnWeb == null) {
            this.availableOnWeb = false;
        }
        if (this.nombreLivree == null) {
            this.nombreLivree = 0.0;
        }
        if (this.priority == null) {
            this.priority = 0;
        }
        if (this.departementList == null) {
            this.departementList = new ArrayList<>();
        }
    }

    /**
     * Only updateAt is touched here. Defaults are not reapplied, so a field set to null after the
     * first insert is written as null.
     */
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }

}
