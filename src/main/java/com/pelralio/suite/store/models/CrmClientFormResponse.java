/*
 * JPA entity for one client's response to a CRM client form, unique per form and client through
 * uk_form_client. status starts as DRAFT from the field initializer, and onCreate restores DRAFT
 * if it is null or blank at insert. onCreate also fills a missing id with a UUID, keeps a
 * caller-set createAt, stamps updateAt and sets a null suiteDataVersion to 0. onUpdate refreshes
 * updateAt.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Réponse d'un client à un formulaire CRM : une seule par couple (formulaire, client).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(
        name = "crm_client_form_response",
        uniqueConstraints = @UniqueConstraint(name = "uk_form_client", columnNames = {"form_id", "client_id"})
)
public class CrmClientFormResponse {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "form_id", nullable = false, length = 36)
    private String formId;

    // A second response for the same form and client breaks uk_form_client at insert, so a lookup
    // by that pair finds at most one row.
    @Column(name = "client_id", nullable = false, length = 36)
    private String clientId;

    @Column(name = "structure_id", nullable = false, length = 36)
    private String structureId;

    /** DRAFT or COMPLETED. */
    @Column(nullable = false, length = 20)
    private String status = "DRAFT";

    // Free text up to 255 characters; nothing in this class fills it.
    @Column(name = "updated_by", length = 255)
    private String updatedBy;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        updateAt = now;
        if (suiteDataVersion == null) suiteDataVersion = 0;
        // Covers a status set to null through the all-args constructor or setStatus, which the
        // initializer does not.
        if (status == null || status.isBlank()) status = "DRAFT";
    }

    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
