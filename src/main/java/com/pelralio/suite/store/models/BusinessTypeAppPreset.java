package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Association <strong>BusinessType → App POS recommandée</strong>.
 *
 * <p>Cette table définit, pour chaque type de commerce, une liste ordonnée
 * d'applications.</p>
 */
@Entity
@Table(name = "business_type_app_preset")
@IdClass(BusinessTypeAppPreset.Pk.class)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BusinessTypeAppPreset {

    /**
     * Identifiant du type de commerce (référence logique vers
     * {@code BusinessTypeModel.id}).
     */
    @Id
    @Column(name = "business_type_id", nullable = false, length = 50)
    private String businessTypeId;

    /**
     * Clé de l'application.
     */
    @Id
    @Column(name = "app_key", nullable = false, length = 64)
    private String appKey;

    /**
     * Ordre d'affichage dans la liste des apps.
     */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Clé composite pour {@link BusinessTypeAppPreset}.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Pk implements Serializable {
        private String businessTypeId;
        /**
         * A given app key may appear once per business type; sortOrder, not insertion order, fixes
         * its place in the list.
         */
        private String appKey;
    }
}
