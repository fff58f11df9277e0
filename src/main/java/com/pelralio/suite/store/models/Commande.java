/*
 * JPA entity for an order row in the commande table, with Lombok generating accessors and both
 * constructors. Before the first insert, the JPA lifecycle calls onCreate. It fills a missing id
 * with a random UUID, stamps both timestamps, and turns null reference ids and a null amount into
 * empty strings and zero. Before each update, onUpdate refreshes updateAt. While
 * MigrationImportContext reports active, neither hook touches the timestamps, so imported rows
 * keep the values already set on them.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.CommandeStatus;
import com.pelralio.suite.store.models.enums.CommandeType;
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

@Entity
@Table(name = "commande")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Commande implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "user_account_id")
    private String userAccountId;

    @Column(name = "fourniseur_account_id")
    private String fourniseurAccountId;

    /**
     * Stored as the enum constant's name, so renaming a constant stops existing rows from mapping
     * back.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "commande_status")
    private CommandeStatus commandeStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "commande_type")
    private CommandeType commandeType;

    @Column(name = "montant_total")
    private Double montantTotal;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * Declared non-null, so during an import the caller must set this and updateAt itself, because
     * onCreate skips them then.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // Only a null or empty id is replaced; an id set by the caller is kept as is.
        if(id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // Imported rows keep their original timestamps
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // Null or empty reference ids all end up as the empty string. Status, type,
        // suiteDataVersion and deleteAt get no default here and may be stored null.
        if (apiObjetId == null || apiObjetId.isEmpty()) apiObjetId = "";
        if (structureId == null || structureId.isEmpty()) structureId = "";
        if (userAccountId == null || userAccountId.isEmpty()) userAccountId = "";
        if (fourniseurAccountId == null || fourniseurAccountId.isEmpty()) fourniseurAccountId = "";
        // A missing amount is stored as 0.0 rather than null.
        if (montantTotal == null) {
            montantTotal = 0.0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Only updateAt changes on update; createAt keeps its insert value.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
