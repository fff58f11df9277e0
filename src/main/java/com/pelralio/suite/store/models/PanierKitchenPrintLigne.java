/*
 * JPA entity for one row of panier_kitchen_print_ligne, holding reference ids, three quantity
 * counters, a line status and audit timestamps. Lifecycle callbacks run before insert and update
 * to fill in an id, timestamps and defaults. Timestamp assignment is skipped while
 * MigrationImportContext reports an active import.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "panier_kitchen_print_ligne")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PanierKitchenPrintLigne {

  /**
   * Callers may leave this null or empty; onCreate then assigns a random UUID string on first
   * persist.
   */
  @Id
  private String id;

  @Column(name = "panier_id", nullable = false)
  private String panierId;

  @Column(name = "structure_id", nullable = false)
  private String structureId;

  @Column(name = "api_objet_id", nullable = false)
  private String apiObjetId;

  @Column(name = "pannier_line_id", nullable = false)
  private String pannierLineId;

  @Column(name = "equipement_id")
  private String equipementId;

  @Column(name = "print_config_id", nullable = false)
  private String printConfigId;

  @Column(name = "category_id")
  private String categoryId;

  @Column(name = "article_name")
  private String articleName;

  /**
   * The three quantity fields are primitive doubles starting at 0.0, so they can never be written
   * as null.
   */
  @Column(name = "quantite_demandee", nullable = false)
  private double quantiteDemandee = 0.0;

  @Column(name = "quantite_imprimee", nullable = false)
  private double quantiteImprimee = 0.0;

  @Column(name = "quantite_servie", nullable = false)
  private double quantiteServie = 0.0;

  @Column(name = "ligne_statut", nullable = false)
  private String ligneStatut = "AJOUTEE";

  @Column(name = "suite_data_version")
  private Integer suiteDataVersion;

  /**
   * During an active import onCreate leaves createAt and updateAt unset, so the caller must supply
   * them or the non-null columns reject the insert.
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

    // Imported rows keep their original timestamps
    if (!MigrationImportContext.isActive()) {
      this.createAt = OffsetDateTime.now();
      this.updateAt = OffsetDateTime.now();
    }

    // Every null string reference is turned into "", so even the nullable equipementId and
    // categoryId columns are stored as "" rather than null on insert; deleteAt is left untouched.
    if (this.panierId == null) this.panierId = "";
    if (this.structureId == null) this.structureId = "";
    if (this.apiObjetId == null) this.apiObjetId = "";
    if (this.pannierLineId == null) this.pannierLineId = "";
    if (this.equipementId == null) this.equipementId = "";
    if (this.printConfigId == null) this.printConfigId = "";
    if (this.categoryId == null) this.categoryId = "";
    if (this.articleName == null) this.articleName = "";

    // An empty status is treated like null and reset to "AJOUTEE".
    if (this.ligneStatut == null || this.ligneStatut.isEmpty()) {
      this.ligneStatut = "AJOUTEE";
    }
  }

  @PreUpdate
  protected void onUpdate() {
    // Only updateAt is refreshed on update; createAt keeps its insert value.
    if (!MigrationImportContext.isActive()) {
      this.updateAt = OffsetDateTime.now();
    }
  }
}
