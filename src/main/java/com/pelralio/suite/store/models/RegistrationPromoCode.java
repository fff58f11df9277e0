/*
 * JPA entity for the registration_promo_code table, holding one promotional code with its promoter
 * contact, amounts, percent-mode flags, expiry and lifecycle timestamps, and implementing Syncable
 * keyed by String. Lombok supplies accessors, constructors, a builder and toString. Before an
 * insert, onCreate assigns a random UUID when no id is given, stamps both timestamps unless a
 * migration import is active, and replaces nulls in the text, amount and flag fields with empty
 * strings, false or 0.0. Before an update, onUpdate refreshes updateAt under the same migration
 * condition.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.CodePromoType;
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
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Code promotionnel d'inscription
 */
@Entity
@Table(name = "registration_promo_code")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class RegistrationPromoCode implements Syncable<String> {

  /**
   * A caller-supplied non-empty id is kept; only a null or empty id is replaced by a UUID at
   * insert.
   */
  @Id
  private String id;

  @Column(name = "api_objet_id")
  private String apiObjetId;

  @Column(name = "recursif")
  private Boolean recursif;

  @Column(name = "code_promo")
  private String codePromo;

  /// Numéro du promoteur
  @Column(name = "numero_du_promoteur")
  private String numeroDuPromoteur;

  /// Nom du promoteur
  @Column(name = "nom_du_promoteur")
  private String nomDuPromoteur;

  /// Email du promoteur
  @Column(name = "email_promoteur")
  private String emailPromoteur;

  @Column(name = "description", columnDefinition = "TEXT")
  private String description;

  /**
   * Stored as the constant's name, so renaming a CodePromoType constant leaves existing rows
   * unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "code_promo_type")
  private CodePromoType codePromoType;

  @Column(name = "montant_acquit")
  private Double montantAcquit;

  /**
   * This field, monthConditionDuration, codePromoType, expireAt, localPartnerId, suiteDataVersion
   * and deleteAt get no default, so they stay null unless set.
   */
  @Column(name = "month_condition_enable")
  private Boolean monthConditionEnable;

  @Column(name = "month_condition_duration")
  private Integer monthConditionDuration;

  @Column(name = "montant_total")
  private Double montantTotal;

  @Column(name = "restourne")
  private Double restourne;

  @Column(name = "restourne_percent_mode")
  private Boolean restournePercentMode;

  @Column(name = "remise")
  private Double remise;

  @Column(name = "remise_percent_mode")
  private Boolean remisePercentMode;

  // Date d'expiration du code promo
  @Column(name = "expire_at")
  private OffsetDateTime expireAt;

  /** UUID du partenaire local */
  @Column(name = "local_partner_id", length = 36)
  private String localPartnerId;

  @Column(name = "suite_data_version")
  private Integer suiteDataVersion;

  /**
   * During a migration import onCreate leaves this and updateAt untouched, so the importer must
   * set both before persisting, since neither column accepts null.
   */
  @Column(name = "create_at", nullable = false)
  private OffsetDateTime createAt;

  @Column(name = "update_at", nullable = false)
  private OffsetDateTime updateAt;

  @Column(name = "delete_at")
  private OffsetDateTime deleteAt;

  // Renseigne l'identifiant, les dates (hors import de migration) et les valeurs par défaut avant insertion.
  @PrePersist
  protected void onCreate() {
    if (this.id == null || this.id.isEmpty()) {
      this.id = UUID.randomUUID().toString();
    }
    // Skipped while importing so that timestamps carried over from the source rows are preserved.
    if (!MigrationImportContext.isActive()) {
      // Two separate now() calls, so createAt and updateAt may differ by a few microseconds.
      this.createAt = OffsetDateTime.now();
      this.updateAt = OffsetDateTime.now();
    }
    // An empty value already satisfies the test's outcome; only null actually changes here.
    if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
      this.apiObjetId = "";
    }
    if (this.codePromo == null) {
      this.codePromo = "";
    }
    if (this.recursif == null) {
      this.recursif = false;
    }
    if (this.numeroDuPromoteur == null) {
      this.numeroDuPromoteur = "";
    }
    if (this.nomDuPromoteur == null) {
      this.nomDuPromoteur = "";
    }
    if (this.emailPromoteur == null) {
      this.emailPromoteur = "";
    }
    if (this.description == null) {
      this.description = "";
    }
    if (this.montantAcquit == null) {
      this.montantAcquit = 0.0;
    }
    if (this.montantTotal == null) {
      this.montantTotal = 0.0;
    }
    if (this.restourne == null) {
      this.restourne = 0.0;
    }
    if (this.restournePercentMode == null) {
      this.restournePercentMode = false;
    }
    if (this.remise == null) {
      this.remise = 0.0;
    }
    if (this.remisePercentMode == null) {
      this.remisePercentMode = false;
    }
  }

  @PreUpdate
  protected void onUpdate() {
    // Same migration guard as onCreate, keeping imported updateAt values intact on later saves.
    if (!MigrationImportContext.isActive()) {
      this.updateAt = OffsetDateTime.now();
    }
  }
}
