/*
 * JPA entity for one general-ledger line of a structure, holding account, label, piece, debit,
 * credit and balance, with lifecycle hooks that fill identifiers, timestamps and defaults. On
 * first persist a missing id is generated, timestamps are stamped unless a migration import is
 * active, and the business columns are filled with an empty string, zero or the current time.
 * Later updates only refresh updateAt.
 */
package com.pelralio.suite.store.models.compta;

import com.pelralio.suite.store.models.Syncable;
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

/** Grand livre comptable. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "compta_grand_livre")
public class ComptaGrandLivre implements Syncable<String> {

  @Id private String id;

  @Column(name = "api_objet_id")
  private String apiObjetId;

  @Column(name = "structure_id")
  private String structureId;

  @Column(name = "date_operation")
  private OffsetDateTime dateOperation;

  @Column(name = "numero_compte")
  private String numeroCompte;

  @Column(name = "intitule_compte")
  private String intituleCompte;

  @Column(name = "libele")
  private String libele;

  @Column(name = "piece")
  private String piece;

  @Column(name = "debit")
  private Double debit;

  @Column(name = "credit")
  private Double credit;

  @Column(name = "solde")
  private Double solde;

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
    // A null or empty id is replaced by a random UUID string, while an id set by the caller is
    // kept.
    if (this.id == null || this.id.isEmpty()) this.id = UUID.randomUUID().toString();
    // During a migration import the timestamps are left as supplied, so imported rows must already
    // carry createAt and updateAt, which are declared non-null.
    if (!MigrationImportContext.isActive()) {
      this.createAt = OffsetDateTime.now();
      this.updateAt = OffsetDateTime.now();
    }
    if (apiObjetId == null) apiObjetId = "";
    if (structureId == null) structureId = "";
    // A missing operation date falls back to the persist time rather than to createAt, so during
    // an import the two can differ.
    if (dateOperation == null) dateOperation = OffsetDateTime.now();
    if (numeroCompte == null) numeroCompte = "";
    if (intituleCompte == null) intituleCompte = "";
    if (libele == null) libele = "";
    if (piece == null) piece = "";
    if (debit == null) debit = 0.0;
    if (credit == null) credit = 0.0;
    // The balance is defaulted to zero, not derived from debit and credit; for example debit 100.0
    // with a null solde is stored with solde 0.0.
    if (solde == null) solde = 0.0;
    if (suiteDataVersion == null) suiteDataVersion = 0;
  }

  @PreUpdate
  protected void onUpdate() {
    // The defaults in onCreate are not reapplied here, so a field set to null after the first save
    // is written as null.
    if (!MigrationImportContext.isActive()) this.updateAt = OffsetDateTime.now();
  }
}
