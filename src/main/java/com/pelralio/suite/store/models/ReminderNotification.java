/*
 * JPA entity for a reminder notification tied to a structure and a client, exposing its id and
 * update time through the Syncable interface. Each relation is mapped twice: a lazy read-only
 * object for navigation, and a writable id column that actually stores the foreign key. Lifecycle
 * hooks assign a UUID key, stamp timestamps and default the version counter. While a migration
 * import is active, the timestamps are left as supplied.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@AllArgsConstructor
@NoArgsConstructor
@Data
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@Table(name = "reminder_notification")
public class ReminderNotification implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id", nullable = false, updatable = true)
    private String apiObjetId; // ID fourni par l'API externe

    @Column(name = "label", nullable = false, updatable = true)
    private String label;

    // Read-only view of structure_id: inserts and updates go through structureId, and JsonIgnore
    // keeps the lazy proxy out of serialized output; the client relation below follows the same
    // pattern.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Structure.class)
    @JoinColumn(insertable = false, updatable = false, name = "structure_id")
    @JsonIgnore
    private Structure structure;
    @Column(name = "structure_id", nullable = false, updatable = true)
    private String structureId;

    @Column(name = "type", nullable = false, updatable = true)
    private String type;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Client.class)
    @JoinColumn(insertable = false, updatable = false, name = "client_id")
    @JsonIgnore
    private Client client;
    @Column(name = "client_id", nullable = false, updatable = true)
    private String clientId;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false, updatable = true)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false, updatable = true)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at", updatable = true)
    private OffsetDateTime deleteAt;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public OffsetDateTime getUpdateAt() {
        return updateAt;
    }

    @PrePersist
    protected void onCreate() {

        if(id == null || id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }

        // During a migration import the incoming createAt and updateAt are kept, so the importer
        // must set both because their columns are non-null.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // A new row with no version starts at 0; a value already set is left untouched.
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        // Outside imports every update refreshes updateAt, which getUpdateAt exposes to Syncable
        // callers.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }

}
