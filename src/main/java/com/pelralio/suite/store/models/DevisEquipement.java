/*
 * JPA entity for one row of the devis_equipement table, with Lombok generating its accessors and
 * constructors. Before an insert, onCreate gives it an id, stamps its timestamps and swaps nulls
 * in counters, prices, flags and the department list for defaults. Before an update, onUpdate
 * refreshes updateAt. Both callbacks leave the timestamps as supplied while MigrationImportContext
 * reports an active import. The equipement relation reads the same equipement_id column that
 * equipementId writes.
 */
package com.pelralio.suite.store.models;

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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor assigns every field from its arguments and overwrites the initializers
 * below, so nulls can reach a new instance. That is why onCreate repeats the defaults.
 */
@Entity
@Data
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "devis_equipement")
public class DevisEquipement implements Syncable<String> {

    /**
     * Supplied by the caller or, when null or empty, by onCreate as a random UUID string.
     */
    @Id
    private String id;
    @Column(name = "devis_id")
    private String devisId;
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
    @Column(name = "source_id")
    private String sourceId;
    @Column(name = "name")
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
     * These initializers only hold for the no-arg constructor; setters or the all-args constructor
     * can still put null here.
     */
    @Column(name = "qte_initial")
    private Double qteInitial = 0.0;
    @Column(name = "qte_restante")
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
    @Column(name = "prix")
    private Double prix = 0.0;
    @Column(name = "prix_promotion")
    private Double prixPromotion = 0.0;
    /**
     * Unlike prix, this and the other fields without an initializer stay null on insert unless
     * set, because onCreate does not default them.
     */
    @Column(name = "costum_prix")
    private Double costumPrix;
    @Column(name = "remise_prix")
    private Double remisePrix;
    @Column(name = "debut_promotion")
    private OffsetDateTime debutPromotion;
    @Column(name = "fin_promotion")
    private OffsetDateTime finPromotion;
    @Column(name = "marge_produit")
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
    /**
     * onCreate replaces null with an empty list, so a new row's value is an empty list rather than
     * null.
     */
    @Column(name = "departement_list", columnDefinition = "TEXT[]")
    private List<String> departementList;
    @Column(name = "alert_peremption")
    private Integer alertPeremption = 0;
    @Column(name = "perime_at")
    private OffsetDateTime perimeAt;
    /**
     * Written through this field only: the equipement relation maps the same column as read-only,
     * so setting equipement alone does not change it.
     */
    @Column(name = "equipement_id")
    private String equipementId;
    @Column(name = "declinaison_id")
    private String declinaisonId;
    @Column(name = "qte_selectionne")
    private Double qteSelectionne;
    @Column(name = "montant_main_oeuvre")
    private Double montantMainOeuvre;
    @Enumerated(EnumType.STRING)
    @Column(name = "equipement_type")
    private EquipementType equipementType;
    /**
     * Loaded lazily from equipement_id; insertable and updatable are false so only equipementId is
     * written.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Equipement.class)
    @JoinColumn(insertable = false, updatable = false, name = "equipement_id")
    private Equipement equipement;
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;
    @Column(name = "create_at")
    private OffsetDateTime createAt;
    @Column(name = "update_at")
    private OffsetDateTime updateAt;
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // A non-empty id such as one carried by imported data is kept, while null or "" gets a
        // fresh UUID.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // During an active migration import, createAt and updateAt are left as supplied so
        // imported timestamps survive. Otherwise both are set from two separate now() calls and
        // may differ slightly.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Null becomes "", so a row inserted through this callback always has a non-null
        // equipement_id.
        if (equipementId == null || equipementId.isEmpty()) {
            equipementId = "";
        }
        if (qteSelectionne == null) {
            qteSelectionne = 0.0;
        }
        // An unspecified type is stored as PRODUIT; with EnumType.STRING the constant's name is
        // what lands in the column.
        if (equipementType == null) {
            equipementType = EquipementType.PRODUIT;
        }
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
        // These checks mirror the field initializers and catch nulls passed in through setters or
        // the all-args constructor; for example, prix set to null is saved as 0.0.
        if (qteInitial == null) {
            qteInitial = 0.0;
        }
        if (qteRestante == null) {
            qteRestante = 0.0;
        }
        if (qteAlertStock == null) {
            qteAlertStock = 0.0;
        }
        if (nbreVente == null) {
            nbreVente = 0.0;
        }
        if (nbreArticleVendu == null) {
            nbreArticleVendu = 0.0;
        }
        if (prix == null) {
            prix = 0.0;
        }
        if (availableOnWeb == null) {
            availableOnWeb = false;
        }
        if (nombreLivree == null) {
            nombreLivree = 0.0;
        }
        if (priority == null) {
            priority = 0;
        }
        if (departementList == null) {
            departementList = new ArrayList<>();
        }
    }

    /**
     * Runs only when an update is flushed and never touches createAt. During an active migration
     * import the supplied updateAt is kept unchanged.
     */
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }

}
