/*
 * JPA entity configuring, per structure, a named journal with its ComptaTypeJournal category, an
 * optional journal code, a compte plan id and an active flag. The persist hook generates a missing
 * id, stamps timestamps outside migration imports, trims the name and defaults the active flag,
 * category and data version. It has no update hook, so updateAt keeps its creation value unless
 * the caller changes it.
 */
package com.pelralio.suite.store.models.compta;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Configuration des catégories / comptes de contrepartie par type de journal comptable. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "compta_type_journal_config")
public class ComptaTypeJournalConfig {

  @Id private String id;

  @Column(name = "structure_id", nullable = false)
  private String structureId;

  @Column(name = "code_journal")
  private String codeJournal;

  @Column(name = "nom", nullable = false, length = 100)
  private String nom;

  /**
   * Stored as the constant name, so renaming an enum constant breaks existing rows; length 20 fits
   * every current name, the longest being TRESORERIE with 10 characters.
   */
  @Column(name = "categorie", nullable = false, length = 20)
  @Enumerated(EnumType.STRING)
  private ComptaTypeJournal categorie;

  @Column(name = "compte_plan_id")
  private String comptePlanId;

  @Column(name = "actif")
  private Boolean actif;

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
    if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
    if (!MigrationImportContext.isActive()) {
      createAt = OffsetDateTime.now();
      updateAt = OffsetDateTime.now();
    }
    // New configurations are active unless the caller explicitly sets actif to false.
    if (actif == null) actif = true;
    // Only nom is trimmed, and a name of spaces only becomes empty rather than null.
    if (nom != null) nom = nom.trim();
    // A missing category falls back to OD, which isOrdre counts among the GENERAL, OD and
    // SITUATION group.
    if (categorie == null) categorie = ComptaTypeJournal.OD;
    if (suiteDataVersion == null) suiteDataVersion = 0;
  }
}
