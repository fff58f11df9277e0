/*
 * Stores one row of subscription pricing settings as a JPA entity: base cost, duration discounts,
 * trial length, training rates, per-user pricing and free-mode caps. JPA lifecycle callbacks keep
 * it consistent. Insert and update stamp timestamps unless MigrationImportContext reports an
 * active import. Insert also replaces a null currency, country list and data version. All three
 * callbacks reapply the per-user pricing defaults, so nulls from the database or from callers are
 * replaced before use.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PostLoad;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@Table(name = "abonnement_infos")
@NoArgsConstructor
public class AbonnementInfos {
    /**
     * The id has no generator annotation, so code must assign it; it starts at 0 unless set.
     */
    @Id
    @Column(name = "id")
    private Integer id = 0;

    @Column(name = "base_cost", nullable = false)
    private double baseCost = 2.2867;

    // Réduction dans le cas d'une souscription de trois mois ; six mois ; 9mois ; un an (%)
    @Column(name = "tree_month_reduction", nullable = false)
    private double treeMonthReduction = 10.0;

    @Column(name = "six_month_reduction", nullable = false)
    private double sixMonthReduction = 20.0;

    @Column(name = "nine_month_reduction", nullable = false)
    private double nineMonthReduction = 30.0;

    @Column(name = "one_year_reduction", nullable = false)
    private double oneYearReduction = 40.0;

    // Duré en jour de l'essai
    @Column(name = "try_days_duration", nullable = false)
    private double tryDaysDuration = 30.0;

    // Taux pour 1 jour de formation
    @Column(name = "formation_cost_peer_days", nullable = false)
    private double formationCostPeerDays = 22.9;

    @Column(name = "formation_min_days", nullable = false)
    private double formationMinDays = 2.0;

    // Coût mensuel de Suite Care Plus
    @Column(name = "suite_care_plus_cost", nullable = false)
    private double suiteCarePlusPeerMonthCost = 7.64;

    // Coût mensuel de base par utilisateur
    @Column(name = "user_cost_base")
    private Double userCostBase = 7.6229;

    // Coût mensuel minimum par utilisateur
    @Column(name = "user_cost_min")
    private Double userCostMin = 3.8114;

    // Pourcentage de réduction appliqué au coût de base
    // selon le nombre d'utilisateurs sélectionnés.
    @Column(name = "user_cost_decrement_percent")
    private Double userCostDecrementPercent = 10.0;

    @Column(name = "default_number_of_users")
    private Integer defaultNumberOfUsers = 3;

    /**
     * The list is saved in a single TEXT column, converted to and from a string by
     * StringListConverter.
     */
    @Column(name = "available_country_code_for_formation", columnDefinition = "TEXT")
    @Convert(converter = StringListConverter.class)
    private List<String> availableCountryCodeForFormation = new ArrayList<>();

    @Column(name = "free_mode_max_user", nullable = false)
    private int freeModeMaxUser = 1;

    @Column(name = "free_mode_max_facture", nullable = false)
    private int freeModeMaxFacture = 200;

    @Column(name = "free_mode_max_facture_amount_peer_month", nullable = false)
    private double freeModeMaxFactureAmountPeerMonth = 763.358;

    @Column(name = "free_mode_max_inventaire_peer_month", nullable = false)
    private int freeModeMaxInventairePeerMonth = 1;

    @Column(name = "free_mode_max_rapport_peer_month", nullable = false)
    private int freeModeMaxRapportPeerMonth = 4;

    @Column(name = "currency_code", nullable = true)
    private String currencyCode;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * This column is non-null, but onCreate fills it only outside a migration import. During an
     * import the entity must already carry its own value.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /**
     * Runs once before insert. Field initializers already give defaults, but setters may have put
     * nulls back, so this repairs them.
     */
    @PrePersist
    protected void onCreate() {
        // During a migration import the imported timestamps are kept instead of being overwritten
        // with the current time.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // A null currency is stored as an empty string, so this non-null field value is always set
        // after insert.
        if (this.currencyCode == null) {
            this.currencyCode = "";
        }
        if (this.availableCountryCodeForFormation == null) {
            this.availableCountryCodeForFormation = new ArrayList<>();
        }
        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
        applyUserPricingDefaults();
    }

    /**
     * The user pricing columns are nullable, so rows loaded with NULLs get the same defaults in
     * memory.
     */
    @PostLoad
    protected void onLoad() {
        applyUserPricingDefaults();
    }

    @PreUpdate
    protected void onUpdate() {
        // Same rule as onCreate: only updateAt changes, and not during an import, so createAt is
        // never touched after insert.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
        applyUserPricingDefaults();
    }

    /**
     * These fallback values repeat the field initializers above and must be kept in step with
     * them.
     */
    private void applyUserPricingDefaults() {
        if (this.userCostBase == null) {
            this.userCostBase = 7.6229;
        }
        if (this.userCostMin == null) {
            this.userCostMin = 3.8114;
        }
        if (this.userCostDecrementPercent == null) {
            this.userCostDecrementPercent = 10.0;
        }
        // Counts below one are also reset. For example, 0 or -2 becomes 3, while 1 is kept.
        if (this.defaultNumberOfUsers == null || this.defaultNumberOfUsers < 1) {
            this.defaultNumberOfUsers = 3;
        }
    }
}
