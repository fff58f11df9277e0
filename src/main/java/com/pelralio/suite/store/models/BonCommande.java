/*
 * JPA entity for one row of the bon_commande table. Before insert, the persistence provider calls
 * onCreate, which fills a random UUID id when none is set, stamps both timestamps unless a
 * migration import is active, and turns null text columns into empty strings. Before each update,
 * onUpdate refreshes only updateAt, again skipping that step during a migration.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.models.enums.CommandeStatus;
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
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(name = "bon_commande")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BonCommande implements Syncable<String> {

    @Id
    private String id;
    @Column(name = "api_objet_id")
    private String apiObjetId;
    @Column(name = "structure_id")
    private String structureId;
    @Column(name = "user_account_id")
    private String userAccountId;
    @Column(name = "panier_id")
    private String panierId;
    @Column(name = "table_name")
    private String tableName;
    @Column(name = "etiquette_reference_bon")
    private String etiquetteReferenceBon;
    @Column(name = "note_client")
    private List<String> noteClient;
    @Column(name = "print_config_id")
    private String printConfigId;
    /**
     * Hibernate maps the JSON tree to a jsonb column, so any JSON shape can be stored without a
     * schema change.
     */
    @JdbcTypeCode(org.hibernate.type.SqlTypes.JSON)
    @Column(name = "equipements", columnDefinition = "jsonb")
    private JsonNode equipements; // JSONB -> JsonNode
    /**
     * Stored as the constant's name, so renaming a CommandeStatus constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "commande_status")
    private CommandeStatus commandeStatus; // Enum des statuts de commande
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;
    /**
     * During a migration onCreate does not set this, so an imported entity must already carry a
     * value for this non-null column.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;
    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // An empty id is treated like a missing one, so both null and "" get a new UUID.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // Les timestamps ne sont pas écrasés durant une migration.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }

        // Null becomes "", so these columns never hold NULL right after insert; an existing empty
        // value is simply reassigned.
        if (apiObjetId == null || apiObjetId.isEmpty())
            apiObjetId = "";
        if (structureId == null || structureId.isEmpty())
            structureId = "";
        if (userAccountId == null || userAccountId.isEmpty())
            userAccountId = "";
        if (panierId == null || panierId.isEmpty())
            panierId = "";
        if (tableName == null)
            tableName = "";
        if (etiquetteReferenceBon == null || etiquetteReferenceBon.isEmpty())
            etiquetteReferenceBon = "";
        if (printConfigId == null || printConfigId.isEmpty())
            printConfigId = "";
    }

    /**
     * The empty-string defaults are not reapplied here, so a field set to null after insert is
     * written as NULL.
     */
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }

}
