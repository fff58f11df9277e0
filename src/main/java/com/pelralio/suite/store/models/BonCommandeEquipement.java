/*
 * JPA entity for one row of bon_commande_equipement, which ties a bon commande to an equipement
 * and carries the line's quantities, prices, promotion window, expiry data and sync metadata.
 * Callers fill it through setters, the constructors or JSON. The onCreate callback then assigns an
 * id, sets timestamps and replaces nulls with defaults before the insert. The onUpdate callback
 * only refreshes updateAt. Both callbacks leave timestamps alone while MigrationImportContext is
 * active.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.pelralio.suite.store.config.LenientStringListDeserializer;
import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * EqualsAndHashCode and ToString cover every field except the lazy equipement association, so
 * calling them does not load it.
 */
@Entity
@Table(name = "bon_commande_equipement")
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class BonCommandeEquipement implements Syncable<String> {

    /**
     * A caller may preset the id; onCreate generates a random UUID string only when it is null or
     * empty.
     */
    @Id
    String id;

    @Column(name = "api_objet_id")
    String apiObjetId;

    @Column(name = "structure_id")
    String structureId;
    @Column(name = "fourniseur_id")
    String fourniseurId;
    @Column(name = "category_id")
    String categoryId;
    @Column(name = "unite_id")
    String uniteId;
    @Column(name = "garanty_id")
    String garantyId;
    @Column(name = "source_id", nullable = false)
    String sourceId;
    @Column(name = "name", nullable = false)
    String name;
    @Column(name = "trock_name")
    String trockName;
    @Column(name = "sub_category")
    String subCategory;
    @Column(name = "code_bar")
    String codeBar;
    @Column(name = "code_n_p_i_u")
    String codeNPIU;
    @Column(name = "numero_de_lot")
    String numeroDeLot;

    @Column(name = "qte_initial")
    Double qteInitial = 0.0;
    @Column(name = "qte_restante", nullable = false)
    Double qteRestante = 0.0;
    @Column(name = "qte_alert_stock")
    Double qteAlertStock = 0.0;
    @Column(name = "nbre_vente")
    Double nbreVente = 0.0;
    @Column(name = "nbre_article_vendu")
    Double nbreArticleVendu = 0.0;

    @Column(name = "description", columnDefinition = "TEXT")
    String description = "";
    @Column(name = "category")
    String category = "";
    @Column(name = "garanty")
    String garanty = "";
    @Column(name = "unite")
    String unite = "";

    @Column(name = "prix", nullable = false)
    Double prix = 0.0;
    @Column(name = "prix_promotion")
    Double prixPromotion = 0.0;
    /**
     * Neither costumPrix nor remisePrix has an initialiser or a default in onCreate, so both can
     * stay null after insert.
     */
    @Column(name = "costum_prix")
    Double costumPrix;
    @Column(name = "remise_prix")
    Double remisePrix;

    @Column(name = "debut_promotion")
    OffsetDateTime debutPromotion;
    @Column(name = "fin_promotion")
    OffsetDateTime finPromotion;

    @Column(name = "marge_produit", nullable = false)
    Double margeProduit = 0.0;
    @Column(name = "available_on_web")
    Boolean availableOnWeb = false;
    @Column(name = "nombre_livree")
    Double nombreLivree;
    @Column(name = "priority")
    Integer priority = 0;
    @Column(name = "url_media")
    String urlMedia = "";
    @Column(name = "service_range_type")
    String serviceRangeType = "";
    /**
     * This list is mapped straight onto a Postgres-style TEXT[] column without a converter;
     * onCreate turns a null into an empty list.
     */
    @Column(name = "departement_list", columnDefinition = "TEXT[]")
    List<String> departementList;

    @Column(name = "alert_peremption")
    Integer alertPeremption = 0;
    @Column(name = "perime_at")
    OffsetDateTime perimeAt;

    @Column(name = "bon_commande_id")
    String bonCommandeId;

    @Column(name = "equipement_id")
    String equipementId;

    @Column(name = "qte_selectionne")
    Double qteSelectionne;

    /**
     * The list is stored as a single TEXT value through StringListConverter. Unlike
     * departementList, onCreate leaves it null when it is not supplied.
     */
    @Column(name = "note_produit", columnDefinition = "TEXT")
    @Convert(converter = StringListConverter.class)
    @JsonDeserialize(using = LenientStringListDeserializer.class)
    List<String> noteProduit;

    /**
     * The enum is stored by constant name, so renaming a constant stops existing rows from
     * loading. onCreate falls back to PRODUIT.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "equipement_type")
    EquipementType equipementType;

    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Equipement.class)
    @JoinColumn(insertable = false, updatable = false, name = "equipement_id", foreignKey = @ForeignKey(value = ConstraintMode.NO_CONSTRAINT))
    Equipement equipement;

    /**
     * The version starts at 0 on insert; neither callback increments it.
     */
    @Column(name = "suite_data_version")
    Integer suiteDataVersion;

    /**
     * During a migration import onCreate does not fill this column, so the caller must set
     * createAt and updateAt or the non-null insert fails.
     */
    @Column(name = "create_at", nullable = false)
    OffsetDateTime createAt;
    @Column(name = "update_at", nullable = false)
    OffsetDateTime updateAt;
    @Column(name = "delete_at")
    OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // Imported rows keep the timestamps they arrived with. Otherwise both values come from the
        // clock, overwriting anything the caller set.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // Null becomes "", so the column never holds null after insert; for an already empty id
        // the assignment changes nothing.
        if (this.bonCommandeId == null || this.bonCommandeId.isEmpty()) {
            this.bonCommandeId = "";
        }
        if (this.equipementId == null || this.equipementId.isEmpty()) {
            this.equipementId = "";
        }
        // qteSelectionne has no field initialiser, so this is its only default.
        if (this.qteSelectionne == null) {
            this.qteSelectionne = 0.0;
        }
        if (this.equipementType == null) {
            this.equipementType = EquipementType.PRODUIT;
        }
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
        // Field initialisers only cover the no-argument constructor; the all-arguments constructor
        // and JSON can pass nulls, so the quantities are reset to 0.0 here. qteRestante, prix and
        // margeProduit are non-null columns and would fail the insert otherwise.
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
        // nombreLivree likewise has no initialiser; for example a line created through the
        // no-argument constructor is saved with 0.0 delivered.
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
     * Defaults are not applied again here, so a field set to null after the insert, such as prix,
     * reaches the update as null.
     */
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
