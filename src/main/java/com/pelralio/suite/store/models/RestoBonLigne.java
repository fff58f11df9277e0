/*
 * JPA entity for table resto_bon_ligne, holding one line of the bon referenced by bonId and
 * implementing Syncable keyed by String. Before insert, onCreate assigns a UUID id when none is
 * set, stamps both timestamps, and replaces null text fields with "" or "[]" and a null type with
 * NORMAL. onUpdate refreshes updateAt on each update. While MigrationImportContext is active, both
 * callbacks leave the timestamps as supplied.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.TypeBonLigneResto;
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
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ligne d'un bon ({@code bonId}).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "resto_bon_ligne")
public class RestoBonLigne implements Syncable<String> {

  /**
   * An empty id counts as missing, so both null and "" get a random UUID string at insert.
   */
  @Id private String id;

  @Column(name = "bon_id") private String bonId;
  @Column(name = "ligne_commande_id") private String ligneCommandeId;
  @Column(name = "plat_id") private String platId;
  @Column(name = "libelle_plat") private String libellePlat;
  /**
   * Primitive double, so an unset quantity is stored as 0 rather than NULL.
   */
  @Column(name = "quantite") private double quantite;
  @Column(name = "options_choisies", columnDefinition = "TEXT") private String optionsChoisies;
  @Column(name = "note", columnDefinition = "TEXT") private String note;
  @Column(name = "allergies_json", columnDefinition = "TEXT") private String allergiesJson;

  /**
   * Stored as the constant's name, so renaming a TypeBonLigneResto constant leaves existing rows
   * unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "type") private TypeBonLigneResto type;

  @Column(name = "structure_id") private String structureId;
  @Column(name = "api_objet_id") private String apiObjetId;
  @Column(name = "actif") private boolean actif;
  @Column(name = "suite_data_version") private Integer suiteDataVersion;
  /**
   * Not nullable, yet onCreate does not fill these during a migration import, so the importer must
   * set them itself.
   */
  @Column(name = "create_at", nullable = false) private OffsetDateTime createAt;
  @Column(name = "update_at", nullable = false) private OffsetDateTime updateAt;
  @Column(name = "delete_at") private OffsetDateTime deleteAt;

  @PrePersist
  protected void onCreate() {
    if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
    // Skipping the stamps during an import keeps the dates carried over from the imported data.
    if (!MigrationImportContext.isActive()) {
      createAt = OffsetDateTime.now();
      updateAt = OffsetDateTime.now();
    }
    // These defaults apply only at insert; a field set to null later is written as NULL by an
    // update.
    if (apiObjetId == null) apiObjetId = "";
    if (structureId == null) structureId = "";
    if (bonId == null) bonId = "";
    if (ligneCommandeId == null) ligneCommandeId = "";
    if (platId == null) platId = "";
    if (libellePlat == null) libellePlat = "";
    if (optionsChoisies == null) optionsChoisies = "[]";
    if (note == null) note = "";
    if (allergiesJson == null) allergiesJson = "[]";
    if (type == null) type = TypeBonLigneResto.NORMAL;
  }

  @PreUpdate
  protected void onUpdate() {
    // Same import guard as onCreate, so imported update dates are not overwritten.
    if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now();
  }
}
