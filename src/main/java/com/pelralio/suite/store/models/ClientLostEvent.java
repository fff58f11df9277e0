/*
 * Stores one entry in the history of a client's lost state within a structure, with one row per
 * change. Both indexes pair an id column with create_at, serving lookups per structure or per
 * client in time order. The insert hook fills any missing id, timestamps and flag.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * IA : historique des changements d'etat PERDU d'un client.
 */
@Entity
@Table(name = "client_lost_event",
        indexes = {
                @Index(name = "idx_client_lost_event_structure_at", columnList = "structure_id, create_at"),
                @Index(name = "idx_client_lost_event_client", columnList = "client_id, create_at")
        })
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class ClientLostEvent {

    @Id
    private String id;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "client_id", nullable = false)
    private String clientId;

    @Column(name = "lost", nullable = false)
    private Boolean lost = true;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /** Date de l'edition (= moment du changement d'etat). */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    @PrePersist
    protected void onCreate() {
        // An id that is null, empty or whitespace-only is replaced with a random UUID string.
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        // createAt is non-null in the mapping, so it defaults to insert time; a caller may set an
        // earlier value to record when the change really happened.
        if (createAt == null) createAt = OffsetDateTime.now();
        // Starts equal to createAt; with no update hook, it changes only when set explicitly.
        if (updateAt == null) updateAt = createAt;
        // Restores the default when the all-args constructor or a setter supplied null.
        if (lost == null) lost = true;
    }
}
