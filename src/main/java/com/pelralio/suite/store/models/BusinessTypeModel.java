package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.BusinessCategory;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Représente un type de commerce dans la base de données.
 */
@Entity
@Table(name = "business_type")
@Data
@NoArgsConstructor
public class BusinessTypeModel implements Syncable<String> {

    /**
     * Identifiant unique.
     */
    @Id
    @Column(name = "id", length = 50)
    private String id;

    /**
     * Objet API auquel appartient ce type de business.
     * Défaut : {@code "default"}.
     */
    @Column(name = "api_objet_id", nullable = false)
    private String apiObjetId = "default";

    /**
     * Nom lisible du type de business (unique).
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;

    /**
     * Nom de l'icône.
     */
    @Column(name = "icon_name", nullable = false)
    private String iconName;

    /**
     * Description courte.
     */
    @Column(name = "description", length = 1000)
    private String description;

    /**
     * Catégorie du commerce.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "category", nullable = false)
    private BusinessCategory category;

    /**
     * Nom de l'application métier associée.
     */
    @Column(name = "app_name", nullable = false)
    private String appName;

    /**
     * Indique si ce type de business est disponible.
     */
    @Column(name = "available", nullable = false)
    private Boolean available = true;

    /**
     * Lien de téléchargement de l'application associée.
     */
    @Column(name = "download_link")
    private String downloadLink;

    /**
     * Couleur du type de business (pour l'UI).
     */
    @Column(name = "color", nullable = false)
    private String color;

    /**
     * Priorité d'affichage.
     */
    @Column(name = "priority", nullable = false)
    private Integer priority = 0;

    /**
     * Version de la définition {@code suite_data} — nullable.
     */
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * Date de création.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    /**
     * Date de dernière mise à jour.
     */
    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    /**
     * Date de suppression logique.
     */
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    // ============================================================
    // Lifecycle callbacks
    // ============================================================

    @PrePersist
    protected void onCreate() {
        // While a migration import is active, createAt and updateAt are kept as supplied, so the
        // import must set both, since the columns are not nullable.
        if (!MigrationImportContext.isActive()) {
            // Two separate now() calls can make updateAt differ from createAt by a few
            // nanoseconds.
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Valeurs par défaut des champs laissés vides.
        if (apiObjetId == null || apiObjetId.isEmpty()) apiObjetId = "default";
        // Null description and download link become empty strings, so stored rows never hold null
        // in these nullable columns.
        if (description == null) description = "";
        if (downloadLink == null) downloadLink = "";
        // These guards cover a setter or all-args path that replaced the field initializers with
        // null; without them the not-null columns would reject the insert.
        if (available == null) available = true;
        if (priority == null) priority = 0;
    }

    /**
     * Only updateAt changes on update; createAt keeps its stored value, and none of the
     * empty-field defaults are reapplied, so a field set to null after creation is written as
     * null.
     */
    @PreUpdate
    protected void onUpdate() {
        // updateAt : auto-généré. En migration, la valeur explicite du
        // backup est préservée.
        if (!MigrationImportContext.isActive()) {
            // Outside migration every update stamps the current time, even when only deleteAt
            // changes for a logical delete.
            updateAt = OffsetDateTime.now();
        }
    }
}
