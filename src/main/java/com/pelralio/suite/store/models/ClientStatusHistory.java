/*
 * JPA entity for one row of client_status_history, recording a single status change of a client
 * within a structure: the prior status, the new status, what triggered the change and an optional
 * facture id. Lombok generates the accessors, equality and constructors, and onCreate fills a
 * missing id and timestamps just before the first insert.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.models.enums.ClientStatusChangeTrigger;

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
import lombok.RequiredArgsConstructor;

@Data
@Entity
@RequiredArgsConstructor
@AllArgsConstructor
@Table(
        name = "client_status_history"
)
public class ClientStatusHistory {

    @Id
    private String id;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "client_id", nullable = false)
    private String clientId;

    /**
     * Enums are stored by constant name, so renaming a constant stops existing rows from reading
     * back. This column may be null, so a row can record a status with no prior one.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "from_status")
    private ClientStatus fromStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "to_status", nullable = false)
    private ClientStatus toStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "change_trigger", nullable = false)
    private ClientStatusChangeTrigger changeTrigger;

    @Column(name = "facture_id")
    private String factureId;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    @PrePersist
    protected void onCreate() {
        // isBlank also treats a whitespace-only id as missing and replaces it with a random UUID.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        // A createAt the caller supplied is kept; only a null one becomes the current time.
        if (createAt == null) {
            createAt = OffsetDateTime.now();
        }
        // updateAt copies createAt, so a new row starts with both equal; no update callback
        // refreshes it later.
        if (updateAt == null) {
            updateAt = createAt;
        }
    }
}
