/*
 * JPA entity for one stock item in the equipement table, also sent as JSON through Jackson, with
 * Lombok generating the constructors and most accessors. Stored columns sit next to @Transient
 * fields such as customPrises, cocktailShots and declinaisons, which are never saved and are only
 * filled when code sets them. Before the first insert, onCreate gives the item an id and a
 * sourceId and swaps nulls for empty strings, zeros, false or empty lists, so the not-null columns
 * get values. Timestamps are set in onCreate and onUpdate only when no migration import is active;
 * otherwise the values the caller set are kept.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.PlatQteMode;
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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ignoring hibernateLazyInitializer and handler keeps Jackson from writing Hibernate proxy
 * internals when a lazily loaded instance is serialized.
 */
@Entity
@Table(name = "equipement")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Equipement implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "devis_id")
    private String devisId;

    @Column(name = "montant_main_oeuvre")
    private Double montantMainOeuvre;

    @Column(name = "api_objet_id", nullable = false)
    private String apiObjetId;

    // Read-only view of the structure_id column: because it is not insertable or updatable,
    // assigning a Structure here never changes the stored key, so code must set structureId
    // instead. @JsonIgnore keeps serialization from touching the lazy proxy.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Structure.class)
    @JoinColumn(insertable = false, updatable = false, name = "structure_id")
    @JsonIgnore
    private Structure structure;

    @Transient
    private List<CustomPrise> customPrises;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    // @JsonIgnore on the field hides it, but the @JsonGetter below still writes it under the name
    // "equipements". Both accessors are written by hand, so Lombok does not generate its own
    // versions for this field.
    @JsonIgnore
    @Transient
    private List<ProduitForfaits> equipements;

    // Serialized as an empty list rather than null
    @JsonGetter("equipements")
    public List<ProduitForfaits> getEquipements() {
        // When the field is null, each call returns a new empty list that is not stored, so items
        // added to that list are lost; use setEquipements to attach a list.
        return this.equipements != null ? this.equipements : new ArrayList<>();
    }

    public void setEquipements(List<ProduitForfaits> equipements) {
        this.equipements = equipements;
    }

    @Transient
    private List<CocktailShot> cocktailShots;

    @Column(name = "fourniseur_id")
    private String fourniseurId;

    @Transient
    private Fourniseur fourniseurUserAccount;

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

    // These initializers only apply through the no-arg constructor. The all-args constructor can
    // leave the field null, and onCreate then sets it back to 0.
    @Column(name = "qte_selectionne", nullable = false)
    private Double qteSelectionne = 0.d;

    @Column(name = "qte_initial")
    private Double qteInitial = 0.d;

    @Column(name = "qte_restante", nullable = false)
    private Double qteRestante = 0.d;

    @Column(name = "qte_alert_stock")
    private Double qteAlertStock = 0.d;

    @Column(name = "nbre_vente")
    private Double nbreVente = 0.d;

    @Column(name = "nbre_article_vendu")
    private Double nbreArticleVendu = 0.d;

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
    private Double prix = 0.d;

    @Column(name = "prix_promotion")
    private Double prixPromotion = 0.d;

    @Column(name = "costum_prix")
    private Double costumPrix;

    @Column(name = "remise_prix")
    private Double remisePrix;

    @Column(name = "debut_promotion")
    private OffsetDateTime debutPromotion;

    @Column(name = "fin_promotion")
    private OffsetDateTime finPromotion;

    @Column(name = "marge_produit", nullable = false)
    private Double margeProduit = 0.d;

    @Column(name = "available_on_web")
    private Boolean availableOnWeb = false;

    @Column(name = "nombre_livree")
    private Double nombreLivree;

    @Column(name = "priority")
    private Integer priority = 0;

    @Column(name = "url_media")
    private String urlMedia = "";

    @Enumerated(EnumType.STRING)
    @Column(name = "equipement_type", nullable = false)
    private EquipementType equipementType = EquipementType.PRODUIT;

    @Column(name = "service_range_type")
    private String serviceRangeType = "";

    // Stored as a PostgreSQL-style text array. onCreate turns a null value into an empty list, so
    // a new row never has null here.
    @Column(name = "departement_list", columnDefinition = "TEXT[]")
    private List<String> departementList;

    @Enumerated(EnumType.STRING)
    @Column(name = "plat_qte_mode")
    private PlatQteMode platQteMode;

    @Column(name = "allergie_ids", columnDefinition = "TEXT[]")
    private List<String> allergieIds;

    // Raw JSON text that this class never parses. onCreate stores "[]" when it is null.
    @Column(name = "plat_accompagnements_json", columnDefinition = "TEXT")
    private String platAccompagnementsJson;

    // The columnDefinition gives a generated schema a database-side default of false, and the
    // field initializer gives the same default in Java.
    @Column(name = "plat_accompagnements_actif", nullable = false, columnDefinition = "boolean not null default false")
    private Boolean platAccompagnementsActif = false;

    @Column(name = "plat_accompagnement_min")
    private Integer platAccompagnementMin;

    @Column(name = "plat_accompagnement_max")
    private Integer platAccompagnementMax;

    @Column(name = "plat_supplement_ids", columnDefinition = "TEXT[]")
    private List<String> platSupplementIds;

    @Column(name = "plat_supplements_actif", nullable = false, columnDefinition = "boolean not null default false")
    private Boolean platSupplementsActif = false;

    @Column(name = "plat_preferences_actif", nullable = false, columnDefinition = "boolean not null default false")
    private Boolean platPreferencesActif = false;

    @Column(name = "accompagnement_est_supplement", nullable = false, columnDefinition = "boolean not null default false")
    private Boolean accompagnementEstSupplement = false;

    @Column(name = "boisson_volume_litres")
    private Double boissonVolumeLitres;

    @Column(name = "boisson_shots_json", columnDefinition = "TEXT")
    private String boissonShotsJson;

    @Column(name = "caracteristique_list", columnDefinition = "TEXT[]")
    private List<String> caracteristiqueList;

    @Column(name = "alert_peremption")
    private Integer alertPeremption = 0;

    @Column(name = "perime_at")
    private OffsetDateTime perimeAt;

    @Transient
    private String noteProduit;

    @Transient
    private String parentFactureEquipementId;

    @Transient
    private List<EquipementDeclinaison> declinaisons;

    @Transient
    private String declinaisonId;

    @Transient
    private String declinaisonLibelle;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @Column(name = "deleted_by")
    private String deletedBy;

    // Read-only relation over the same deleted_by column as deletedBy. Writes go through the
    // deletedBy string.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = UserAccount.class)
    @JoinColumn(insertable = false, updatable = false, name = "deleted_by")
    private UserAccount deletedByUser;

    // Runs once before the first insert. The defaults below cover values that callers or the
    // all-args constructor left null.
    @PrePersist
    protected void onCreate() {
        // While a migration import is active, createAt and updateAt stay as the importer set them.
        // Both columns are not null, so the importer must set them.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Only a null or empty id is replaced. An id the caller supplied is kept.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        if (sourceId == null || sourceId.isEmpty()) {
            // By this point id is always set, so an item with neither value gets one UUID for
            // both, for example id "a1…" and sourceId "a1…".
            sourceId = id != null ? id : UUID.randomUUID().toString();
        }
        // For these ids, both null and empty become "", so the stored value is never null.
        if (categoryId == null || categoryId.isEmpty()) {
            categoryId = "";
        }
        if (uniteId == null || uniteId.isEmpty()) {
            uniteId = "";
        }
        if (garantyId == null || garantyId.isEmpty()) {
            garantyId = "";
        }
        // For the remaining strings, only null is replaced. An empty string the caller set is
        // already the default.
        if (trockName == null) {
            trockName = "";
        }
        if (subCategory == null) {
            subCategory = "";
        }
        if (codeBar == null) {
            codeBar = "";
        }
        if (codeNPIU == null) {
            codeNPIU = "";
        }
        if (numeroDeLot == null) {
            numeroDeLot = "";
        }
        if (description == null) {
            description = "";
        }
        if (codeProduit == null) {
            codeProduit = "";
        }
        if (category == null) {
            category = "";
        }
        if (garanty == null) {
            garanty = "";
        }
        if (unite == null) {
            unite = "";
        }
        if (urlMedia == null) {
            urlMedia = "";
        }
        if (serviceRangeType == null) {
            serviceRangeType = "";
        }
        // Numeric counters and prices default to 0 so the not-null quantity, price and margin
        // columns have values and later arithmetic on them does not meet a null.
        if (qteSelectionne == null) {
            qteSelectionne = 0.d;
        }
        if (qteInitial == null) {
            qteInitial = 0.d;
        }
        if (qteRestante == null) {
            qteRestante = 0.d;
        }
        if (qteAlertStock == null) {
            qteAlertStock = 0.d;
        }
        if (nbreVente == null) {
            nbreVente = 0.d;
        }
        if (nbreArticleVendu == null) {
            nbreArticleVendu = 0.d;
        }
        if (prix == null) {
            prix = 0.d;
        }
        if (prixPromotion == null) {
            prixPromotion = 0.d;
        }
        if (margeProduit == null) {
            margeProduit = 0.d;
        }
        if (priority == null) {
            priority = 0;
        }
        if (alertPeremption == null) {
            alertPeremption = 0;
        }
        if (availableOnWeb == null) {
            availableOnWeb = false;
        }
        if (equipementType == null) {
            equipementType = EquipementType.PRODUIT;
        }
        // Each null list becomes a new mutable ArrayList.
        if (departementList == null) {
            departementList = new ArrayList<>();
        }
        if (allergieIds == null) {
            allergieIds = new ArrayList<>();
        }
        if (platSupplementIds == null) {
            platSupplementIds = new ArrayList<>();
        }
        // Empty JSON arrays, so readers of these columns get valid JSON even when nothing was
        // configured.
        if (platAccompagnementsJson == null) {
            platAccompagnementsJson = "[]";
        }
        if (platAccompagnementsActif == null) {
            platAccompagnementsActif = false;
        }
        if (platSupplementsActif == null) {
            platSupplementsActif = false;
        }
        if (platPreferencesActif == null) {
            platPreferencesActif = false;
        }
        if (accompagnementEstSupplement == null) {
            accompagnementEstSupplement = false;
        }
        if (boissonShotsJson == null) {
            boissonShotsJson = "[]";
        }
        // This check must come after equipementType is defaulted. A PLAT with no mode gets DEFINI,
        // while an item whose type was null becomes PRODUIT and keeps a null platQteMode.
        if (platQteMode == null && equipementType == EquipementType.PLAT) {
            platQteMode = PlatQteMode.DEFINI;
        }
        if (caracteristiqueList == null) {
            caracteristiqueList = new ArrayList<>();
        }
    }

    // Runs before each update. createAt is never touched here, and during a migration import
    // updateAt is also left as the caller set it.
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
