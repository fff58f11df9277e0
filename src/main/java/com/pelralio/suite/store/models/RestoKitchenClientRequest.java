/*
 * Persists one record per client request made against a kitchen order, with a generated string id,
 * a uniqueness key of structure, API object and client request id, and the result held as JSON
 * text. Before the first insert, the entity fills in the id, stamps the times unless a migration
 * import is active, and swaps null strings for defaults so that NOT NULL columns get values.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.RestoKitchenOperation;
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

@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "resto_kitchen_client_request", uniqueConstraints = @UniqueConstraint(name = "uk_resto_kitchen_client_request", columnNames = {
        "structure_id", "api_objet_id", "client_request_id" }))
public class RestoKitchenClientRequest {

    @Id
    private String id;

    @Column(name = "commande_id", nullable = false)
    private String commandeId;

    @Column(name = "client_request_id", nullable = false)
    private String clientRequestId;

    @Enumerated(EnumType.STRING)
    @Column(name = "operation", nullable = false)
    private RestoKitchenOperation operation;

    @Column(name = "print_config_id")
    private String printConfigId;

    @Column(name = "bon_id")
    private String bonId;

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

    @PrePersist
    protected void onCreate() {
        // An empty id is replaced just like a null one, so "" never becomes a stored key.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // Imported rows keep their original timestamps
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            // On a normal insert both stamps hold the same instant.
            this.updateAt = this.createAt;
        }
        if (this.apiObjetId == null) {
            this.apiObjetId = "";
        }
        if (this.structureId == null) {
            this.structureId = "";
        }
        if (this.commandeId == null) {
            this.commandeId = "";
        }
        if (this.clientRequestId == null) {
            this.clientRequestId = "";
        }
        if (this.printConfigId == null) {
            this.printConfigId = "";
        }
        if (this.bonId == null) {
            this.bonId = "";
        }
        // The default of "{}" keeps the column parseable as an empty JSON object rather than blank
        // text.
        if (this.resultJson == null) {
            this.resultJson = "{}";
        }
    }
}
