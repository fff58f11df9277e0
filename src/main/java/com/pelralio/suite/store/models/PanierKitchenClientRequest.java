/*
 * JPA entity that records one kitchen operation for a panier, keyed by a client request id, with
 * its result kept as JSON text. The unique key on structure, api object and client request id lets
 * a repeated request be caught instead of run twice. Before insert, onCreate fills in the id, the
 * timestamps and defaults for null fields.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.PanierKitchenOperation;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Idempotence kitchen : une requête client = une exécution max.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "panier_kitchen_client_request", uniqueConstraints = {
    @UniqueConstraint(name = "uk_panier_kitchen_client_request", columnNames = { "structure_id", "api_objet_id", "client_request_id" })
})
public class PanierKitchenClientRequest {
    @Id
    private String id;

    @Column(name = "panier_id", nullable = false)
    private String panierId;

    @Column(name = "client_request_id", nullable = false)
    private String clientRequestId;

    // Stored by constant name, so renaming an enum constant breaks reading existing rows.
    @Enumerated(EnumType.STRING)
    @Column(name = "operation", nullable = false)
    private PanierKitchenOperation operation;

    @Column(name = "print_config_id")
    private String printConfigId;

    @Column(name = "result_json", columnDefinition = "TEXT")
    private String resultJson;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "api_objet_id", nullable = false)
    private String apiObjetId;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    // Runs only before the first insert, not on updates, so updateAt is not refreshed here.
    @PrePersist
    protected void onCreate() {
        // A caller-supplied id is kept; a random UUID is generated only when it is null or empty.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // During a migration import the caller's timestamps are kept, so createAt must already be
        // set to satisfy its not-null column.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = this.createAt;
        }
        // Nulls become empty strings, so they still count in the unique key: two rows with a null
        // clientRequestId under the same structure and api object would collide.
        if (this.apiObjetId == null) {
            this.apiObjetId = "";
        }
        if (this.structureId == null) {
            this.structureId = "";
        }
        if (this.panierId == null) {
            this.panierId = "";
        }
        if (this.clientRequestId == null) {
            this.clientRequestId = "";
        }
        if (this.printConfigId == null) {
            this.printConfigId = "";
        }
        // A missing result is stored as an empty JSON object.
        if (this.resultJson == null) {
            this.resultJson = "{}";
        }
    }
}
