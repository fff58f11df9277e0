/*
 * Maps one row of the pannier_equipement table: an entry linking a pannier to an equipement, with
 * its own copy of product data (prices, stock counts, promotion window, notes), a selected
 * quantity and timestamps. Lombok generates the accessors and both constructors, and Jackson skips
 * the Hibernate proxy properties when serializing. JPA lifecycle callbacks fill in the id, the
 * timestamps and several defaults just before insert, and refresh updateAt before each update,
 * except while MigrationImportContext reports an active import.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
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
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "pannier_equipement")
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PannierEquipement implements Syncable<String> {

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

    // Stored as one TEXT column through StringListConverter, and read from JSON through
    // LenientStringListDeserializer rather than Jackson's default list handling.
    @Column(name = "note_produit", columnDefinition = "TEXT")
    @Convert(converter = StringListConverter.class)
    @JsonDeserialize(using = LenientStringListDeserializer.class)
    private List<String> noteProduit;

    // These field defaults apply only when the no-args constructor is used, as JPA and Jackson do;
    // the all-args constructor replaces them with whatever is passed, null included.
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

    @Column(name = "nombre_livree")
    private Double nombreLivree;

    @Column(name = "priority")
    private Integer priority = 0;

    @Column(name = "url_media")
    private String urlMedia = "";

    @Column(name = "service_range_type")
    private String serviceRangeType = "";

    // Declared as a database text array. Unlike noteProduit, no converter is attached, so the
    // mapping depends on the persistence provider.
    @Column(name = "departement_list", columnDefinition = "TEXT[]")
    private List<String> departementList;

    @Column(name = "alert_peremption")
    private Integer alertPeremption = 0;

    @Column(name = "perime_at")
    private OffsetDateTime perimeAt;

    // pannierId and equipementId are the writable foreign-key columns. The equipement and pannier
    // associations reuse the same columns read-only, so to change a link, set these strings and
    // not the related objects.
    @Column(name = "pannier_id")
    private String pannierId;

    @Column(name = "equipement_id")
    private String equipementId;

    @Column(name = "declinaison_id")
    private String declinaisonId;

    @Column(name = "qte_selectionne")
    private Double qteSelectionne;

    @Enumerated(EnumType.STRING)
    @Column(name = "equipement_type")
    private EquipementType equipementType;

    // Lazy, so the Equipement is loaded only when first accessed, which needs an open persistence
    // session.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Equipement.class)
    @JoinColumn(insertable = false, updatable = false, name = "equipement_id")
    private Equipement equipement;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Pannier.class)
    @JoinColumn(insertable = false, updatable = false, name = "pannier_id")
    private Pannier pannier;

    // Set to 0 on first insert when absent; nothing in this class increments it.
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
        // An empty id is replaced as well, so "" is never stored as a key.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // While an import is active, createAt and updateAt keep whatever values were already set.
        // Both columns are non-null, so the importer must supply them.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // A missing link is stored as an empty string, never NULL; the same applies to
        // equipementId below.
        if (this.pannierId == null || this.pannierId.isEmpty()) {
            this.pannierId = "";
        }
        if (this.equipementId == null || this.equipementId.isEmpty()) {
            this.equipementId = "";
        }
        if (this.qteSelectionne == null) {
            this.qteSelectionne = 0.0;
        }
        // Stored as the enum constant's name because of EnumType.STRING, so renaming a constant
        // breaks existing rows.
        if (this.equipementType == null) {
            this.equipementType = EquipementType.PRODUIT;
        }
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
    }

    // Only updateAt is refreshed here; the defaults from onCreate are not applied again, so a
    // field set to null after insert stays null on update.
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
