/*
 * JPA entity for table resto_bon_print_config, a named per-structure setting whose category ids
 * are kept as JSON text. Before insert, onCreate fills a missing id, stamps both dates unless a
 * migration import is active, and replaces null name, category list and ids with defaults.
 * onUpdate refreshes updateAt on the same condition.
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

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "resto_bon_print_config")
public class RestoBonPrintConfig {

  @Id
  private String id;

  @Column(name = "name", nullable = false) private String name;

  /**
   * Held as JSON text rather than a relation; it becomes "[]" at insert when null.
   */
  @Column(name = "category_ids_json", nullable = false, columnDefinition = "TEXT")
  private String categoryIdsJson;

  @Column(name = "structure_id", nullable = false) private String structureId;
  @Column(name = "api_objet_id", nullable = false) private String apiObjetId;
  /**
   * The no-arg constructor leaves this true, but the all-args constructor sets it to whatever
   * value it is given.
   */
  @Column(name = "actif", nullable = false) private boolean actif = true;
  @Column(name = "suite_data_version") private Integer suiteDataVersion;
  @Column(name = "create_at", nullable = false) private OffsetDateTime createAt;
  @Column(name = "update_at", nullable = false) private OffsetDateTime updateAt;
  @Column(name = "delete_at") private OffsetDateTime deleteAt;

  @PrePersist
  protected void onCreate() {
    if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
    if (!MigrationImportContext.isActive()) {
      createAt = OffsetDateTime.now();
      updateAt = OffsetDateTime.now();
    }
    // Fills the not-nullable text columns before the insert so that a null value does not reach
    // them.
    if (categoryIdsJson == null) categoryIdsJson = "[]";
    if (apiObjetId == null) apiObjetId = "";
    if (structureId == null) structureId = "";
    if (name == null) name = "";
  }

  @PreUpdate
  protected void onUpdate() {
    if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now();
  }
}
